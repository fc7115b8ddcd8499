/*
 * Builds TG instances numbered 1, 2, 3 and so on from an atomic counter.
 */
package cmg.tools.ffs.engine.archaic;

import java.util.concurrent.atomic.AtomicInteger;

public final class Factory_TG
{
  private final AtomicInteger tgID = new AtomicInteger(0);
  
  public TG createThreadGroup(){ return new TG(tgID.incrementAndGet()); }
  
}
