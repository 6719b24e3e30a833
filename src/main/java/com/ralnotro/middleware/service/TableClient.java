/*
 * Exposes a remote database table through the ITable interface by registering as a component on
 * the application's managed end point and opening a service connection through ServiceApi. Record
 * lookups and scans become request messages, and their replies are decoded through the table
 * description held in databaseTable. A three-value state (initialized, waiting for connect, open)
 * controls every call: openService only starts from initialized, and the table calls require open.
 * A socket break or a failed asynchronous open returns the state to initialized and starts a
 * reopen, either at once or from a five-second timer. A successful asynchronous response cancels
 * that timer.
 */
package com.ralnotro.middleware.service;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.activbase.MiddlewareMessageTypes;
import com.ralnotro.middleware.application.Application;
import com.ralnotro.middleware.database.FieldList;
import com.ralnotro.middleware.database.IIndex;
import com.ralnotro.middleware.database.IndexSpecification;
import com.ralnotro.middleware.database.ITable;
import com.ralnotro.middleware.database.Key;
import com.ralnotro.middleware.database.OpenTableRequest;
import com.ralnotro.middleware.database.OpenTableResponse;
import com.ralnotro.middleware.database.Record;
import com.ralnotro.middleware.database.TableRequestMessage;
import com.ralnotro.middleware.database.TableResponseMessage;
import com.ralnotro.middleware.system.ActivSystem;
import com.ralnotro.middleware.system.Address;
import com.ralnotro.middleware.system.HeapMessage;
import com.ralnotro.middleware.system.IComponent;
import com.ralnotro.middleware.system.PortGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

public class TableClient implements ITable, IComponent {
	private static final Logger log = Logger.getLogger(TableClient.class.getPackage().getName());
	
	/**
	 * Responses addressed to this end point and port reach this object's onMessage and onResponse,
	 * and openService copies the address into every service handle.
	 */
	public final Address tableClientAddress;
	/**
	 * Set only by processConnect, so it is filled only when openService ran with a positive
	 * timeout; every metadata call and response decoder delegates to it.
	 */
	private ITable databaseTable;
    
    /**
     * Draws a fresh port on the application's end point and registers this client under that port
     * id, so several clients can share one application.
     */
    public TableClient(Application application){
    	this.application = application;
        int endPointId = this.application.getManagedEndPoint().getEndPoint().getId();
        this.tableClientAddress = new Address(endPointId, PortGenerator.generateNewPort(endPointId));
        this.application.getManagedEndPoint().setComponent(this, tableClientAddress.getPortId());
    }
    
    /**
     * Builds a private Application, uses port 0 in the address, registers without an explicit port
     * id and starts the application thread itself.
     */
    public TableClient() {
    	application = new Application(null);
        int endPointId = application.getManagedEndPoint().getEndPoint().getId();
        this.tableClientAddress = new Address(endPointId, 0);
        application.getManagedEndPoint().setComponent(this);
        application.startThread();
    }
    
    private enum StateEnum {
    	STATE_INITIALIZED,
    	STATE_W4_CONNECT,
    	STATE_OPEN
    }

    /**
     * Moves from initialized to waiting for connect in openService, to open in processConnect or
     * on a successful asynchronous response, and back to initialized on any break or failure.
     */
    private StateEnum state = StateEnum.STATE_INITIALIZED;
    private ServiceHandle serviceHandle;
 
	private Application application;
	
