/*
 * Builds TS instances numbered 1, 2, 3 and so on from an atomic counter.
 */
package cmg.tools.ffs.engine.archaic;

import java.util.concurrent.atomic.AtomicInteger;

public final class Factory_TS
{
  private final AtomicInteger tsID = new AtomicInteger(0);
  
  public TS createTestSequence(){ return new TS(tsID.incrementAndGet()); }
  
}
