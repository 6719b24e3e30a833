/*
 * Routes messages between local client end points and one remote server, with many circuits
 * sharing a single protocol encoder and socket. A caller stores connection settings with
 * preInitialize and gets a cookie back. A ROUTER_REQUEST_INITIALIZE message carrying that cookie
 * then runs initialize, which builds a RouterCircuit. The first circuit creates the protocol, the
 * communication component and its reader thread; later circuits reuse them and send their open
 * request at once. Inbound bytes go through processRead, which decodes them and posts each message
 * to an end point. Outbound messages go through send, which readdresses them for the remote side
 * and encodes them. Per-circuit timers post heartbeat messages back to this service, and socket
 * loss or read failures post a break notice to each distinct client.
 */
package com.ralnotro.middleware.service;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.activbase.MiddlewareMessageTypes;
import com.ralnotro.middleware.application.Application;
import com.ralnotro.middleware.communication.ICommunicationComponent;
import com.ralnotro.middleware.communication.ICommunicationComponentCallback;
import com.ralnotro.middleware.communication.TunnelType;
import com.ralnotro.middleware.communication.ip.BlockingSocketClient;
import com.ralnotro.middleware.communication.ip.HttpT2ASocketClient;
import com.ralnotro.middleware.misc.ProxyHelper;
import com.ralnotro.middleware.protocols.AMSProtocol;
import com.ralnotro.middleware.protocols.IEncodingProtocol;
import com.ralnotro.middleware.protocols.IProtocolCallback;
import com.ralnotro.middleware.protocols.ProtocolParams;
import com.ralnotro.middleware.system.ActivSystem;
import com.ralnotro.middleware.system.Address;
import com.ralnotro.middleware.system.EndPoint;
import com.ralnotro.middleware.system.HeapMessage;
import com.ralnotro.middleware.system.RequestId;
import com.ralnotro.middleware.system.Url;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public class RouterService extends Service {
	private final Logger log = Logger.getLogger(RouterService.class.getPackage().getName());
	/**
	 * Both delays are in milliseconds: 5000 for tunnels other than HTTP_T2 and 60000 for HTTP_T2;
	 * startHeartbeatTimer lets a nonzero setting replace either one.
	 */
	private static final int HEARTBEAT_DELAY = 5000;
	private static final int HEARTBEAT_DELAY_HTTP_T2 = 60000;

	/**
	 * One connection for all circuits; its connected flag decides whether initialize opens a new
	 * socket or attaches the circuit to the open one.
	 */
	private RouterServerConnection serverConnection = new RouterServerConnection();
	private Application application;
	public RouterService(Application application) {
		super(application.getApplicationId());
		this.application = application;
	}

	/**
	 * Holds the arguments of preInitialize until the matching initialize call removes them.
	 */
	private static class ConnectionRequest {
		public ConnectionRequest(String urlString,
				OpenServiceRequest openServiceRequest,
				OpenServiceResponse openServiceResponse, Address clientAddress, int connectTimeout) {
			super();
			this.urlString = urlString;
			this.openServiceRequest = openServiceRequest;
			this.openServiceResponse = openServiceResponse;
			this.clientAddress = clientAddress;
			this.connectTimeout = connectTimeout;
		}
		String urlString;
		OpenServiceRequest openServiceRequest;
		OpenServiceResponse openServiceResponse;
		Address clientAddress;
		int connectTimeout;
	}
	/**
	 * Entries live from preInitialize until initialize removes them under the same cookie.
	 */
	private Map<Integer, ConnectionRequest> connectionRequests = new HashMap<Integer, ConnectionRequest>();
	/**
	 * Starts at zero, so the first cookie handed out is 1, the next 2, and so on.
	 */
	private AtomicInteger connectionRequestsIdGenerator = new AtomicInteger();

	/**
	 * The cookie returned here is what onMessage later reads, as a little-endian unsigned 32-bit
	 * value, from a ROUTER_REQUEST_INITIALIZE message before it calls initialize.
	 */
	public int preInitialize(String urlString, OpenServiceRequest openServiceRequest, OpenServiceResponse openServiceResponse, Address clientAddress, int connectTimeout) {
		int cookie = connectionRequestsIdGenerator.incrementAndGet();
		connectionRequests.put(cookie, new ConnectionRequest(urlString, openServiceRequest,  openServiceResponse, clientAddress, connectTimeout));
		return cookie;
	}

	/**
	 * Socket callback bound to the circuit that opened the connection; its open request and
	 * heartbeats are started only once the socket reports it is connected.
	 */
	class CommunicationComponent implements ICommunicationComponentCallback {
		private final RouterCircuit routerCircuit;
		private final OpenServiceRequest openServiceRequest;

		CommunicationComponent(OpenServiceRequest openServiceRequest, RouterCircuit routerCircuit) {
			this.routerCircuit = routerCircuit;
			this.openServiceRequest = openServiceRequest;
		}

		@Override
		public void onDataRead(byte[] data, int numRead) {
			// Both read variants drop the sender address, because all inbound traffic belongs to
			// the one shared connection.
			processRead(data, numRead);
		}

		@Override
		public void onDataRead(byte[] data, int numRead, InetAddress address, int port) {
			processRead(data, numRead);
		}

		@Override
		public void onConnected() {
			try {
				// Marked connected before the open request goes out; the one-second heartbeat
				// checker does nothing until this flag is true.
				serverConnection.connected = true;
				sendOpenService(openServiceRequest, routerCircuit);
				startHeartbeatTimer(routerCircuit);
			} catch (MiddlewareException e) {
				log.severe("Failed to send login with error " + e.getStatusCode().toString());
			}
		}

		@Override
		public void onDisconnected() {
			// Losing the socket breaks every circuit on it, not only the one this callback was
			// made for.
			terminateAndBreakAllConnections();
		}

	}

	/**
	 * Removes the stored request, so each cookie can be used by one initialize call only.
	 */
	private StatusCode initialize(int cookie) {

		ConnectionRequest connectionRequest = connectionRequests.remove(cookie);

		final String urlString = connectionRequest.urlString; 
		OpenServiceRequest openServiceRequest = connectionRequest.openServiceRequest;
		OpenServiceResponse openServiceResponse = connectionRequest.openServiceResponse; 
		RouterCircuit routerCircuit = new RouterCircuit(serverConnection, getEndPoint().getId(), openServiceRequest, openServiceResponse, connectionRequest.clientAddress);

		log.info("initializing service connection " + routerCircuit.circuitAddress.toString() + " to '" + urlString + "'.");

		// The login flag stays false until a successful SYN response; break handling uses it to
		// choose whom to tell.
		routerCircuit.setLoginReceived(false);

		// Parse the url
		routerCircuit.url = parseUrl(urlString, routerCircuit.protocolParams);

		// Handle the proxy information
		switch (openServiceRequest.proxyConnectionParameters.proxyAutoConfigure) {
		case PROXY_AUTO_CONFIGURE_DEFAULT: {
			ProxyConnectionParameters proxyConnectionParametersTemp = new ProxyConnectionParameters();
			if (ProxyHelper.getDefaultProxySettings(routerCircuit.url, proxyConnectionParametersTemp)) {
				openServiceRequest.proxyConnectionParameters.proxyHost = proxyConnectionParametersTemp.proxyHost;
				openServiceRequest.proxyConnectionParameters.proxyPort = proxyConnectionParametersTemp.proxyPort;
			}
			break;
		}
		default:
			break;
		}

		// The URL's query parameters, plus the proxy settings, are the parameter map that
		// initiateConnection receives. The port entry is added only when it is nonzero.
		Map<String, String> parameters = routerCircuit.url.getParameterMap();
		parameters.put(ProxyConnectionProperties.PROXY_HOST_PROPERTY_NAME,openServiceRequest.proxyConnectionParameters.proxyHost);
		if (openServiceRequest.proxyConnectionParameters.proxyPort != 0)
			parameters.put(ProxyConnectionProperties.PROXY_PORT_PROPERTY_NAME,Integer.toString(openServiceRequest.proxyConnectionParameters.proxyPort));
		parameters.put(ProxyConnectionProperties.PROXY_AUTHORIZATION_PROPERTY_NAME,openServiceRequest.proxyConnectionParameters.proxyAuthorization);
		parameters.put(ProxyConnectionProperties.PROXY_USER_PROPERTY_NAME,openServiceRequest.proxyConnectionParameters.proxyUser);
		parameters.put(ProxyConnectionProperties.PROXY_PASSWORD_PROPERTY_NAME,openServiceRequest.proxyConnectionParameters.proxyPassword);

		try {
			// Only the first circuit on a closed connection builds the protocol and socket; the
			// else branch reuses them.
			if (!serverConnection.connected) {
				// Lower-casing makes the scheme match case-insensitive.
				String protocol = routerCircuit.url.getProtocol().toLowerCase();
				if (!protocol.startsWith(AMSProtocol.PROTOCOL_NAME)) return StatusCode.STATUS_CODE_INVALID_PROTOCOL;
				// Whatever follows the protocol name in the scheme is the tunnel suffix. For
				// example, a scheme that is exactly the protocol name yields "" and a
				// BlockingSocketClient(false).
				String tunnel = protocol.substring(AMSProtocol.PROTOCOL_NAME.length());
				parameters.put(ProtocolProperties.PROTOCOL_PROPERY, AMSProtocol.PROTOCOL_NAME);

				// The callback reads the component field on each call, because the component is
				// assigned only after the protocol is built.
				serverConnection.protocol = new AMSProtocol(new IProtocolCallback() {
					@Override
					public void setTcpNoDelay(int flag) {
						try {
							ICommunicationComponent communicationComponent = serverConnection.communicationComponent;
							if(communicationComponent != null) {
								communicationComponent.setTcpNoDelay(flag);
							}
						} catch (IOException e) {
							log.severe("Failed to set nagle, " + e.getMessage());
						}
					}
				});
				if (application.getHeapMessageFactory() != null)
					((AMSProtocol)serverConnection.protocol).setHeapMessageFactory(application.getHeapMessageFactory());

				// Initialize the protocol
				serverConnection.protocol.initialize(routerCircuit.protocolParams);

				// Init communication component
				String className = System.getProperty("activ.middleware.communication.ipcomponent");
				if(className!=null) {
					try {
						Class cls = Class.forName(className);
						serverConnection.communicationComponent = (ICommunicationComponent) cls.newInstance();
					}
					catch (Exception ex) {
						ex.printStackTrace();
						return StatusCode.STATUS_CODE_FAILURE;
					}
				}
				else {
					try {
						serverConnection.communicationComponent = createCommunicationComponent(tunnel);
					} catch (MiddlewareException e) {
						return e.getStatusCode();
					}
				}

				// The connect callback sends the open request through send, which finds the
				// circuit by address, so the circuit has to be registered before the callback can
				// fire.
				serverConnection.addCircuit(routerCircuit); // add before initiate call

				serverConnection.communicationComponent.initiateConnection(routerCircuit.url.getLocation(), routerCircuit.url.getPort(),
						new CommunicationComponent(openServiceRequest, routerCircuit), parameters, connectionRequest.connectTimeout);

				// The reader thread runs the component's runnable and is started only after
				// initiateConnection has returned.
				if (serverConnection.communicationComponent != null) {
					serverConnection.communicationComponentThread = ActivSystem.getInstance().getThreadFactory().newThread(serverConnection.communicationComponent.getRunnable());
					serverConnection.communicationComponentThread.setName("Communication component thread.");
					serverConnection.communicationComponentThread.start();
				}			
			}
			else {
				try {

					serverConnection.addCircuit(routerCircuit);

					sendOpenService(openServiceRequest, routerCircuit);

					startHeartbeatTimer(routerCircuit);

				} catch (MiddlewareException e) {
					log.severe("failed to send login with error " + e.getStatusCode().toString());
				}
			}
		} catch (IOException e) {
			terminate();
			return StatusCode.STATUS_CODE_FAILURE;
		}

		return StatusCode.STATUS_CODE_SUCCESS;
	}

	/**
	 * Maps the tunnel suffix to a socket client: the two HTTP dual-tunnel names give
	 * HttpT2ASocketClient, and "" and "s" give BlockingSocketClient with false and true. Any other
	 * suffix throws STATUS_CODE_INVALID_PROTOCOL.
	 */
	private ICommunicationComponent createCommunicationComponent(final String tunnel) throws MiddlewareException {
		if (tunnel.equals(HttpTunnelingProperties.HTTP_TUNNEL_PROTOCOL_DUAL)) {
			return new HttpT2ASocketClient(false);
		} else if (tunnel.equals(HttpTunnelingProperties.HTTPS_TUNNEL_PROTOCOL_DUAL)) {
			return new HttpT2ASocketClient(true);
		} else if (tunnel.equals("")) {
			return new BlockingSocketClient(false);
		} else if (tunnel.equals("s")) {
			return new BlockingSocketClient(true);
		}
		throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PROTOCOL);
	}

	private void startHeartbeatTimer(final RouterCircuit routerCircuit) {
		// The timer is a daemon and is created before the null check below, so a circuit can hold
		// a timer that has no task.
		routerCircuit.heartbeatTimer = new Timer(true);
		final HeapMessage heartBeatHeapMessage = new HeapMessage();
		heartBeatHeapMessage.setMessageType(MiddlewareMessageTypes.TIMER_MESSAGE_ON_TIMER);
		heartBeatHeapMessage.setDestinationAddress(routerCircuit.getCircuitEndPointId(), routerCircuit.getCircuitPort());
		ICommunicationComponent communicationComponent = routerCircuit.serverConnection.communicationComponent;
		if (communicationComponent == null)
			return;

		TunnelType tunnelType = communicationComponent.getTunnelType();
		// Example: an HTTP_T2 tunnel with heartbeatIntervalHttpT2 = 0 keeps 60000; a NONE tunnel
		// with heartbeatInterval = 2000 uses 2000. Tunnel types other than NONE and HTTP_T2 keep
		// 5000 whatever the settings say.
		int heartbeatDelay = tunnelType == TunnelType.HTTP_T2 ? HEARTBEAT_DELAY_HTTP_T2 : HEARTBEAT_DELAY;
		if (application.getSettings() != null) {
			int heartbeatIntervalHttpT2 = application.getSettings().routerServiceSettings.heartbeatIntervalHttpT2;
			int heartbeatInterval = application.getSettings().routerServiceSettings.heartbeatInterval;

			switch (tunnelType) {
			case NONE:
				if (heartbeatInterval != 0)
					heartbeatDelay = heartbeatInterval;
				break;
			case HTTP_T2:
				if (heartbeatIntervalHttpT2 != 0)
					heartbeatDelay = heartbeatIntervalHttpT2;
				break;
			default:
				break;
			}
		}

		// Fires at once and then every heartbeatDelay ms. It only posts a timer message addressed
		// to the circuit, so onMessage builds and writes the heartbeat on the service's thread.
		routerCircuit.heartbeatTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				getEndPoint().postMessage(heartBeatHeapMessage);
			}
		}, 0, heartbeatDelay);

		// The connection keeps one heartbeat checker, so the one a previous circuit started is
		// cancelled first.
		if (serverConnection.oneSecondTimer != null)
			serverConnection.oneSecondTimer.cancel();
		serverConnection.oneSecondTimer = new Timer(true);
		// Starts after one second and then runs every second, handing heartbeat timing to the
		// protocol while the connection is up.
		serverConnection.oneSecondTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (serverConnection.connected) {
					serverConnection.protocol.processHeartbeats(RouterService.this);
				}
			}
		}, 1000, 1000);
	}


	/**
	 * Copies URL query options into protocolParams. Missing compression names become "".
	 * remoteNagle accepts "on" or "off" in any case, giving 1 or 0, and ignores other values.
	 * noRemoteNagleOverride takes effect by being present, whatever its value. A
	 * noHeartbeatBreakInterval that is not a number is ignored, as are rejected sets.
	 */
	private static Url parseUrl(String urlString, ProtocolParams protocolParams) {
		Url url = new Url();
		url.parse(urlString);

		protocolParams.incomingCompression = url.getParameterMap().get("rxCompression");
		if (protocolParams.incomingCompression == null) protocolParams.incomingCompression = "";

		protocolParams.outgoingCompression = url.getParameterMap().get("txCompression");
		if (protocolParams.outgoingCompression == null) protocolParams.outgoingCompression = "";

		if (url.getParameterMap().get("remoteNagle") != null) {
			if (url.getParameterMap().get("remoteNagle").toLowerCase().equals("on"))
				try {
					protocolParams.remoteNagleMode.set(1);
				} catch (MiddlewareException mwe) {};
			if (url.getParameterMap().get("remoteNagle").toLowerCase().equals("off"))
				try {
					protocolParams.remoteNagleMode.set(0);
				} catch (MiddlewareException mwe) {};	
		}

		if (url.getParameterMap().get("noRemoteNagleOverride") != null)
			protocolParams.canRemoteEndSetNagle = false;

		if (url.getParameterMap().get("noHeartbeatBreakInterval") != null) {
			try {
				long value = Long.parseLong(url.getParameterMap().get("noHeartbeatBreakInterval"));
				try {
					protocolParams.noHeartbeatBreakInterval.set(value);
				} catch (MiddlewareException mwe) {};
			}
			catch (NumberFormatException nfe) {};
		}
		return url;
	}

	private void sendOpenService(OpenServiceRequest openServiceRequest,
			RouterCircuit routerCircuit) throws MiddlewareException {

		HeapMessage message = buildOpenServiceMessage(openServiceRequest, routerCircuit);

		send(message);
	}

	/**
	 * Builds the open request body: a 16-bit payload length written low byte first, then the
	 * serialized OpenServiceRequest, then a RouterRequestSyn naming the URL path and the return
	 * end point.
	 */
	private HeapMessage buildOpenServiceMessage(
			OpenServiceRequest openServiceRequest, RouterCircuit routerCircuit) throws MiddlewareException {

		RequestId request = new RequestId();
		// Attribute bit 0 is what processRead tests to tell responses apart; the request's end
		// point address is where the SYN response is later posted.
		request.setAttributes((byte)1);
		request.setEndPointAddress(openServiceRequest.getReturnEndPointAddress());
		final char messageType = MiddlewareMessageTypes.ROUTER_REQUEST_INTERNAL_SYN;

		MessageBuilder payload = new MessageBuilder(); // prepare payload
		openServiceRequest.serialize(payload);

		// create message
		MessageBuilder msg = new MessageBuilder();

		char payloadLength = (char)payload.getLength();
		msg.appendUShort(payloadLength, MessageHandler.Endian.ENDIAN_LITTLE);

		if (payloadLength > 0) {
			msg.appendBytes(payload.getMessage(), 0, payloadLength);
		}

		// build router request syn
		RouterRequestSyn routerRequestSyn = new RouterRequestSyn();
		routerRequestSyn.path = routerCircuit.url.getPath();
		routerRequestSyn.endPointId = openServiceRequest.getReturnEndPointAddress();
		routerRequestSyn.portId = 0;
		routerRequestSyn.serialize(msg);

		// Source and destination are both the circuit's own address, so send finds the circuit;
		// since its remote addresses are still unset, send leaves these addresses as they are.
		HeapMessage message = new HeapMessage(msg.getMessage(), msg.getLength(), request, messageType);
		message.setSourceAddress(routerCircuit.getCircuitEndPointId(), routerCircuit.getCircuitPort());
		message.setDestinationAddress(routerCircuit.getCircuitEndPointId(), routerCircuit.getCircuitPort());

		return message;
	}

	@Override
	public synchronized void terminate() {
		log.info("terminating service connection...");
		serverConnection.terminate();
		log.info("service connection terminated.");
	}

	public synchronized void terminateConnection(Address address) {
		serverConnection.terminateConnection(address);
	}

	/**
	 * Clears connected first so the one-second checker stops. The circuit list is taken before
	 * terminate runs, so the loop works from the circuits as they were.
	 */
	public synchronized void terminateAndBreakAllConnections() {
		serverConnection.connected = false;

		List<RouterCircuit> allCircuits = serverConnection.getAllCircuits();

		terminate();
		Set<Address> endPoints = new HashSet<Address>();
		// Each distinct client end point and port pair gets one break message, however many
		// circuits it had.
		for(RouterCircuit cir: allCircuits) {
			log.warning("connection component " + cir.circuitAddress.toString() + " broken.");
			Address endPoint = new Address(cir.clientEndPoint.getId(), cir.clientAddress.getPortId());
			if (!endPoints.contains(endPoint)) {
				endPoints.add(endPoint);
				HeapMessage breakMessage = new HeapMessage();
				breakMessage.setMessageType(MiddlewareMessageTypes.ROUTER_MESSAGE_INTERNAL_SOCKET_BREAK);

				EndPoint destinationEndPoint;
				// Before login, the break goes to the request's return end point, and carries a
				// destination address only when that end point is the client's own; after login,
				// it goes straight to the client.
				if(!cir.isLoginReceived()) {
					destinationEndPoint = ActivSystem.getInstance().getEndPoint(cir.openServiceRequest.getReturnEndPointAddress());
					// A missing return end point skips this circuit; the ones after it still get
					// their break notice.
					if(destinationEndPoint == null) continue;
					if(destinationEndPoint.getId() == cir.clientEndPoint.getId()) {
						breakMessage.setDestinationAddress(cir.clientEndPoint.getId(), cir.clientAddress.getPortId());
					}
				}
				else {
					destinationEndPoint = cir.clientEndPoint;
					breakMessage.setDestinationAddress(cir.clientEndPoint.getId(), cir.clientAddress.getPortId());
				}
				destinationEndPoint.postMessage(breakMessage);
			}
		}

	}

	/**
	 * Feeds raw bytes to the protocol and drains the decoded messages into a reused list. With one
	 * circuit, that circuit is used directly; otherwise the circuit is looked up by the message's
	 * source address.
	 */
	private void processRead(byte[] data, int numRead) {
		try {
			IEncodingProtocol protocol = serverConnection.protocol;
			if (protocol == null)
				return;

			protocol.onRxBuffer(data, numRead);
			List<HeapMessage> messages = serverConnection.processedMessages;
			messages.clear();

			protocol.getProcessedMessages(messages);
			for(int msgI = 0; msgI < messages.size(); ++msgI) {

				HeapMessage processedMessage = messages.get(msgI);

				RouterCircuit circuit = serverConnection.circuitsNum == 1 ? serverConnection.firstCircuit : serverConnection.getCircuit(processedMessage.getSourceEndPointId(), processedMessage.getSourcePortId());

				messages.set(msgI, null); // remove message from list removal would copy array items, a no-no

				byte attributes = processedMessage.getRequestId().getAttributes();
				char messageType = processedMessage.getMessageType();
				// Bit 0 marks a response. The SYN test below comes before the test for all three
				// low bits, so for example attributes 7 on a SYN response is still handled as a
				// SYN.
				boolean isResponse = (attributes & 1) == 1;
				int endPointId = processedMessage.getRequestId().getEndPointAddress();

				// A FIN arriving as a response ends the shared connection for every
				// circuit, but only the current circuit's client is told; the rest of the batch is
				// discarded by the return.
				if (isResponse && messageType == MiddlewareMessageTypes.ROUTER_REQUEST_INTERNAL_FIN) {
					terminate();
					HeapMessage breakMessage = new HeapMessage();
					breakMessage.setMessageType(MiddlewareMessageTypes.ROUTER_MESSAGE_INTERNAL_SOCKET_BREAK);
					breakMessage.setDestinationAddress(circuit.clientEndPoint.getId(), circuit.clientAddress.getPortId());
					circuit.clientEndPoint.postMessage(breakMessage);
					return;
				}
				else {
					EndPoint manager=null;
					// A SYN response belongs to the circuit whose address the open request
					// carried, so the circuit is looked up again by destination, and the reply
					// goes to the end point named in the request id.
					if(isResponse && messageType == MiddlewareMessageTypes.ROUTER_REQUEST_INTERNAL_SYN) {
						circuit = serverConnection.getCircuit(processedMessage.getDestinationEndPointId(), processedMessage.getDestinationPortId());

						manager = ActivSystem.getInstance().getEndPoint(endPointId);

						if(processedMessage.getStatusCode() == StatusCode.STATUS_CODE_SUCCESS) {
							RouterResponseSyn routerResponseSyn = new RouterResponseSyn();
							try {
								// The body is read in the order the server writes it: the open
								// service response first, then the RouterResponseSyn. The remote
								// circuit address comes from the message source, and the
								// destination is the resolved address, which send then uses for
								// outbound traffic.
								MessageValidator validator = new MessageValidator(processedMessage.getMessage(), processedMessage.getLength());
								circuit.openServiceResponse.deserialize(validator);
								routerResponseSyn.deserialize(validator);
								circuit.setRemoteCircuitAddress(new Address(processedMessage.getSourceEndPointId(), processedMessage.getSourcePortId()));
								circuit.setDestinationAddress(routerResponseSyn.resolvedAddress);
								circuit.setLoginReceived(true);
							} catch (MiddlewareException e1) {
								// An unreadable response is no login; the client gets its status.
								processedMessage.setStatusCode(e1.getStatusCode());
							}
						}

						// The reply is readdressed from the circuit to the client before it is
						// posted.
						processedMessage.setSourceAddress(circuit.circuitAddress.getEndPointId(), circuit.circuitAddress.getPortId());
						processedMessage.setDestinationAddress(circuit.clientAddress.getEndPointId(), circuit.clientAddress.getPortId());
					}
					else if((attributes & 7) == 7) {
						manager = ActivSystem.getInstance().getEndPoint(endPointId);
						processedMessage.setDestinationAddress(endPointId, 0);
					}
					else if (circuit != null) {
						manager = circuit.clientEndPoint;
					}

					if(manager != null) {
						manager.postMessage(processedMessage);
					}
					else {

						log.severe("response cannot be forwarded to end point " + endPointId + "\n" + processedMessage);
						if (circuit != null && !circuit.isLoginReceived()) {
							terminate();
							HeapMessage breakMessage = new HeapMessage();
							breakMessage.setMessageType(MiddlewareMessageTypes.ROUTER_MESSAGE_INTERNAL_SOCKET_BREAK);
							breakMessage.setDestinationAddress(circuit.clientEndPoint.getId(), circuit.clientAddress.getPortId());
							circuit.clientEndPoint.postMessage(breakMessage);
						}
					}

				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			List<RouterCircuit> allCircuits = serverConnection.getAllCircuits();

			terminate();
			Set<Address> endPoints = new HashSet<Address>();
			for(RouterCircuit cir: allCircuits) {
				Address endPoint = new Address(cir.clientEndPoint.getId(), cir.clientAddress.getPortId());
				if (!endPoints.contains(endPoint)) {
					endPoints.add(endPoint);
					HeapMessage breakMessage = new HeapMessage();
					breakMessage.setMessageType(MiddlewareMessageTypes.ROUTER_MESSAGE_INTERNAL_SOCKET_BREAK);
					breakMessage.setDestinationAddress(cir.clientEndPoint.getId(), cir.clientAddress.getPortId());
					cir.clientEndPoint.postMessage(breakMessage);
				}
			}
		}
	}

	@Override
	public StatusCode onMessage(HeapMessage message) {
		switch (message.getMessageType()) {
		case MiddlewareMessageTypes.TIMER_MESSAGE_ON_TIMER: // heartbeat
		{
			// The timer message is addressed to the circuit, so once the circuit is gone the
			// lookup fails and no heartbeat is written.
			RouterCircuit circuit = serverConnection.getCircuit(message.getDestinationEndPointId(), message.getDestinationPortId());
			IEncodingProtocol protocol = serverConnection.protocol;
			ICommunicationComponent communicationComponent = serverConnection.communicationComponent;
			if(protocol != null && communicationComponent != null && circuit != null) {
				// The heartbeat is serialized into the circuit's own buffer and written directly,
				// bypassing constructTxBuffers and the shared write-buffer list.
				int len = protocol.buildHeartbeatMessage(circuit.txSerializedHeartbeatBuffer, 0);
				try {
					communicationComponent.send(circuit.txSerializedHeartbeatBuffer, 0, len);
				} catch (IOException e) {
					log.warning("Socket write error with exception: " + e.getMessage());
				}
			}
			break;
		}
		case MiddlewareMessageTypes.ROUTER_REQUEST_INITIALIZE:
		{
			MessageValidator validator = new MessageValidator(message.getMessage(), message.getLength());

			try {
				// Reads the cookie stored by preInitialize. The status reply goes to the end point
				// in the request id and is dropped when that end point is not found.
				int cookie = (int) validator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);

				StatusCode statusCode = initialize(cookie); 

				HeapMessage initializeResponse = new HeapMessage();
				initializeResponse.setStatusCode(statusCode);
				EndPoint endPoint = ActivSystem.getInstance().getEndPoint(message.getRequestId().getEndPointAddress());
				if(endPoint != null)
					endPoint.postMessage(initializeResponse);

			} catch (MiddlewareException e) {
				log.warning("Failed to deserialize ROUTER_REQUEST_INITIALIZE message: " + e.getMessage());
			}
			break;
		}
		// Ends only the circuit of the sender.
		case MiddlewareMessageTypes.ROUTER_REQUEST_TERMINATE:
			terminateConnection(new Address(message.getSourceEndPointId(), message.getSourcePortId()));
			break;
		// The disconnect reply goes to the managed end point, addressed to the sender that asked to
		// close.
		case MiddlewareMessageTypes.ROUTER_REQUEST_DISCONNECT: {
			terminateConnection(new Address(message.getSourceEndPointId(), message.getSourcePortId()));

			HeapMessage disconnectMessage = new HeapMessage();
			disconnectMessage.setMessageType(MiddlewareMessageTypes.ROUTER_MESSAGE_INTERNAL_SOCKET_DISCONNECT);

			EndPoint destinationEndPoint = application.getManagedEndPoint().getEndPoint();

			disconnectMessage.setDestinationAddress(message.getSourceEndPointId(), message.getSourcePortId());

			destinationEndPoint.postMessage(disconnectMessage);

			break;
		}
		// Other messages are forwarded and then returned to the heap message factory when there is
		// one; onResponse does the same, while onRequest does not dispose.
		default:
			send(message);
			if (application.getHeapMessageFactory() != null)
				application.getHeapMessageFactory().disposeHeapMessage(message);
		}
		return StatusCode.STATUS_CODE_SUCCESS;
	}

	@Override
	public StatusCode onRequest(HeapMessage message) {
		send(message);
		return StatusCode.STATUS_CODE_SUCCESS;
	}

	@Override
	public StatusCode onResponse(HeapMessage message)
	{
		send(message);
		if (application.getHeapMessageFactory() != null)
			application.getHeapMessageFactory().disposeHeapMessage(message);
		return StatusCode.STATUS_CODE_SUCCESS;
	}

	/**
	 * The circuit is found by destination address. Addresses are rewritten only once both remote
	 * addresses are known, which is after a successful SYN response. Without a protocol or
	 * component the message is dropped, and write errors are only logged, so callers such as
	 * sendOpenService carry on.
	 */
	private void send(HeapMessage message) {
		RouterCircuit circuit = serverConnection.getCircuit(message.getDestinationEndPointId(), message.getDestinationPortId());

		IEncodingProtocol protocol = serverConnection.protocol;
		ICommunicationComponent communicationComponent = serverConnection.communicationComponent;
		if(protocol != null && communicationComponent != null) {

			if(circuit != null) {
				Address remoteCircuitAddress = circuit.remoteCircuitAddress;
				Address destinationAddress = circuit.destinationAddress;
				if(remoteCircuitAddress != null && destinationAddress != null) {
					message.setSourceAddress(remoteCircuitAddress.getEndPointId(), remoteCircuitAddress.getPortId());
					message.setDestinationAddress(destinationAddress.getEndPointId(), destinationAddress.getPortId());
				}
			}
			// The shared write-buffer list is reused for every send, so the service thread and the
			// communication thread (the open request in onConnected) take turns with it.
			synchronized (serverConnection.constructedWriteBuffers) {
				// Cleared first, because the list still holds the buffers of the previous send.
				serverConnection.constructedWriteBuffers.clear();

				protocol.constructTxBuffers(message, serverConnection.constructedWriteBuffers);
				try {
					communicationComponent.send(serverConnection.constructedWriteBuffers);
				} catch (IOException e) {
					log.warning("Socket write error with exception: " + e.getMessage());
				}
			}
		}
	}
}
