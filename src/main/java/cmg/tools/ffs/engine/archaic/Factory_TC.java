/*
 * Builds TC instances numbered 1, 2, 3 and so on from an atomic counter.
 */
package cmg.tools.ffs.engine.archaic;

import java.util.concurrent.atomic.AtomicInteger;

public final class Factory_TC
{
  private final AtomicInteger tcID = new AtomicInteger(0);
  
  public TC createTestCase(){ return new TC(tcID.incrementAndGet()); }
  
}
