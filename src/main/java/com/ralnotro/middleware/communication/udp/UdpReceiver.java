/*
 * Receives sequenced multicast datagrams in two header versions, splits each body into
 * length-prefixed messages for the owning UdpInput, and, when a datagram queue is configured,
 * tracks gaps and asks for retransmission. Setup is strictly ordered: validate settings, build the
 * queue, start the hole timer, look up the service URL, then have the router service create the
 * socket, join the group and start reading, each step blocking on its reply. Afterwards everything
 * arrives through onMessage: data messages go through processDatagramInternal, and the timer's
 * messages go through processHoleTimer. Both paths share one queue, one validator, one
 * HeaderFields and one range list, and they feed the Stats counters.
 */
package com.ralnotro.middleware.communication.udp;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.activbase.MiddlewareMessageTypes;
import com.ralnotro.middleware.application.Application;
import com.ralnotro.middleware.communication.UdpInput;
import com.ralnotro.middleware.communication.udp.SbdProtocolDefinitions.SbdV0;
import com.ralnotro.middleware.communication.udp.SbdProtocolDefinitions.SbdV1;
import com.ralnotro.middleware.communication.udp.SbdRetransmitRequest.SequenceNumberRange;
import com.ralnotro.middleware.service.FileConfiguration;
import com.ralnotro.middleware.service.RxDatagramQueue;
import com.ralnotro.middleware.service.ServiceApi;
import com.ralnotro.middleware.service.ServiceInstance;
import com.ralnotro.middleware.system.Address;
import com.ralnotro.middleware.system.HeapMessage;
import com.ralnotro.middleware.system.IComponent;
import com.ralnotro.middleware.system.IoHeapMessage;
import com.ralnotro.middleware.system.SyncRequestId;
import com.ralnotro.middleware.system.Url;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * A component driven entirely by messages. It must be initialized before any message arrives, and
 * terminate stops its timer.
 */
public class UdpReceiver implements IComponent {

	private final static Logger log = Logger.getLogger( UdpReceiver.class.getPackage().getName() );

	private Address clientAddress;
	private Application application;
	private String multicastGroup;
	private int port;
	private int rxBufferSize;
	/**
	 * Bytes beyond this many are never parsed. It is 1500 unless the URL's mtu option sets it.
	 */
	private int maximumTransmissionUnitSize;
	/**
	 * Set from the URL's newProt option, which defaults to true. No code shown here reads it.
	 */
	private boolean isNewProtocol;
	private boolean shouldIgnoreHeartbeatAlarm;
	private String interfaceAddress;
	private Stats stats = new Stats();
	private UdpInput input;
	/**
	 * Stays false until the first datagram passes processInitialDatagram, so the very first
	 * datagram always resets the queue.
	 */
	private boolean hasReceivedDatagram;
	/**
	 * True only when maxDatagramQueueSize is positive. With a size of zero, version 1 gaps resync
	 * instead of inserting holes.
	 */
	private boolean isRetransmissionEnabled;

	private RxDatagramQueue datagramQueue;
	/**
	 * A version 1 gap at or above this value is taken as a datagram just behind the head and is
	 * dropped. The value is the gap measured from maxDatagramQueueSize back to zero.
	 */
	private int recentSequenceNumberDifferenceLimit;

	/**
	 * Overwritten from each header whose body is processed, cached bodies included.
	 */
	private boolean hasCriticalData;

	private Settings settings;

	/**
	 * Tuning values for gap handling. Every duration is in milliseconds, and the defaults apply
	 * when read finds no key.
	 */
	public static class Settings
	{
		public int socketRxBufferSize = 0;
		public boolean shouldIgnoreGaps = false;
		public int maxDatagramQueueSize = 0;
		public int pooledRxBufferSize = 1472;
		public long initialRerequestTimeout = 25;
		public long randomInitialRerequestTimeout = 0;
		public long nextRerequestTimeout = 250;
		public double backoffFactor = 2.0;
		public long holeFillTimeout = 2500;
		public long holeTimerDuration = 15;
		public long heartbeatAlarmDuration = 20;

		/**
		 * Each key is the category prefix plus a fixed name; for example, category "udp." gives
		 * "udp.BackoffFactor". Absent keys keep their current values. The long timeouts are parsed
		 * with Integer.parseInt, so a value outside int range throws NumberFormatException.
		 */
		public void read(Properties properties, String category) {
			String socketRxBufferSizeProperty = properties.getProperty(category + "SocketRxBufferSize");
			if (socketRxBufferSizeProperty != null) {
				socketRxBufferSize = Integer.parseInt(socketRxBufferSizeProperty);
			}

			String shouldIgnoreGapsProperty = properties.getProperty(category + "ShouldIgnoreGaps");
			if (shouldIgnoreGapsProperty != null) {
				shouldIgnoreGaps = Boolean.parseBoolean(shouldIgnoreGapsProperty);
			}

			String maxDatagramQueueSizeProperty = properties.getProperty(category + "MaxDatagramQueueSize");
			if (maxDatagramQueueSizeProperty != null) {
				maxDatagramQueueSize = Integer.parseInt(maxDatagramQueueSizeProperty);
			}

			String pooledRxBufferSizeProperty = properties.getProperty(category + "PooledRxBufferSize");
			if (pooledRxBufferSizeProperty != null) {
				pooledRxBufferSize = Integer.parseInt(pooledRxBufferSizeProperty);
			}

			String initialRerequestTimeoutProperty = properties.getProperty(category + "InitialRerequestTimeout");
			if (initialRerequestTimeoutProperty != null) {
				initialRerequestTimeout = Integer.parseInt(initialRerequestTimeoutProperty);
			}

			String randomInitialRerequestTimeoutProperty = properties.getProperty(category + "RandomInitialRerequestTimeout");
			if (randomInitialRerequestTimeoutProperty != null) {
				randomInitialRerequestTimeout = Integer.parseInt(randomInitialRerequestTimeoutProperty);
			}

			String nextRerequestTimeoutProperty = properties.getProperty(category + "NextRerequestTimeout");
			if (nextRerequestTimeoutProperty != null) {
				nextRerequestTimeout = Integer.parseInt(nextRerequestTimeoutProperty);
			}

			String backoffFactorProperty = properties.getProperty(category + "BackoffFactor");
			if (backoffFactorProperty != null) {
				backoffFactor = Double.parseDouble(backoffFactorProperty);
			}

			String holeFillTimeoutProperty = properties.getProperty(category + "HoleFillTimeout");
			if (holeFillTimeoutProperty != null) {
				holeFillTimeout = Integer.parseInt(holeFillTimeoutProperty);
			}

			String holeTimerDurationProperty = properties.getProperty(category + "HoleTimerDuration");
			if (holeTimerDurationProperty != null) {
				holeTimerDuration = Integer.parseInt(holeTimerDurationProperty);
			}

			String heartbeatAlarmDurationProperty = properties.getProperty(category + "HeartbeatAlarmDuration");
			if (heartbeatAlarmDurationProperty != null) {
				heartbeatAlarmDuration = Integer.parseInt(heartbeatAlarmDurationProperty);
			}
		}