    /**
     * Holds at most one pending retry: each failure cancels and replaces it, and onConnect cancels
     * it and sets it to null.
     */
    private Timer reconnectionTimer;
    /**
     * Reopens with a zero timeout, so openService skips processConnect and the result arrives
     * later through processAsyncLoginResponse.
     */
    public void onBreak(){
		log.info("invoked TableClient onBreak for " + serviceHandle.serviceId);
		try {
			openService(serviceHandle, 0);
		} catch (MiddlewareException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Schedules one openService attempt 5000 ms later. If that attempt throws, the exception is
	 * only printed and no further retry is scheduled.
	 */
	public void onConnectFailed(StatusCode statusCode){
		log.info("invoked TableClient onConnectFailed for " + serviceHandle.serviceId);
		if(reconnectionTimer != null){
			reconnectionTimer.cancel();
		}
		// The true argument makes the timer thread a daemon, so a pending retry does not keep the
		// JVM running.
		reconnectionTimer = new Timer(true);
		reconnectionTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					openService(serviceHandle, 0);
				} catch (MiddlewareException e) {
					e.printStackTrace();
				}
			}
		}, 5000);
	}
	
	/**
	 * Changes only the timer and leaves the state as the caller set it.
	 */
	public void onConnect(){
		log.info("invoked TableClient onConnect for " + serviceHandle.serviceId);
		if(reconnectionTimer != null){
			reconnectionTimer.cancel();
			reconnectionTimer = null;
		}
	}

	@Override
	public StatusCode onMessage(HeapMessage message) {
		// Only one message type is acted on, and every message is acknowledged with success
		// whatever its type.
		char messageType = message.getMessageType();

		switch (messageType) {
		//Socket breaks
		//interruptWaitingThreads for close address
			case MiddlewareMessageTypes.ROUTER_MESSAGE_INTERNAL_SOCKET_BREAK:
				socketBreakReceived();
		        break;
		    default:
		    	break;
		}
		return StatusCode.STATUS_CODE_SUCCESS;
	}

	/**
	 * A break while waiting for connect counts as a failed connect and retries after the delay.
	 * Any other break wakes threads blocked for this application with NOT_CONNECTED and reopens at
	 * once.
	 */
	private void socketBreakReceived(){
		if(state == StateEnum.STATE_W4_CONNECT){
			state = StateEnum.STATE_INITIALIZED;
			onConnectFailed(StatusCode.STATUS_CODE_FAILURE);
		} else {
			// Must come before onBreak, because openService throws WRONG_STATE from any state
			// other than initialized.
			state = StateEnum.STATE_INITIALIZED;
			ActivSystem.getInstance().interruptWaitingThreads(StatusCode.STATUS_CODE_NOT_CONNECTED, application.getApplicationId());
			onBreak();
		}
	}
	
	@Override
	public StatusCode onRequest(HeapMessage message) {
		return StatusCode.STATUS_CODE_SUCCESS;
	}

	@Override
	public StatusCode onResponse(HeapMessage response) {
		char messageType = response.getMessageType();

		switch (messageType) {
			// Asynchronous login response
			case MiddlewareMessageTypes.ROUTER_REQUEST_INTERNAL_SYN:
				processAsyncLoginResponse(response);
		        break;
			default:
		    	break;
		}
		return StatusCode.STATUS_CODE_SUCCESS;
	}

	/**
	 * On success, one validator is read twice in a row: first the open-table response, then the
	 * router sync section that follows it in the same buffer.
	 */
	private void processAsyncLoginResponse(HeapMessage response){
		if (response.getStatusCode() == StatusCode.STATUS_CODE_SUCCESS) {
			OpenTableResponse logonResponse = new OpenTableResponse();
			RouterResponseSyn routerResponseSyn = new RouterResponseSyn();

			try {
	            MessageValidator messageValidator = new MessageValidator(response.getMessage(), response.getLength());
	            logonResponse.deserialize(messageValidator);
	            routerResponseSyn.deserialize(messageValidator);
			} catch (MiddlewareException e) {
				state = StateEnum.STATE_INITIALIZED;
				onConnectFailed(e.getStatusCode());
				return;
			}
			databaseTable = logonResponse.table;
			// Records the responder's end point and port from the response header as the handle's
			// circuit address.
			serviceHandle.circuitAddress = new Address(response.getSourceEndPointId(), response.getSourcePortId());
			state = StateEnum.STATE_OPEN;
			onConnect();

		} else {
            // Ask the router service to terminate this client's circuit
            HeapMessage message = new HeapMessage();
            // The request uses the client address as its source, so the router can tell which
            // client it concerns.
            message.setSourceAddress(serviceHandle.clientAddress.getEndPointId(), serviceHandle.clientAddress.getPortId());
            message.setMessageType(MiddlewareMessageTypes.ROUTER_REQUEST_TERMINATE);
            application.getRouterService().getEndPoint().postMessage(message);

			// Reset before onConnectFailed, so the timed openService finds the initialized state
			// it requires.
			state = StateEnum.STATE_INITIALIZED;
			onConnectFailed(response.getStatusCode());
		}
	}
	
	/**
	 * Sends empty request and response objects through ServiceApi. A positive timeout completes
	 * the open here through processConnect, while zero leaves the state at waiting until an
	 * asynchronous response arrives. Any non-success status restores initialized and is thrown.
	 */
	public void openService(ServiceHandle serviceHandle, int timeoutPeriod) throws MiddlewareException {
		// The client address is written into the caller's handle before the state check, so it is
		// set even when WRONG_STATE is thrown.
		serviceHandle.clientAddress = this.tableClientAddress;
    	if(state != StateEnum.STATE_INITIALIZED)
    		throw new MiddlewareException(StatusCode.STATUS_CODE_WRONG_STATE);
    	
    	state = StateEnum.STATE_W4_CONNECT;

        OpenTableRequest openTableRequest = new OpenTableRequest();
        OpenTableResponse openTableResponse = new OpenTableResponse();

        StatusCode statusCode = ServiceApi.openService(application, this, serviceHandle, timeoutPeriod, openTableRequest, openTableResponse);
        if(statusCode != StatusCode.STATUS_CODE_SUCCESS) {
            state = StateEnum.STATE_INITIALIZED;
    		throw new MiddlewareException(statusCode);
        }
        	
        if (timeoutPeriod > 0)
            processConnect(openTableResponse);

        // Stored only after a successful send; the break and retry callbacks read serviceId and
        // the handle from this field.
        this.serviceHandle = serviceHandle;
	}
	
	/**
	 * Takes the table description from the synchronous open response, which makes the metadata
	 * accessors usable.
	 */
	private void processConnect(OpenTableResponse openTableResponse){
		state = StateEnum.STATE_OPEN;
		databaseTable = openTableResponse.table;
	}
	
	/**
	 * recordID is a one-element cursor: its value is sent as the start point and is overwritten
	 * with the last record id returned. Example: a reply with ids 7, 8 and 9 leaves 9 in
	 * recordID[0] for the next stepNext, and an empty reply leaves -1.
	 */
	public StatusCode stepFirst(int[] recordID, List<Record> records, int maxResponseRecords) throws MiddlewareException{
		return stepMultiple(TableMessages.REQMT_DATABASE_STEP_MULTIPLE_FIRST, recordID, records, maxResponseRecords);
	}
	public StatusCode stepNext(int[] recordID, List<Record> records, int maxResponseRecords) throws MiddlewareException{
		return stepMultiple(TableMessages.REQMT_DATABASE_STEP_MULTIPLE_NEXT, recordID, records, maxResponseRecords);
	}
	public StatusCode getEqual(Key key, Record record) throws MiddlewareException{
		return get(TableMessages.REQMT_DATABASE_GET_EQUAL, key, record);
	}
	
	
	/**
	 * The payload is two little-endian unsigned ints, the cursor and then the record limit. The
	 * request waits up to 30000 ms, and only the first response is decoded.
	 */
	private StatusCode stepMultiple(char messageType, int[] recordID, List<Record> records, int maxResponseRecords) throws MiddlewareException {
	
		if(!isOpen())
			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_CONNECTED);
		
        MessageBuilder messageBuilder = new MessageBuilder();
        messageBuilder.appendUInt(recordID[0], MessageHandler.Endian.ENDIAN_LITTLE);
        messageBuilder.appendUInt(maxResponseRecords, MessageHandler.Endian.ENDIAN_LITTLE);

        List<HeapMessage> responses = new ArrayList<HeapMessage>();
        StatusCode statusCode = ServiceApi.sendRequest(application, serviceHandle, messageType, messageBuilder, responses, 30000L, false);
        if (statusCode != StatusCode.STATUS_CODE_SUCCESS)
            return statusCode;

        HeapMessage response = responses.get(0);
        return deserializeStepMultipleResponse(response, recordID, records);
    }	

    /**
     * Records are appended to the caller's list by databaseTable, and a decode failure is returned
     * as its status code rather than thrown.
     */
    private StatusCode deserializeStepMultipleResponse(HeapMessage heapMessage, int[] recordID, List<Record> records){
        MessageValidator messageValidator = new MessageValidator(heapMessage.getMessage(), heapMessage.getLength());
        
        try {
            databaseTable.deserialize(messageValidator, records);
        } catch (MiddlewareException e) {
        	return e.getStatusCode();
        }
        // Assumes the list holds only records from this reply; if the caller passes a non-empty
        // list, its last element sets the cursor.
        recordID[0] = records.isEmpty() ? -1 : records.get(records.size() - 1).getId();
        return StatusCode.STATUS_CODE_SUCCESS;
	}
    
	/**
	 * Same send path as stepMultiple, but the key is serialized through TableRequestMessage
	 * instead of raw cursor values.
	 */
	private StatusCode get(char messageType, Key key, Record record) throws MiddlewareException {
    
		if(!isOpen())
			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_CONNECTED);
		
        MessageBuilder messageBuilder = new MessageBuilder();
        TableRequestMessage tableRequestMessage = new TableRequestMessage(0, messageType);
        tableRequestMessage.serialize(messageBuilder, key);
        
        List<HeapMessage> responses = new ArrayList<HeapMessage>();
        StatusCode statusCode = ServiceApi.sendRequest(application, serviceHandle, messageType, messageBuilder, responses, 30000L, false);
        if (statusCode != StatusCode.STATUS_CODE_SUCCESS)
            return statusCode;

        HeapMessage response = responses.get(0);
        return deserializeGetResponse(response, key, record);
    }

    /**
     * The response message fills both the key and the record through the table description, and
     * decode errors come back as status codes.
     */
    private StatusCode deserializeGetResponse(HeapMessage heapMessage, Key key, Record record){
        MessageValidator messageValidator = new MessageValidator(heapMessage.getMessage(), heapMessage.getLength());
        TableResponseMessage tableResponseMessage = new TableResponseMessage();

        try {
            tableResponseMessage.deserialize(messageValidator, databaseTable, key, record);
        } catch (MiddlewareException e) {
        	return e.getStatusCode();
        }
		return StatusCode.STATUS_CODE_SUCCESS;
	}
	
	/**
	 * Cancels a pending reopen and signals the application's threads to stop; the state is not
	 * touched here.
	 */
	public void closeService(){
		if(reconnectionTimer != null){
			reconnectionTimer.cancel();
		}
		application.postDiesToThreads();
	}

    /**
     * Unlike the other accessors, this returns 65535 instead of throwing when the table is not
     * open.
     */
    public int getPrimaryIndexNumber() throws MiddlewareException {
    	if(!isOpen())
	        return IndexSpecification.UNDEFINED_INDEX_NUMBER;
        
    	return databaseTable.getPrimaryIndexNumber();
	}

	/**
	 * This and the accessors below check for open and then delegate to databaseTable, throwing
	 * NOT_OPEN otherwise.
	 */
	public void deserialize(MessageValidator messageValidator, List<Record> records) throws MiddlewareException {
		if(!isOpen())
			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_OPEN);
		databaseTable.deserialize(messageValidator, records);
	}

	public FieldList getFieldList() throws MiddlewareException {
		if(!isOpen())
			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_OPEN);
		return databaseTable.getFieldList();
	}

	public IIndex getIndex(int index) throws MiddlewareException {
		if(!isOpen())
			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_OPEN);
		return databaseTable.getIndex(index);
	}

	public int getRecordLength() throws MiddlewareException {
		if(!isOpen())
			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_OPEN);
		return databaseTable.getRecordLength();
	}

	public void resetRecord(Record recordData) throws MiddlewareException {
		if(!isOpen())
			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_OPEN);
		databaseTable.resetRecord(recordData);
	}

	@Override
	public int getNumberOfIndexes() throws MiddlewareException {
		if(!isOpen())
			throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_OPEN);
		return databaseTable.getNumberOfIndexes();
	}

    private boolean isOpen(){
    	return StateEnum.STATE_OPEN == state;
    }
}
