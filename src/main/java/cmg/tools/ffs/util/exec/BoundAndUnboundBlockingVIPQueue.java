/*
 * Combines a bounded blocking queue with an unbounded overflow queue called the VIP queue. A
 * normal put goes to the bounded queue and waits up to 15 seconds for room before spilling into
 * the VIP queue, so a put never blocks much longer than that. vipPut always goes straight to the
 * unbounded queue. Polls take from the VIP queue first, and size adds both queues together.
 */
package cmg.tools.ffs.util.exec;

import cmg.tools.ffs.util.SystemProperties;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BoundAndUnboundBlockingVIPQueue<E>{

	private static final long serialVersionUID = -8713567364226351628L;

	private LinkedBlockingQueue<E> vipQueue = new LinkedBlockingQueue<E>(); // unbounded queues.
	private BlockingQueue<E> queue = null; // bounded
	private String name;

	public BoundAndUnboundBlockingVIPQueue(int capacity, boolean linkedqueue, String name) {
		this.name = name;
		// The flag picks a linked or an array-backed bounded queue with the same capacity.
		if (linkedqueue) {
			queue = new LinkedBlockingQueue<E>(capacity); // bounded
		} else {
		  queue = new ArrayBlockingQueue<E>(capacity); // bounded
		}
	}

	/**
	 * vipPut does not ask for size, it puts into the unbounded VIP queue.
	 *
	 * @param e the element to put
	 */
	public void vipPut(E e) throws InterruptedException {
		vipQueue.put(e);
	}

	public void put(E e) throws InterruptedException {
		// A fast non-blocking attempt comes first; the timed offer runs only when the bounded
		// queue is full.
		if(queue.offer(e)==false){

		  boolean offer=false;
		  if(SystemProperties.DEBUG_QUEUEPRINTSTAT.readAsBoolean()){
		    long now = System.currentTimeMillis();
		    offer=queue.offer(e, 15, TimeUnit.SECONDS);
        System.out.println(Thread.currentThread()+"> Outgoing queue was full, hade to wait: "+(System.currentTimeMillis()-now));
      }else{
        offer=queue.offer(e, 15, TimeUnit.SECONDS);
      }
	    // After 15 seconds without room, the element goes to the unbounded queue, where the put
	    // cannot fail for lack of space.
	    if(offer==false){
		    //Bad design, never block on a vip.....
		    System.out.println(Thread.currentThread().toString()+", DEADLOCK preventions, putting in vip queue!, "+e);
		    vipQueue.put(e);
		  }

		}
	}


	public E poll() throws InterruptedException {
		E r = vipQueue.poll();
		if (r == null) {
			r = queue.poll();
		}
		return r;
	}

	public E poll(long timeout, TimeUnit unit) throws InterruptedException {
		// The VIP queue is checked once before waiting, so an element added there during the timed
		// wait is not returned by this call.
		E r = vipQueue.poll();
		if (r == null) {
			r = queue.poll(timeout, unit);
		}
		return r;
	}

	public int size() {
		return queue.size() + vipQueue.size();
	}

	public long getExtraQueueSize(){
	  return vipQueue.size();
	}

	public long getQueueSize(){
	  return queue.size();
	}

  public String getName() {
    return name;
  }



}
