/*
 * Creates its own end point and a request id addressed to it, so responses sent to that id arrive
 * there and are read with getResponse or getResponses. With autoDispose on, the end point is
 * released once a non-pending response arrives, or when getResponse returns no message. After
 * release both fields are null, and any further read throws STATUS_CODE_NOT_INITIALIZED. A read
 * also throws that code when an attached application has terminated.
 */
package com.ralnotro.middleware.system;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.application.Application;

import java.util.List;

public class SyncRequestId {

	private volatile RequestId requestId;
	private volatile EndPoint endPoint;
	private volatile boolean autoDispose;
	private volatile Application application;

	public SyncRequestId() {

		// Defaults to autoDispose on, with an interruptible wait.
		this(true, true);
	}

	public SyncRequestId(boolean autoDispose) {

		this(autoDispose, true);
	}

	public SyncRequestId(boolean autoDispose, boolean allowWaitInterrupt) {
		endPoint = ActivSystem.getInstance().createEndPoint(EndPoint.DEFAULT_QUEUE_SIZE, allowWaitInterrupt);

		requestId = new RequestId();

		requestId.setEndPointAddress(endPoint.getId());
		// The id's address is this end point, and the ON bit is set on it.
		requestId.setAttributes(RequestId.ATTRIBUTE_ON);

		this.autoDispose = autoDispose;
	}

	public HeapMessage getResponse(long timeoutPeriod) throws MiddlewareException { 

		if(endPoint == null) {

			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
		}

		if( application != null && application.isTerminated()) {

			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
		}

		final HeapMessage response = endPoint.getMessage(timeoutPeriod);

		// A pending response keeps the end point open for further replies; a null result or any
		// other status releases it.
		if(autoDispose && (response == null || response.getStatusCode() != StatusCode.STATUS_CODE_PENDING)) {

			dispose();
		}

		return response;
	}

	public void getResponses(long timeoutPeriod, List<HeapMessage> list) throws MiddlewareException {

		getResponses(timeoutPeriod, list, false);
	}

	public void getResponses(long timeoutPeriod, List<HeapMessage> list, boolean doneOnPending) throws MiddlewareException {

		if(endPoint == null) {

			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
		}

		if(application != null && application.isTerminated()) {

			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
		}

		endPoint.getMessages(timeoutPeriod, list);

		// Releases on the first non-pending message in the batch, or on the first message when
		// doneOnPending is set; an empty batch leaves the end point open.
		if(autoDispose && list.size() != 0) {

			for(int i = 0; i < list.size(); i++) {

				HeapMessage response = list.get(i);

				if(doneOnPending || response.getStatusCode() != StatusCode.STATUS_CODE_PENDING) {

					dispose();
					break;
				}
			}
		}
	} 

	public RequestId getRequestId(){

		return requestId;
	} 

	public EndPoint getEndPoint(){

		return endPoint;
	} 

	public void dispose() {

		// Must run at most once, because endPoint is read here before it is cleared below.
		ActivSystem.getInstance().disposeEndPoint(endPoint.getId());

		requestId = null;
		endPoint = null;
	}

	public void setApplication(Application application) {

		this.application = application;

		// After disposal only the application is recorded, since there is no end point to tag.
		if(this.endPoint != null) {

			this.endPoint.setApplicationId(application.getApplicationId());
		}
	}
}
