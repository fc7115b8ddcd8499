/*
 * A bounded task queue whose put and offer both wait for room instead of failing when the queue is
 * full. put first tries a non-blocking insert. If that fails, it optionally sleeps for
 * SENDER_SLEEPONFULLQ milliseconds and then blocks until space frees, printing the wait time when
 * SENDER_QUEUEPRINTSTAT is set.
 */
package cmg.tools.ffs.util.exec;

import cmg.tools.ffs.util.SystemProperties;

import java.util.concurrent.ArrayBlockingQueue;

public class BoundArrayBlockingQueue extends ArrayBlockingQueue<Runnable> {

  private static final long serialVersionUID = -1818632963874052699L;


  public BoundArrayBlockingQueue(int capacity) {
    super(capacity);
  }

  @Override
  public boolean offer(Runnable r) {
    try {
      put(r);
      return true;
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
      // offer returns false only when interrupted, after restoring the interrupt flag.
      return false;
    }
  }

  @Override
  public void put(Runnable e) throws InterruptedException {
    // Uses super.offer because this class's offer calls put and would recurse.
    if(super.offer(e)==false){
      if (SystemProperties.SENDER_QUEUEPRINTSTAT.readAsBoolean()) {
        long now = System.currentTimeMillis();
        if (SystemProperties.SENDER_SLEEPONFULLQ.readAsInteger() > 0) {
          Thread.sleep(SystemProperties.SENDER_SLEEPONFULLQ.readAsInteger());
        }
        super.put(e);
        System.out.println(Thread.currentThread()+"> Task queue was full, hade to wait: "+(System.currentTimeMillis()-now));
      }else{
        if (SystemProperties.SENDER_SLEEPONFULLQ.readAsInteger() > 0) {
          Thread.sleep(SystemProperties.SENDER_SLEEPONFULLQ.readAsInteger());
        }
        super.put(e);
      }
    }
  }

}