		/**
		 * Called by initialize before the settings are used. Ignoring gaps is incompatible with a
		 * queue, and a backoff factor below 1 would make retry delays shrink.
		 */
		void validate() throws MiddlewareException
		{
			if ( shouldIgnoreGaps && ( 0 != maxDatagramQueueSize )) {
				throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER,"shouldIgnoreGaps is true, but maxDatagramQueueSize is not 0.");
			}

			if ( backoffFactor < 1.0 ) {
				throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER,"backoffFactor is less then 1");
			}

			// Spreads the first retry delay across receivers. With base 25, random 10 and
			// nextFloat 0.5, the delay becomes 30. The compound assignment truncates the float sum
			// back to long.
			if( 0 < randomInitialRerequestTimeout ) {
				long baseTimeout = initialRerequestTimeout;
				Random random = new Random();
				initialRerequestTimeout += random.nextFloat() * randomInitialRerequestTimeout;
				log.info( String.format("Initial rerequest timeout randomized to %d (%d + random[0,%d])",
						initialRerequestTimeout, baseTimeout, randomInitialRerequestTimeout ));
			}
		}
	}

	/**
	 * Live counters shared with readers through getStats. The volatile fields let other threads
	 * see current values.
	 */
	public static class Stats
	{
		// SBD statistics
		public volatile int processingErrors;
		public volatile int rxDatagrams;
		public volatile int discontinuities;
		public volatile long missedDatagrams;
		public volatile int largestGap;
		public volatile long lastRxHeartbeatDateTime;
		public volatile long lastRxDateTime;
		public volatile long lastRxCriticalDateTime;
		public volatile byte lastVersion;

		// Implosion control statistics
		public volatile int  numberOfRetransmitDatagramRequests;
		public volatile int  numberOfFailedRetransmitRequests;
		public volatile int  numberOfRetransmissionHoleFills;
		public volatile int  numberOfOutOfRangeRetransmissionHoleFills;
		public volatile int  numberOfUnsolicitedRetransmissionHoleFills;
		public volatile int  numberOfOutOfRangeUnsolicitedRetransmissionHoleFills;
		public volatile int  numberOfRegularHoleFills;
		public volatile int  numberOfTimedOutHoles;
		public volatile int  numberOfIgnoredCachedDatagrams;
		public volatile int  numberOfIgnoredRetransmissions;
		public volatile int  numberOfIgnoredRecentDatagrams;
		public volatile int  numberOfFailedInserts;
		public volatile int  numberOfResyncs;

		public volatile int  initialRerequestTimeout;
		/**
		 * The boxed extremes stay null until the first fill. That tells "no sample yet" apart from
		 * a real zero.
		 */
		public volatile Integer  lowestRetransmissionHoleFillTime;
		public volatile Integer  highestRetransmissionHoleFillTime;
		public volatile long totalRetransmissionHoleFillTime;
		public volatile Integer lowestRegularHoleFillTime;
		public volatile Integer highestRegularHoleFillTime;
		public volatile long totalRegularHoleFillTime;

		public volatile int  datagramQueueSize;
		public volatile int  highestDatagramQueueSize;

		// Zero out the statistics
		public void reset()
		{
			rxDatagrams = 0;
			processingErrors = 0;
			discontinuities = 0;
			missedDatagrams = 0;
			largestGap = 0;

			numberOfRetransmitDatagramRequests = 0;
			numberOfFailedRetransmitRequests = 0;
			numberOfRetransmissionHoleFills = 0;
			numberOfOutOfRangeRetransmissionHoleFills = 0;
			numberOfUnsolicitedRetransmissionHoleFills = 0;
			numberOfOutOfRangeUnsolicitedRetransmissionHoleFills = 0;
			numberOfRegularHoleFills = 0;
			numberOfTimedOutHoles = 0;
			numberOfIgnoredCachedDatagrams = 0;
			numberOfIgnoredRetransmissions = 0;
			numberOfIgnoredRecentDatagrams = 0;
			numberOfFailedInserts = 0;
			numberOfResyncs = 0;
			// The boxed fill-time extremes go back to null, so the next fill sets them.
			lowestRetransmissionHoleFillTime = null;
			highestRetransmissionHoleFillTime = null;
			totalRetransmissionHoleFillTime = 0;
			lowestRegularHoleFillTime = null;
			highestRegularHoleFillTime = null;
			totalRegularHoleFillTime = 0;

			highestDatagramQueueSize = 0;
		}
	}

	/**
	 * Decoded flags for one datagram. A single instance is reused for every live datagram and for
	 * cached datagrams replayed from the timer path.
	 */
	static class HeaderFields
	{
		public byte version ;
		public int sequenceNumber ;
		public int nextSequenceNumber ;
		public boolean hasCriticalData ;
		public boolean isInitialDatagram ;
		public boolean isMpuPaddedFormat ;
		public boolean isRetransmission ;
	}

	/**
	 * Any failure after the timer starts calls terminate before rethrowing, so the timer thread
	 * does not outlive a failed setup. The settings are validated before anything is built, so bad
	 * values throw before any resources exist.
	 */
	public void initialize( Address clientAddress,
	                        UdpInput.Settings settings,
	                        Application application,
	                        UdpInput input )
			throws MiddlewareException
	{
		settings.udpReceiverSettings.validate();
		this.settings = settings.udpReceiverSettings;
		datagramQueue = new RxDatagramQueue(this.settings.maxDatagramQueueSize);
		isRetransmissionEnabled = ( this.settings.maxDatagramQueueSize > 0 );
		// Sets the cutoff that insertHole uses to tell recent datagrams from ones far enough off
		// to force a resync.
		recentSequenceNumberDifferenceLimit = SbdV1.getSequenceNumberGap(this.settings.maxDatagramQueueSize, 0);

		this.clientAddress = clientAddress;
		this.application = application;
		this.input = input;

		interfaceAddress = settings.interfaceAddress;
		stats.reset();
		rxBufferSize = settings.udpReceiverSettings.socketRxBufferSize;

		// The hole timer exists only with a queue, because only the queue can hold holes to check
		// or re-request.
		if ( this.settings.maxDatagramQueueSize > 0 )
		{
			timer = Executors.newSingleThreadScheduledExecutor();
			final HeapMessage timerMessage = new HeapMessage();
			timerMessage.setMessageType( MiddlewareMessageTypes.TIMER_MESSAGE_ON_TIMER ) ;
			timerMessage.setDestinationAddress( clientAddress.getEndPointId(), clientAddress.getPortId() ) ;
			// The timer thread only posts a TIMER_MESSAGE_ON_TIMER to this component's own
			// address. The queue itself is touched later, inside onMessage.
			timer.scheduleWithFixedDelay
					(
							new Runnable(){
								public void run() {
									application.getManagedEndPoint().getEndPoint().postMessage( timerMessage );
								}
							},
							this.settings.holeTimerDuration,
							this.settings.holeTimerDuration,
							TimeUnit.MILLISECONDS
					);
		}

		// Query for IP address or multicast group, if applicable
		List<ServiceInstance> serviceInstanceList = new ArrayList<ServiceInstance>() ;
		Map<String, Object> attributes = new HashMap<String, Object>() ;
		attributes.put( FileConfiguration.FILE_LOCATION, application.getSettings().serviceLocationIniFile ) ;

		// The service is looked up in the configured location file. A failure status stops the
		// timer and is rethrown as an exception.
		StatusCode statusCode = ServiceApi.findServices( 0, settings.serviceId, attributes, serviceInstanceList ) ;

		if ( statusCode != StatusCode.STATUS_CODE_SUCCESS){
			terminate() ;
			throw new MiddlewareException( statusCode ) ;

		}

		// Only the first instance and its first access point are used.
		ServiceInstance serviceInstance = serviceInstanceList.get( 0 ) ;

		String serviceId = serviceInstance.serviceId ;

		// The order matters here. The URL fills in the group, port and MTU that createSocket
		// sends, and the join and the read requests come after the socket exists.
		try {
			getMulticastInfo( serviceInstance.serviceAccessPointList.get( 0 ).url ) ;
			createSocket() ;
			joinMulticastGroup() ;
			startRead() ;
		} catch ( MiddlewareException e ) {
			terminate() ;
			throw e ;
		}
	}

	/**
	 * Parses a URL with the "sbd" scheme into multicastGroup, port and the options. Defaults are
	 * reset first, so options left out of the URL do not keep earlier values.
	 */
	private void getMulticastInfo( String urlString )
			throws MiddlewareException
	{
		final String protocolName = "sbd";
		final String mtuOptionName = "mtu";
		final String newProtOptionName = "newProt";
		final String ignoreHeartbeatAlarmOptionName = "ignoreHeartbeatAlarm";

		Url url = new Url();
		url.parse( urlString );

		if ( !url.getProtocol().equals( protocolName ) ) {
			throw new MiddlewareException( StatusCode.STATUS_CODE_INVALID_FORMAT );
		}

		multicastGroup = url.getLocation();
		port = url.getPort();

		// These are the defaults that apply when the matching option is absent.
		maximumTransmissionUnitSize = 1500;
		isNewProtocol = true;
		shouldIgnoreHeartbeatAlarm = false;

		for ( String key : url.getParameterMap().keySet() )
		{
			String value = url.getParameterMap().get( key );

			if ( key.equals( mtuOptionName) )
			{
				try
				{
					maximumTransmissionUnitSize = Integer.parseInt( value );
				}
				catch ( NumberFormatException e )
				{
					throw new MiddlewareException( StatusCode.STATUS_CODE_INVALID_FORMAT );
				}
			}
			else if ( key.equals( newProtOptionName ) )
			{
				// A bare newProt option with no value means true. Any value other than "true" or
				// "false" is rejected.
				if ( ( value == null ) || ( value.length() == 0 ) )
				{
					isNewProtocol = true;
				}
				else if ( value.equals( "false" ) )
				{
					isNewProtocol = false;
				}
				else if ( value.equals( "true" ) )
				{
					isNewProtocol = true;
				}
				else
				{
					throw new MiddlewareException( StatusCode.STATUS_CODE_INVALID_FORMAT );
				}
			}
			else if ( key.equals( ignoreHeartbeatAlarmOptionName ) )
			{
				// The key alone turns the flag on, whatever its value.
				shouldIgnoreHeartbeatAlarm = true;
			}
		}
	}

	/**
	 * Asks the router service to create the UDP socket, using the interface, port, receive buffer
	 * size and multicast group. It blocks with no time limit until the router answers.
	 */
	private void createSocket()
			throws MiddlewareException
	{
		MessageBuilder messageBuilder = new MessageBuilder();

		RouterRequestUdpInitialize.serialize(
				messageBuilder,
				interfaceAddress,
				port,
				rxBufferSize,
				0,
				-1,
				multicastGroup,
				0,
				true );

		SyncRequestId syncRequestId = new SyncRequestId() ;
		syncRequestId.setApplication( application ) ;

		HeapMessage heapMessage = new HeapMessage( messageBuilder.getMessage(), messageBuilder.getLength() ) ;
		heapMessage.setSourceAddress( clientAddress.getEndPointId(), clientAddress.getPortId() ) ;
		heapMessage.setMessageType( MiddlewareMessageTypes.ROUTER_REQUEST_USER_UDP_INIT ) ;
		heapMessage.setRequestId( syncRequestId.getRequestId() ) ;
		heapMessage.getRequestId().setAttributes( (byte)0 ) ;

		application.getRouterService().getEndPoint().postMessage( heapMessage );
		// getResponse waits on the request id stamped on the outgoing message. Each step therefore
		// needs its own SyncRequestId.
		heapMessage = syncRequestId.getResponse( Long.MAX_VALUE );
		StatusCode statusCode = heapMessage.getStatusCode() ;

		if ( StatusCode.STATUS_CODE_SUCCESS != statusCode )
		{
			throw new MiddlewareException( statusCode ) ;
		}
	}

	/**
	 * Sends the join request for the socket created by createSocket, waits indefinitely for the
	 * reply, and turns a failure status into an exception.
	 */
	private void joinMulticastGroup()
			throws MiddlewareException
	{
		SyncRequestId syncRequestId = new SyncRequestId() ;
		syncRequestId.setApplication( application ) ;

		HeapMessage heapMessage = new HeapMessage() ;
		heapMessage.setSourceAddress( clientAddress.getEndPointId(), clientAddress.getPortId() ) ;
		heapMessage.setMessageType( MiddlewareMessageTypes.ROUTER_REQUEST_USER_UDP_MULTICAST_JOIN ) ;
		heapMessage.setRequestId( syncRequestId.getRequestId() ) ;
		heapMessage.getRequestId().setAttributes( (byte)0 ) ;

		application.getRouterService().getEndPoint().postMessage( heapMessage ) ;
		heapMessage = syncRequestId.getResponse( Long.MAX_VALUE ) ;
		StatusCode statusCode = heapMessage.getStatusCode() ;

		if ( StatusCode.STATUS_CODE_SUCCESS != statusCode )
		{
			throw new MiddlewareException(statusCode );
		}
	}

	/**
	 * Starts delivery of ROUTER_MESSAGE_DATA messages to this component and waits for the router
	 * to confirm.
	 */
	private void startRead()
			throws MiddlewareException
	{
		SyncRequestId syncRequestId = new SyncRequestId() ;
		syncRequestId.setApplication( application ) ;

		HeapMessage heapMessage = new HeapMessage() ;
		heapMessage.setSourceAddress( clientAddress.getEndPointId(), clientAddress.getPortId() ) ;
		heapMessage.setMessageType( MiddlewareMessageTypes.ROUTER_MESSAGE_USER_UDP_READ ) ;
		heapMessage.setRequestId( syncRequestId.getRequestId() ) ;
		heapMessage.getRequestId().setAttributes( (byte)0 ) ;

		application.getRouterService().getEndPoint().postMessage( heapMessage ) ;

		heapMessage = syncRequestId.getResponse( Long.MAX_VALUE ) ;
		StatusCode statusCode = heapMessage.getStatusCode() ;

		if ( StatusCode.STATUS_CODE_SUCCESS != statusCode )
		{
			throw new MiddlewareException( statusCode );
		}
	}

	/**
	 * Only timer ticks and data are handled. Every other message type is ignored, and success is
	 * always returned, even when a datagram fails to process.
	 */
	@Override
	public StatusCode onMessage( HeapMessage heapMessage )
	{
		switch ( heapMessage.getMessageType() )
		{
			case MiddlewareMessageTypes.TIMER_MESSAGE_ON_TIMER:
				processHoleTimer();
				break;
			case MiddlewareMessageTypes.ROUTER_MESSAGE_DATA:
				onData(heapMessage);
				break;
		}

		return StatusCode.STATUS_CODE_SUCCESS;
	}

	/**
	 * Runs on each timer tick, but only when holes or cached datagrams are waiting. The queue is
	 * then scanned from its head for due re-requests and timeouts.
	 */
	private void processHoleTimer()
	{
		if ( !datagramQueue.isEmpty() )
		{
			long now = System.currentTimeMillis();
			checkDatagramQueue( now, datagramQueue.getHeadSequenceNumber() );
		}
	}

	/**
	 * The input is told when a datagram starts and when it ends, around the messages it receives,
	 * whether processing succeeds or fails.
	 */
	private void onData( HeapMessage heapMessage )
	{
		input.onDatagramReceived();

		processDatagram(heapMessage);

		input.onEndOfPacket();
	}

	/**
	 * Every datagram counts toward rxDatagrams, including ones that fail or are ignored.
	 */
	private StatusCode processDatagram( HeapMessage heapMessage )
	{
		StatusCode statusCode = processDatagramInternal( heapMessage ) ;

		countProcessingStatus( statusCode );

		stats.rxDatagrams++;

		return statusCode ;
	}

	/**
	 * Only SUCCESS and IGNORED are not errors. Any other status adds to processingErrors.
	 */
	void countProcessingStatus( StatusCode statusCode)
	{
		switch ( statusCode )
		{
			case STATUS_CODE_SUCCESS:
			case STATUS_CODE_IGNORED:
				break ;

			default:
				stats.processingErrors++;
				break ;
		}
	}

	/**
	 * Both objects are reused for each datagram to avoid allocation, so neither may be kept past
	 * one processing pass.
	 */
	private MessageValidator messageValidator = new MessageValidator();
	private HeaderFields headerFields = new HeaderFields() ;

	/**
	 * Flow: parse the header, reset on a new session, then either deliver the datagram in order or
	 * hand it to the out-of-sequence logic. Finally, rescan the queue when a hole was filled or an
	 * immediate re-request is configured.
	 */
	private StatusCode processDatagramInternal( HeapMessage heapMessage )
	{
		long currentTickCount = System.currentTimeMillis() ;

		IoHeapMessage ioHeapMessage = (IoHeapMessage ) heapMessage;
		// The sender's address and port are kept so that retransmit requests go back to the most
		// recent sender.
		lastIpAddress = ioHeapMessage.getIpAddress();
		lastIpPort = ioHeapMessage.getIpPort();

		byte[] data = heapMessage.getMessage();
		// Input longer than the MTU is cut off. A 2000-byte message with an MTU of 1500 is parsed
		// as 1500 bytes.
		int dataLength = Math.min( heapMessage.getLength(), maximumTransmissionUnitSize );

		messageValidator.initialize( data, dataLength );

		try
		{
			processHeader( messageValidator , headerFields ) ;
		}
		catch ( MiddlewareException e )
		{
			return e.getStatusCode() ;
		}

		// Three cases trigger a reset: an initial-datagram flag, no datagram yet, or a header
		// version that changed. Each resets the queue head to this sequence number, so the check
		// below then matches.
		if (
				headerFields.isInitialDatagram
 						|| ( ! hasReceivedDatagram )
 						|| ( stats.lastVersion != headerFields.version ) )
		{
			// Assume any datagram with datagram sequence number zero is the first of a new session.
			//
			StatusCode statusCode = processInitialDatagram( headerFields ) ;

			if ( statusCode != StatusCode.STATUS_CODE_SUCCESS )
			{
				return statusCode ;
			}

			hasReceivedDatagram = true;
		}

		// Recorded only after the reset check, so the next datagram compares against this version.
		stats.lastVersion = headerFields.version;

		// A datagram is delivered only when it is exactly the next number the queue expects.
		boolean shouldProcessBody = ( datagramQueue.getHeadSequenceNumber() == headerFields.sequenceNumber );
		boolean hasInsertedHole = false;
		boolean hasRemovedHole = false;
		int checkSequenceNumber = headerFields.sequenceNumber;

		if ( ! shouldProcessBody )
		{
			if ( processOutOfSequenceDatagram( messageValidator, headerFields, currentTickCount ) ) {
				hasInsertedHole = true;
			}

			// Checked again because the gap-ignoring, version 0 and resync paths move the head to
			// this datagram so that it is delivered now. An inserted or cached copy does not move
			// the head.
			shouldProcessBody = ( datagramQueue.getHeadSequenceNumber() == headerFields.sequenceNumber );
		}

		if ( shouldProcessBody )
		{
			boolean hasBody = ! messageValidator.isEndOfMessage();

			if ( hasBody )
			{
				try
				{
					processBody( messageValidator, headerFields );
				}
				catch ( MiddlewareException e )
				{
					return e.getStatusCode() ;
				}
			}

			// With no outstanding holes, expecting the successor is all that is needed.
			if ( datagramQueue.isEmpty() )
			{
				datagramQueue.setHeadSequenceNumber( headerFields.nextSequenceNumber );
			}
			else
			{
				// Otherwise this datagram fills the head hole. The fill is timed against that
				// entry before popFront discards it.
				RxDatagramQueue.DatagramInfoType datagramInfo = datagramQueue.getDatagram( headerFields.sequenceNumber );
				countHoleFill( datagramInfo, headerFields, currentTickCount, hasBody  );
				datagramQueue.popFront() ;
				hasRemovedHole = true;
				// After a fill, the scan starts at the successor, so cached datagrams that now
				// follow in order are delivered at once.
				checkSequenceNumber = headerFields.nextSequenceNumber;

				// This assertion records the queue's expected state: after popFront, the head is
				// the successor.
				assert( datagramQueue.getHeadSequenceNumber() == headerFields.nextSequenceNumber );
			}
		}

		// A zero initial timeout means a new hole is re-requested at once instead of waiting for
		// the next timer tick. The scan runs last because it overwrites the shared headerFields.
		if (
				( hasRemovedHole )
				|| ( hasInsertedHole && ( 0 == settings.initialRerequestTimeout ) )
				)
		{
			checkDatagramQueue( currentTickCount, checkSequenceNumber );
		}

		return StatusCode.STATUS_CODE_SUCCESS;
	}

	/**
	 * The version field in the first byte chooses the parser, and any version other than 0 or 1 is
	 * rejected. The validator is left just past the header, so the body is read from there.
	 */
	private void processHeader( MessageValidator messageValidator , HeaderFields headerFields )
			throws MiddlewareException
	{
		byte headerByte = messageValidator.validateByteCopy();
		headerFields.version = (byte ) SbdProtocolDefinitions.SbdV0.Start.version.getShifted( headerByte );

		switch ( headerFields.version )
		{
			case 0 :
				processV0Header( headerByte , messageValidator , headerFields ) ;
				break ;

			case 1 :
				processV1Header( headerByte , messageValidator , headerFields ) ;
				break ;

			default:
				throw new MiddlewareException( StatusCode.STATUS_CODE_INVALID_VERSION );
		}
	}

	/**
	 * Version 1 has a 3-byte little-endian sequence number and carries its session, retransmission
	 * and padding flags in the first byte.
	 */
	private void processV1Header( byte headerByte , MessageValidator messageValidator , HeaderFields headerFields )
			throws MiddlewareException
	{
		headerFields.sequenceNumber = (int ) messageValidator.validateUnsignedBinaryIntegral( 3, MessageHandler.Endian.ENDIAN_LITTLE );
		headerFields.nextSequenceNumber = SbdProtocolDefinitions.SbdV1.getNextSequenceNumber( headerFields.sequenceNumber );
		// The bit marks the absence of critical data, so a cleared bit means critical data is
		// present.
		headerFields.hasCriticalData = ( 0 == SbdProtocolDefinitions.SbdV1.Start.noCriticalData.getUnshifted( headerByte ) );
		headerFields.isInitialDatagram = ( 0 != SbdProtocolDefinitions.SbdV1.Start.initialDatagram.getUnshifted( headerByte ) );
		headerFields.isMpuPaddedFormat = ( 0 != SbdProtocolDefinitions.SbdV1.Start.mpuPaddedFormat.getUnshifted( headerByte ) );
		headerFields.isRetransmission = ( 0 != SbdProtocolDefinitions.SbdV1.Start.retransmission.getUnshifted( headerByte ) );

		// The padded form carries 4 extra header bytes, which are skipped unread.
		if ( headerFields.isMpuPaddedFormat ) {
			messageValidator.validateBytes( 4 );
		}
	}

	/**
	 * Version 0 has a 2-byte sequence number. It has no retransmission flag, so every version 0
	 * datagram counts as original.
	 */
	private void processV0Header(
			byte headerByte ,
			MessageValidator messageValidator ,
			HeaderFields headerFields
	)
			throws
			MiddlewareException
	{
		headerFields.sequenceNumber =
				messageValidator.validateUnsignedBinaryIntegralShort(
						MessageHandler.Endian.ENDIAN_LITTLE );
		headerFields.nextSequenceNumber =
				SbdProtocolDefinitions.
						SbdV0.
						getNextSequenceNumber(
								headerFields.sequenceNumber ) ;
		headerFields.hasCriticalData =
				( 0 == SbdProtocolDefinitions.
						SbdV0.
						Start.
						noCriticalData.
						getUnshifted( headerByte ) );
		// Version 0 has no initial flag, so sequence number zero starts a new session.
		headerFields.isInitialDatagram = ( 0 == headerFields.sequenceNumber );
		headerFields.isMpuPaddedFormat =
				( 0 != SbdProtocolDefinitions.
						SbdV0.
						Start.
						mpuPaddedFormat.
						getUnshifted( headerByte ) );

		// The padded version 0 form has 5 extra header bytes, which are skipped unread.
		if ( headerFields.isMpuPaddedFormat )
		{
			messageValidator.validateBytes( 5 );
		}

		headerFields.isRetransmission = false;
	}

	/**
	 * A retransmission cannot start a session, because the successor it implies may already be out
	 * of date. Any other initial datagram discards all holes and cached data and rebases the queue
	 * on its own number.
	 */
	private StatusCode processInitialDatagram(
			HeaderFields
					headerFields)
	{
		if ( headerFields.isRetransmission )
		{
			// Ignore as we do not know what the next sequence will be.
			//
			return StatusCode.STATUS_CODE_IGNORED ;
		}

		datagramQueue.clear(
				headerFields.sequenceNumber
		) ;

		return StatusCode.STATUS_CODE_SUCCESS;
	}

	/**
	 * Returns true only when a version 1 hole was inserted. Datagrams within the queue's range are
	 * cached, retransmissions outside it are dropped, and when gaps are ignored the head jumps
	 * forward with no counting.
	 */
	private boolean processOutOfSequenceDatagram(
			MessageValidator messageValidator,
			HeaderFields headerFields,
			long currentTickCount)
	{
		// A number already covered by a hole or a cached entry is stored in place. It does not
		// move the head.
		if ( datagramQueue.isInRange( headerFields.sequenceNumber ) )
		{
			cacheDatagram( messageValidator, headerFields, currentTickCount );
			return false;
		}

		if ( headerFields.isRetransmission ) {
			stats.numberOfIgnoredRetransmissions++;
			return false;
		}

		// Moves the head onto this datagram, so the caller's second head check delivers it with no
		// loss recorded.
		if ( settings.shouldIgnoreGaps ) {
			datagramQueue.setHeadSequenceNumber( headerFields.sequenceNumber );
			return false;
		}

		boolean hasInsertedHole = false;
		int sequenceNumberGap;

		// Version 0 always jumps the head and counts the skipped numbers as missed. It never
		// queues, because it has no retransmission.
		switch ( headerFields.version ) {
			case 0:
				sequenceNumberGap = SbdV0.getSequenceNumberGap( datagramQueue.getHeadSequenceNumber(), headerFields.sequenceNumber );
				log.fine("Expected sequence number "+ datagramQueue.getHeadSequenceNumber() +", but received "+ headerFields.sequenceNumber +", gap "+ sequenceNumberGap);
				datagramQueue.setHeadSequenceNumber( headerFields.sequenceNumber );
				stats.missedDatagrams += sequenceNumberGap;
				stats.discontinuities++;

				if ( sequenceNumberGap > stats.largestGap )
				{
					stats.largestGap = sequenceNumberGap;
				}
				break;

			case 1:
				sequenceNumberGap = SbdV1.getSequenceNumberGap( datagramQueue.getHeadSequenceNumber(), headerFields.sequenceNumber );

				// Without a queue, version 1 behaves like version 0. It resyncs and records the
				// gap.
				if ( ! isRetransmissionEnabled || settings.maxDatagramQueueSize <= 0 ) {
					datagramQueue.setHeadSequenceNumber( headerFields.sequenceNumber );
					stats.missedDatagrams += sequenceNumberGap;
					stats.discontinuities++;

					if ( sequenceNumberGap > stats.largestGap ) {
						stats.largestGap = sequenceNumberGap;
					}
				} else {
					hasInsertedHole = insertHole( messageValidator, headerFields, sequenceNumberGap, currentTickCount );
				}
				break;

			default:
				assert( false );
				sequenceNumberGap = 0;
				break;
		}

		return hasInsertedHole;
	}

	/**
	 * Three outcomes, by gap size. A gap below the queue size queues the datagram with holes for
	 * the missing numbers. A gap at or above the recent limit is dropped. A gap between the two
	 * flushes the queue and resyncs to this datagram.
	 */
	private boolean insertHole( MessageValidator messageValidator, HeaderFields headerFields, int sequenceNumberGap, long currentTickCount )
	{
		assert( ! headerFields.isRetransmission );

		boolean hasInsertedHole = false;

		if ( sequenceNumberGap < settings.maxDatagramQueueSize )
		{
			int originalSize = datagramQueue.getSize();

			if ( datagramQueue.insertCopy( currentTickCount, headerFields.sequenceNumber, messageValidator.getMessage(), messageValidator.getLength() ) ) {
				hasInsertedHole = true;
				// The queue's growth, not the computed gap, is recorded as the gap size, so
				// entries the queue already held are not counted twice.
				int actualGap = datagramQueue.getSize() - originalSize;

				if ( actualGap > stats.largestGap )
				{
					stats.largestGap = actualGap;
				}

				if ( actualGap > 1 )
				{
					stats.discontinuities++;
				}
			}
		}
		else if ( sequenceNumberGap >= recentSequenceNumberDifferenceLimit)
		{
			// This gap is large enough to be read as the datagram lying just behind the head, so
			// it is counted and dropped rather than forcing a resync.
			log.fine(String.format("Received sequence number %d, expected %d; ignoring as less old than maximum queue size %d", headerFields.sequenceNumber, datagramQueue.getHeadSequenceNumber(), settings.maxDatagramQueueSize));
			stats.numberOfIgnoredRecentDatagrams++;
		}
		else
		{
			log.info(String.format("Received sequence number %d, expected %d; difference %d too large for maximum queue size %d. Processing any cached datagrams, clearing cache and syncing to %d", headerFields.sequenceNumber, datagramQueue.getHeadSequenceNumber(), sequenceNumberGap, settings.maxDatagramQueueSize, headerFields.sequenceNumber));
			// Cached datagrams are delivered before the resync, so data already received is not
			// lost. Afterwards the head sits past the old queue's end.
			clearDatagramQueue();
			stats.numberOfResyncs++;
			// The gap is measured from the head clearHoleList left behind. With head 100 and 3
			// queued entries, the count starts at 103.
			stats.missedDatagrams += SbdV1.getSequenceNumberGap( datagramQueue.getHeadSequenceNumber(), headerFields.sequenceNumber );
			stats.discontinuities++;
			datagramQueue.setHeadSequenceNumber( headerFields.sequenceNumber );
		}

		return hasInsertedHole;
	}

	/**
	 * Flushes the whole queue in order. Each empty slot counts as missed, and each cached datagram
	 * is replayed with its own header fields; then the queue is cleared past its end.
	 */
	private void clearDatagramQueue()
	{
		HeaderFields headerFields = null;

		// The walk does not pop entries, so clearHoleList resets the queue afterwards.
		for ( int sequenceNumber = datagramQueue.getHeadSequenceNumber(); datagramQueue.isInRange( sequenceNumber ); sequenceNumber = SbdV1.getNextSequenceNumber( sequenceNumber ) )
		{
			RxDatagramQueue.DatagramInfoType datagramInfo = datagramQueue.getDatagram( sequenceNumber );

			if ( null == datagramInfo.getData() ) {
				stats.missedDatagrams++;
			} else {
				if ( headerFields == null ) {
					headerFields = new HeaderFields();
				}

				countProcessingStatus( processCachedDatagram( datagramInfo.getData(), datagramInfo.getLength(), headerFields ) );
			}
		}

		// This must follow the walk, or the loop would find no entries to replay.
		clearHoleList();
	}

	/**
	 * Re-parses a stored datagram from its first byte and delivers its messages. A failure is
	 * returned as a status, not thrown.
	 */
	private StatusCode processCachedDatagram( byte[] data, int length, HeaderFields headerFields )
	{
		try {
			// A validator of its own: the shared one still holds the datagram that caused the resync.
			MessageValidator messageValidator = new MessageValidator( data, length );
			processHeader( messageValidator, headerFields );
			processBody( messageValidator, headerFields );
		} catch ( MiddlewareException e ) {
			return e.getStatusCode();
		}

		return StatusCode.STATUS_CODE_SUCCESS;
	}

	/**
	 * Rebases an empty queue on the number just past its last entry. Head 100 with size 3 becomes
	 * head 103, and a queue that is already empty keeps its head.
	 */
	private void clearHoleList()
	{
		if ( datagramQueue.isEmpty() ) {
			return;
		}

		int expectedSequenceNumber = SbdV1.getIncrementedSequenceNumber( datagramQueue.getHeadSequenceNumber(), datagramQueue.getSize() );
		datagramQueue.clear( expectedSequenceNumber );
	}

	/**
	 * Fills an empty in-range slot with a copy of this datagram. A slot that already holds data
	 * means this one is a duplicate, which is counted and dropped.
	 */
	private void cacheDatagram( MessageValidator messageValidator, HeaderFields headerFields, long currentTickCount )
	{
		RxDatagramQueue.DatagramInfoType datagramInfo = datagramQueue.getDatagram( headerFields.sequenceNumber );

		if ( null == datagramInfo.getData() )
		{
			if ( datagramInfo.copy( messageValidator.getMessage(), messageValidator.getLength() ) )
			{
				// The validator sits just past the header, so reaching its end here means the
				// datagram has no messages.
				countHoleFill( datagramInfo, headerFields, currentTickCount, !messageValidator.isEndOfMessage() );
			}
		}
		else {
			// Counts a datagram whose slot was already filled.
			stats.numberOfIgnoredCachedDatagrams++;
		}
	}


	/**
	 * The body is a run of messages, each with a 2-byte little-endian length. A zero length is a
	 * heartbeat, and a malformed length throws from the validator.
	 */
	private void processBody( MessageValidator messageValidator , HeaderFields headerFields )
			throws MiddlewareException
	{
		// Set from the header before any message is delivered.
		hasCriticalData = headerFields.hasCriticalData ;
		boolean hasReceivedNonHeartbeat = false;

		while ( ! messageValidator.isEndOfMessage() )
		{
			int thisLength = messageValidator.validateUnsignedBinaryIntegralShort( MessageHandler.Endian.ENDIAN_LITTLE );
			int thisOffset = messageValidator.getOffset();

			// Padding rounds length plus prefix up to 8 bytes. Length 5 gives (2+5+7) & 0xfff8 =
			// 8, so 6 bytes are consumed; length 7 gives 16, so 14.
			if ( 0 != thisLength )
			{
				// Padded messages occupy a multiple of 8 bytes including the 2-byte length prefix
				int paddedLength = ! headerFields.isMpuPaddedFormat ? thisLength : ( ( 2 + thisLength + 7 ) & 0xfff8 ) - 2 ;

				// The backing array is passed along with the offset and the unpadded length.
				// Padding bytes are consumed but never delivered.
				byte[] bytes = messageValidator.getMessage() ;
				messageValidator.validateBytes( paddedLength ) ;

				hasReceivedNonHeartbeat = true;

				onReceive( bytes , thisOffset , thisLength );
			}
			else {
				// Heartbeats update only their own timestamp.
				stats.lastRxHeartbeatDateTime = System.currentTimeMillis();

				onHeartbeat() ;
			}
		}

		// Receive times move only for real messages, so a datagram of heartbeats alone leaves
		// lastRxDateTime unchanged.
		if ( hasReceivedNonHeartbeat )
		{
			stats.lastRxDateTime = System.currentTimeMillis();

			if ( headerFields.hasCriticalData )
			{
				stats.lastRxCriticalDateTime = stats.lastRxDateTime;
			}
		}
	}

	/**
	 * Classifies a filled slot and records how long it waited. A datagram with no messages counts
	 * as out of range and as missed. An unsolicited retransmission or a regular fill also counts
	 * toward its own totals.
	 */
	private void countHoleFill( RxDatagramQueue.DatagramInfoType datagramInfo, HeaderFields headerFields, long currentTickCount, boolean hasBody )
	{
		if ( headerFields.isRetransmission )
		{
			// A nonzero count means the slot was re-requested at least once, so this
			// retransmission answered a request.
			if ( 0 != datagramInfo.getCount() ) {
				if ( hasBody ) {
					stats.numberOfRetransmissionHoleFills++;
				} else {
					stats.numberOfOutOfRangeRetransmissionHoleFills++;
					stats.missedDatagrams++;
				}

				// Time is measured from when the request could first go out. A slot created at
				// 1000 and filled at 1100 with an initial timeout of 25 records 75; anything under
				// 25 records 0.
				long msSinceCreated = (currentTickCount - datagramInfo.getTickCount() );

				if ( msSinceCreated >= settings.initialRerequestTimeout ) {
					msSinceCreated -= settings.initialRerequestTimeout;
				} else {
					msSinceCreated = 0;
				}

				if (
						( null == stats.highestRetransmissionHoleFillTime )
						|| ( msSinceCreated > stats.highestRetransmissionHoleFillTime )
						)
				{
					stats.highestRetransmissionHoleFillTime = (int)msSinceCreated;
				}

				if (
						( null == stats.lowestRetransmissionHoleFillTime )
						|| ( msSinceCreated < stats.lowestRetransmissionHoleFillTime )
						)
				{
					stats.lowestRetransmissionHoleFillTime = (int)msSinceCreated;
				}

				stats.totalRetransmissionHoleFillTime += msSinceCreated;
			}
			else if ( hasBody ) {
				stats.numberOfUnsolicitedRetransmissionHoleFills++;
			} else {
				stats.numberOfOutOfRangeUnsolicitedRetransmissionHoleFills++;
				stats.missedDatagrams++;
			}
		}
		else
		{
			// A fill by an original datagram arriving late measures the full time since the hole
			// was created.
			stats.numberOfRegularHoleFills++;
			long msSinceCreated = (currentTickCount - datagramInfo.getTickCount() );

			if ( null == stats.highestRegularHoleFillTime || msSinceCreated > stats.highestRegularHoleFillTime )
			{
				stats.highestRegularHoleFillTime = (int)msSinceCreated;
			}

			if ( null == stats.lowestRegularHoleFillTime || msSinceCreated < stats.lowestRegularHoleFillTime )
			{
				stats.lowestRegularHoleFillTime = (int)msSinceCreated;
			}

			stats.totalRegularHoleFillTime += msSinceCreated;
		}
	}

	/**
	 * Reused on each scan, and cleared at the start of each one.
	 */
	private List<SequenceNumberRange> sequenceNumberRangeList = new ArrayList<>();

	/**
	 * Walks forward from startSequenceNumber while numbers stay in range. At the head it delivers
	 * cached datagrams and drops expired holes; elsewhere it gathers due holes into ranges and
	 * sends them as one retransmit request.
	 */
	private void checkDatagramQueue(long currentTickCount, int startSequenceNumber)
	{
		sequenceNumberRangeList.clear();

		SequenceNumberRange sequenceNumberRange = new SequenceNumberRange();
		boolean hasStartSequenceNumber = false;

		boolean isDone = false;
		// The delay before a hole's next request grows with how often it has been requested.
		// Starting from the defaults 25, 250 and 2.0, counts 0, 1, 2 and 3 wait 25, 275, 775 and
		// 1775 ms after creation.
		long timeout = settings.initialRerequestTimeout;
		// The timeout is recomputed only when the count differs from the previous hole's, since
		// runs of holes often share a count.
		long lastCount = 0;

		for ( int sequenceNumber = startSequenceNumber;
		      ( ! isDone ) && datagramQueue.isInRange( sequenceNumber );
		      sequenceNumber = SbdV1.getNextSequenceNumber( sequenceNumber )
		      )
		{
			RxDatagramQueue.DatagramInfoType datagramInfo = datagramQueue.getDatagram( sequenceNumber ) ;

			if ( null != datagramInfo.getData() )
			{
				if ( sequenceNumber == datagramQueue.getHeadSequenceNumber() ) {
					// Each cached head is delivered and popped, so the next number becomes the
					// head within the same walk. That is how a filled hole releases the run behind
					// it. This call reuses the shared headerFields.
					countProcessingStatus( processCachedDatagram( datagramInfo.getData(), datagramInfo.getLength(), headerFields ) ) ;
					datagramQueue.popFront() ;
				} else if ( hasStartSequenceNumber ) {
					// A cached datagram splits ranges. Only a datagram closes a range; a hole that
					// is not yet due leaves it open, so a later due hole stretches the range
					// across it.
					sequenceNumberRangeList.add( new SequenceNumberRange( sequenceNumberRange ) );
					hasStartSequenceNumber = false;
				}
			}
			else
			{
				// Age is measured from when the slot was created, not from its last request.
				long msSinceCreated = (currentTickCount - datagramInfo.getTickCount());

				// An expired hole is given up only at the head, where popping it lets the next
				// entry become the head.
				if ( msSinceCreated >= settings.holeFillTimeout )
				{
					if ( sequenceNumber == datagramQueue.getHeadSequenceNumber() )
					{
						datagramQueue.popFront();
						stats.missedDatagrams++;
						stats.numberOfTimedOutHoles++;
					}
					else
					{
						assert ( false );
					}
				}
				else
				{
					int thisCount = datagramInfo.getCount();

					if (lastCount != thisCount)
					{
						timeout = settings.initialRerequestTimeout;

						switch ( thisCount )
						{
							case 0:
								break;

							case 1:
								timeout += settings.nextRerequestTimeout;
								break;

							default:
								// This branch handles counts of 2 or more. The initial timeout is
								// added to next × factor^count, less next once. With count 2: 25 +
								// 250×4 − 250 = 775.
								double factor = Math.pow( settings.backoffFactor, thisCount );
								double timeoutDouble = settings.nextRerequestTimeout * factor;
								timeout += (long) timeoutDouble;
								timeout -= settings.nextRerequestTimeout;
								break;
						}

						lastCount = thisCount;
					}

					// A due hole extends the current range. Its count goes up, which lengthens the
					// wait before it is asked for again.
					if ( msSinceCreated >= timeout )
					{
						if ( ! hasStartSequenceNumber )
						{
							sequenceNumberRange.first = sequenceNumber;
							hasStartSequenceNumber = true;
						}

						sequenceNumberRange.second = sequenceNumber;
						datagramInfo.incrementCount();

						stats.numberOfRetransmitDatagramRequests++;
					}
					else if ( 0 == thisCount )
					{
						// The walk stops at the first never-requested hole that is not yet due,
						// leaving holes beyond it for a later tick.
						isDone = true;
					}
				}
			}
		}

		// A range still open at the end of the walk is flushed here.
		if ( hasStartSequenceNumber )
		{
			sequenceNumberRangeList.add( new SequenceNumberRange( sequenceNumberRange ) );
		}

		// All due ranges go out in one request. Only a failure to serialize is counted as a failed
		// request.
		if ( ! sequenceNumberRangeList.isEmpty() )
		{
			StatusCode statusCode = postRetransmitRequest( sequenceNumberRangeList );

			if ( StatusCode.STATUS_CODE_SUCCESS != statusCode )
			{
				stats.numberOfFailedRetransmitRequests++;
			}
		}
	}

	private MessageBuilder retransmitMessageBuilder = new MessageBuilder();

	/**
	 * The request is addressed to the sender of the last datagram received. It is handed to the
	 * router service with this component's address, and the builder is reset and reused each time.
	 */
	private StatusCode postRetransmitRequest( List<SequenceNumberRange> sequenceNumberRangeList )
	{
		retransmitMessageBuilder.reset();

		try
		{
			SbdRetransmitRequest.serialize( retransmitMessageBuilder, sequenceNumberRangeList );
		}
		catch ( MiddlewareException e )
		{
			return e.getStatusCode() ;
		}

		HeapMessage heapMessage = new IoHeapMessage( retransmitMessageBuilder.getMessage(), retransmitMessageBuilder.getLength(), lastIpAddress, lastIpPort ) ;
		heapMessage.setMessageType( MiddlewareMessageTypes.UDP_MESSAGE_DATA ) ;
		heapMessage.setDestinationAddress( clientAddress.getEndPointId(), clientAddress.getPortId() ) ;
		application.getRouterService().getEndPoint().postMessage( heapMessage ) ;

		return StatusCode.STATUS_CODE_SUCCESS;
	}

	/**
	 * Hands one message's bytes, at their offset in the datagram buffer, to the input.
	 */
	private void onReceive( byte[] bytes, int bytesOffset, int thisLength )
	{
		input.onMessage( bytes, bytesOffset, thisLength );
	}

	/**
	 * Heartbeats carry nothing to deliver; their time is stamped in processBody.
	 */
	private void onHeartbeat()
	{
	}

	/**
	 * Requests and responses addressed to this component are acknowledged with success and need no
	 * handling.
	 */
	@Override
	public StatusCode onRequest(HeapMessage message)
	{
		return StatusCode.STATUS_CODE_SUCCESS;
	}

	@Override
	public StatusCode onResponse(HeapMessage message)
	{
		return StatusCode.STATUS_CODE_SUCCESS;
	}

	private InetAddress lastIpAddress;	// IP address of the last datagram received
	private int lastIpPort;	// IP port of the last datagram received
	/**
	 * Created only when a datagram queue is configured, and stopped by terminate.
	 */
	private ScheduledExecutorService timer;

	/**
	 * Returns the live Stats object, not a copy. Its values keep changing while datagrams arrive.
	 */
	public Stats getStats()
	{
		return stats;
	}

	/**
	 * Safe to call when no timer was created. It only stops the scheduling of further hole-timer
	 * ticks.
	 */
	public void terminate()
	{
		if ( timer != null )
		{
			timer.shutdown();
		}

	}
}
