/*
 * Takes messages from one end point on a single receive thread. It hands each message to the
 * component chosen by the message's destination port, calling onRequest, onResponse or onMessage
 * according to the request id's attribute bits. The thread is started by the constructor or by
 * startThread, or else run adopts the thread that calls it. terminate sets the done flag and
 * interrupts that thread, while waitForThreadToExit joins it only when startThread was true at
 * construction. The default component and the port table are volatile and are replaced as a whole,
 * so the receive thread picks up changes made on other threads.
 */
package com.ralnotro.middleware.system;

import com.ralnotro.middleware.StatusCode;

import java.util.ArrayList;
import java.util.List;

public class ManagedEndPoint implements Runnable {

	/**
	 * Read by both receive loops before each take; terminate sets it.
	 */
	private volatile boolean done;
	private final EndPoint endPoint;
	private volatile IComponent component;
	private volatile Thread thread;
	private final int applicationId;
	private final boolean startThread;
	/**
	 * Indexed by port id; slot 0 is never consulted because port 0 always uses the default
	 * component.
	 */
	private volatile IComponent[] portToComponent;
	/**
	 * Messages taken in the current batch that are not yet handled; it is changed only on the
	 * receive thread and read by getQueueSize.
	 */
	private volatile int tempQueueSize;

	public ManagedEndPoint(boolean startThread, int applicationId) {

		this.portToComponent = new IComponent[0];

		endPoint = ActivSystem.getInstance().createEndPoint();	
		// With no default component, setComponent must be called before any message for port 0 or
		// an unmapped port arrives.
		component = null;
		this.applicationId = applicationId;
		this.startThread = startThread;

		if(startThread) {

			// The thread starts only after every field is assigned, so run sees a fully built
			// object.
			this.startThread();
		}
	}

	public ManagedEndPoint(EndPoint endPoint, IComponent component, boolean startThread, int applicationId) {

		this.portToComponent = new IComponent[0];

		this.endPoint = endPoint;
		this.component = component;
		this.applicationId = applicationId;
		this.startThread = startThread;

		if(startThread) {

			this.startThread();
		}
	}

	public EndPoint getEndPoint() {

		return endPoint;
	}

	public void setComponent(IComponent component) {

		this.component = component;
	}

	/**
	 * Port 0 sets the default component; other ports grow the table to port + 1 slots, keeping
	 * existing entries, so port 5 on an empty table gives six slots. The table is replaced by a
	 * filled copy, so the receive thread sees the new entry through the volatile field.
	 */
	public void setComponent(IComponent component, int port) {

		if(port == 0) {

			this.component = component;

		} else {

			final IComponent[] temp = new IComponent[Math.max(this.portToComponent.length, port + 1)];

			System.arraycopy(this.portToComponent, 0, temp, 0, this.portToComponent.length);

			temp[port] = component;

			this.portToComponent = temp;

		}
	}

	public void startThread() {

		// A second call throws, and so does a call made after run has already adopted its calling
		// thread.
		if(thread != null) {

			throw new IllegalStateException();

		}

		thread = ActivSystem.getInstance().getThreadFactory().newThread(this);

		thread.setName("Managed End Point thread." + " Id: " + endPoint.getId());

		thread.start();
	}

	public void run(){

		// When run is called directly, the caller's thread is recorded so that terminate can
		// interrupt it.
		if(thread == null) {

			thread = Thread.currentThread();

		}
		
		if(!endPoint.supportsBulkOperations()) {

			while(!done) {

				try {

					// An interrupt from terminate ends the blocking take; the exception is dropped
					// and the loop re-checks done.
					processMessage(endPoint.takeMessage());

				} catch(InterruptedException ie){

				} catch(final Throwable throwable) {

					throwable.printStackTrace();
				}
			}

		} else {

			// The same list is reused for every batch, sized up front to the end point's queue
			// size.
			final List<HeapMessage> tempList = new ArrayList<HeapMessage>(endPoint.getQueueSize());

			while(!done) {

				try {

					processMessages(tempList);

				} catch(InterruptedException ie){

				} catch(final Throwable throwable) {

					throwable.printStackTrace();
				}
			}
		}		
	}

	private void processMessages(List<HeapMessage> tempList) throws InterruptedException {

		endPoint.takeMessages(tempList);

		final int tempListSize = tempList.size();
		
		// The batch is counted before handling because it has already left the end point's queue:
		// taking 3 messages adds 3, and each finally below subtracts 1, returning the count to 0.
		tempQueueSize += tempListSize;

		for(int i = 0; i < tempListSize; i++) {

			try {

				processMessage(tempList.get(i));

				tempList.set(i, null);

			} catch(final Throwable throwable) {

				throwable.printStackTrace();

			} finally {

				// A failed message is handled too, so it leaves the count either way.
				--tempQueueSize;
			}
		}

		// Emptied so the next takeMessages call starts from an empty list.
		tempList.clear();
	}

	private StatusCode processMessage(HeapMessage message) {

		final byte attributes = message.getRequestId().getAttributes();
		
		final int destinationPortId = message.getDestinationPortId();

		IComponent componentLocal = this.component;

		// A nonzero port beyond the table, or with an empty slot, falls back to the default.
		if(destinationPortId != 0) {

			if(destinationPortId < this.portToComponent.length && this.portToComponent[destinationPortId] != null) {

				componentLocal = this.portToComponent[destinationPortId];
			}
		}

		StatusCode statusCode;

		// ON with RESPONSE goes to onResponse, and ON alone goes to onRequest; without ON the
		// RESPONSE bit is ignored. For example, attributes 0x03 gives onResponse, 0x01 gives
		// onRequest and 0x02 gives onMessage.
		if((attributes & RequestId.ATTRIBUTE_ON) != 0) {

			if((attributes & RequestId.ATTRIBUTE_RESPONSE) != 0) {

				statusCode = componentLocal.onResponse(message);

			} else {

				statusCode = componentLocal.onRequest(message);

			}

		} else {

			statusCode = componentLocal.onMessage(message);

		}

		return statusCode;		
	}

	public void terminate() {

		// done is set before the interrupt, so the woken loop sees it and exits.
		done = true;

		if(thread != null)
			thread.interrupt();

		ActivSystem.getInstance().disposeManagedEndPoint(this, this.getApplicationId());
	}

	public void waitForThreadToExit(){

		if(thread != null && this.startThread) {

			try { thread.join(); } catch (InterruptedException ie){ }
		}
	}

	public int getApplicationId() {

		return this.applicationId;
	}

	public int getQueueSize() {
		
		// Adds messages still queued in the end point to those taken in a batch but not yet
		// handled.
		return this.endPoint.size() + tempQueueSize;
	}
}
