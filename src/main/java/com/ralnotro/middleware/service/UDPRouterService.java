/*
 * Relays UDP traffic between client ports on the application's end point and UdpComponent sockets,
 * keeping one slot per client in an array indexed by port id. Separate request messages create a
 * slot's socket, join its multicast group and start its reader thread, and each is answered with a
 * status-only message sent to the requester's end point. Incoming datagrams are posted as heap
 * messages to the owning port, and outgoing IoHeapMessages go out through that port's socket. A
 * disconnect empties the slot and notifies the port. A slot must be created first, because joining
 * or reading on an empty slot does nothing and still reports success.
 */
package com.ralnotro.middleware.service;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.activbase.MiddlewareMessageTypes;
import com.ralnotro.middleware.application.Application;
import com.ralnotro.middleware.communication.ICommunicationComponentCallback;
import com.ralnotro.middleware.communication.IUdpComponent;
import com.ralnotro.middleware.communication.udp.RouterRequestUdpInitialize;
import com.ralnotro.middleware.communication.udp.UdpComponent;
import com.ralnotro.middleware.system.ActivSystem;
import com.ralnotro.middleware.system.EndPoint;
import com.ralnotro.middleware.system.HeapMessage;
import com.ralnotro.middleware.system.IoHeapMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.Logger;

public class UDPRouterService extends Service
{
    private static final Logger log = Logger.getLogger(UDPRouterService.class.getPackage().getName());
	/*
	 * Forwards UDP socket events to the client port as heap messages
	 */
	class CommunicationComponentCallback implements ICommunicationComponentCallback
	{
		int destinationPortId;		// the port id to communicate with
		CommunicationComponentCallback(int destinationPortId)
		{
			this.destinationPortId = destinationPortId;
		}
		
		@Override
		public void onConnected() 
		{

		}

		@Override
		public void onDataRead(byte[] message, int length) 
		{
			// Wraps the bytes and addresses them to this service's end point at the client's port,
			// so the client's component receives the datagram.
			HeapMessage heapMessage = new HeapMessage(message, length);
			heapMessage.setMessageType(MiddlewareMessageTypes.ROUTER_MESSAGE_DATA);
			heapMessage.setDestinationAddress(defaultEndPoint.getId(), destinationPortId);
			defaultEndPoint.postMessage(heapMessage);
		}

		@Override
		public void onDataRead(byte[] message, int length, InetAddress ipAddress, int ipPort) 
		{
			// This form keeps the sender's IP address and port inside an IoHeapMessage, so the
			// receiver can reply to that sender.
			HeapMessage heapMessage = new IoHeapMessage(message, length, ipAddress, ipPort);
			heapMessage.setMessageType(MiddlewareMessageTypes.ROUTER_MESSAGE_DATA);
			heapMessage.setDestinationAddress(defaultEndPoint.getId(), destinationPortId);
			defaultEndPoint.postMessage(heapMessage);
		}

		@Override
		public void onDisconnected() 
		{
			// The slot is cleared before the client is notified, so the notice arrives after the
			// socket is already closed.
			terminate(destinationPortId);
	        HeapMessage heapMessage = new HeapMessage();
	        heapMessage.setMessageType(MiddlewareMessageTypes.UDP_MESSAGE_SOCKET_CLOSED);
            heapMessage.setDestinationAddress(defaultEndPoint.getId(), destinationPortId);
            defaultEndPoint.postMessage(heapMessage);
		}
	}

	/**
	 * Holds one client's socket and the thread that reads from it.
	 */
	class ClientInfo
	{
		private IUdpComponent communicationComponent;
		private volatile Thread communicationComponentThread;
	}
	
	// Indexed by client port id
	private ClientInfo[] clientInfos = new ClientInfo[0];

	/**
	 * Every callback posts to this end point and addresses the client by port id on it.
	 */
	private EndPoint defaultEndPoint;
	public UDPRouterService(Application application)
	{
		super(application.getApplicationId());
		this.defaultEndPoint = application.getManagedEndPoint().getEndPoint();
	}

	@Override
	public StatusCode onMessage(HeapMessage message) 
	{
		switch(message.getMessageType())
		{
			// The requester's source port becomes the slot index. Parsing and socket failures are
			// logged and turned into the response status instead of escaping onMessage.
			case MiddlewareMessageTypes.ROUTER_REQUEST_USER_UDP_INIT:
				{
					RouterRequestUdpInitialize routerRequestUdpInitialize = new RouterRequestUdpInitialize();
					
					// Parse request
					StatusCode statusCode = StatusCode.STATUS_CODE_SUCCESS;
					try 
					{
						routerRequestUdpInitialize.deserialize(message);
						connect(message.getSourcePortId(), routerRequestUdpInitialize.address, routerRequestUdpInitialize.port,
								routerRequestUdpInitialize.rxBufferSize, routerRequestUdpInitialize.txBufferSize,
								routerRequestUdpInitialize.ttl, routerRequestUdpInitialize.multicastGroup,
								routerRequestUdpInitialize.groupPort, routerRequestUdpInitialize.isReceiver);
					} 
					catch (MiddlewareException e) 
					{
						log.severe("Failed to initialize multicast socket with error: " + e.getMessage());
						statusCode = e.getStatusCode();
					}
					
					// Send response
					HeapMessage responseMessage = new HeapMessage();
					responseMessage.setStatusCode(statusCode);
					ActivSystem.getInstance().getEndPoint(message.getRequestId().getEndPointAddress()).postMessage(responseMessage);
					break;
				}
			// Joins the group for the requester's own slot; an empty slot is skipped and still
			// answered with success.
			case MiddlewareMessageTypes.ROUTER_REQUEST_USER_UDP_MULTICAST_JOIN:
			{
				// Join to multicast group
				StatusCode statusCode = StatusCode.STATUS_CODE_SUCCESS;
				try {
					joinGroup(message.getSourcePortId());
				} 
				catch (MiddlewareException e) 
				{
					log.severe("Failed to join multicast group with error: " + e.getMessage());
					statusCode = e.getStatusCode();
				}
					
				// Send response
				HeapMessage responseMessage = new HeapMessage();
				responseMessage.setStatusCode(statusCode);
				ActivSystem.getInstance().getEndPoint(message.getRequestId().getEndPointAddress()).postMessage(responseMessage);
				break;
			}
			// Starts the reader thread for the requester's slot, after which incoming datagrams
			// begin arriving through the callback.
			case MiddlewareMessageTypes.ROUTER_MESSAGE_USER_UDP_READ:
				{
					// Start multicast read thread
					StatusCode statusCode = StatusCode.STATUS_CODE_SUCCESS;
					try 
					{
						startRead(message.getSourcePortId());
					} 
					catch (MiddlewareException e) 
					{
						log.severe("Failed to start multicast read with error: " + e.getMessage());
						statusCode = e.getStatusCode();
					}
					
					// Send response
					HeapMessage responseMessage = new HeapMessage();
					responseMessage.setStatusCode(statusCode);
					ActivSystem.getInstance().getEndPoint(message.getRequestId().getEndPointAddress()).postMessage(responseMessage);
					break;
				}
			// Outgoing path: the message is cast to IoHeapMessage, so it must carry a target IP
			// and port. Its destination port id must be below the array length.
			case MiddlewareMessageTypes.UDP_MESSAGE_DATA:
			{
		        // Convert heap message
				IoHeapMessage ioMessage = (IoHeapMessage)message;
		        
		        // Get destination address
				ClientInfo clientInfo = clientInfos[message.getDestinationPortId()];
		        // A send IOException is only printed: the datagram is dropped and onMessage still
		        // returns success.
		        if(clientInfo != null && clientInfo.communicationComponent != null)
		        {
		            try 
		            {
						clientInfo.communicationComponent.sendUdp(ioMessage.getMessage(), 0, ioMessage.getLength(), ioMessage.getIpAddress(), ioMessage.getIpPort());
					} 
		            catch (IOException e) 
		            {
						e.printStackTrace();
					}
		        }
		        break;
			}
			default:
				break;
		}

		return StatusCode.STATUS_CODE_SUCCESS;
	}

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

	/**
	 * Stops the slot's socket and sets the slot to null without shrinking the array, so indexes of
	 * other clients stay valid.
	 */
	public synchronized void terminate(int destinationPort) 
	{
		ClientInfo clientInfo = clientInfos[destinationPort];
		if(clientInfo != null && clientInfo.communicationComponent != null)
		{
			clientInfo.communicationComponent.terminate();
		}
		
		clientInfos[destinationPort] = null;
	}
	
	/**
	 * Visits every slot index; empty slots pass the null check inside terminate(int).
	 */
	public void terminate() 
	{
		for(int i = 0; i < clientInfos.length; i++)
		{
			terminate(i);
		}
	}
	
	/**
	 * Grows the array to destinationPort + 1 when needed by copying the old slots. Example: length
	 * 3 and port 5 give length 6, with slots 0 to 2 copied and 3 to 5 null. A socket the slot
	 * already holds is terminated first. An IOException is rethrown as FAILURE with its message.
	 * Synchronized with terminate(int), which a reader thread calls when its socket fails.
	 */
	public synchronized void connect(int destinationPort, String bindAddress, int port, int rxBufferSize, int txBufferSize, int ttl, String multicastGroup, int groupPort, boolean isReceiver) throws MiddlewareException
	{
    	if(clientInfos.length < destinationPort + 1)
    	{
    		ClientInfo[] newClientInfos = new ClientInfo[destinationPort + 1];
    		System.arraycopy(clientInfos, 0, newClientInfos, 0, clientInfos.length);
    		clientInfos = newClientInfos;
    	}
    	terminate(destinationPort);
    	
    	// The slot is installed before the socket connects, so the callback created below refers
    	// to a slot that already exists.
    	clientInfos[destinationPort] = new ClientInfo();
    	
    	try 
    	{
    		ClientInfo clientInfo = clientInfos[destinationPort];
			clientInfo.communicationComponent = new UdpComponent();
			clientInfo.communicationComponent.connect(bindAddress, port, rxBufferSize, txBufferSize, ttl, multicastGroup, groupPort, new CommunicationComponentCallback(destinationPort), null, isReceiver);
		} 
    	catch (IOException e) 
    	{
    		throw new MiddlewareException(StatusCode.STATUS_CODE_FAILURE, e.getMessage());
		}
	}
	
	/**
	 * Does nothing for an empty slot; an IOException from the join becomes FAILURE.
	 */
	public void joinGroup(int destinationPort) throws MiddlewareException
	{
		ClientInfo clientInfo = clientInfos[destinationPort];
		if(clientInfo != null && clientInfo.communicationComponent != null)
		{
			try 
			{
				clientInfo.communicationComponent.joinGroup();
			}
			catch (IOException e)
			{
				throw new MiddlewareException(StatusCode.STATUS_CODE_FAILURE, e.getMessage());
			}
		}
	}
	
	/**
	 * Runs the component's runnable on a thread from the system's factory; each call creates and
	 * starts a new thread.
	 */
	public void startRead(int destinationPort) throws MiddlewareException
	{
		ClientInfo clientInfo = clientInfos[destinationPort];
		if(clientInfo != null && clientInfo.communicationComponent != null)
		{
			clientInfo.communicationComponentThread = ActivSystem.getInstance().getThreadFactory().newThread(clientInfo.communicationComponent.getRunnable());
			clientInfo.communicationComponentThread.setName("UDP Communication component thread.");
			clientInfo.communicationComponentThread.start();
		}	
	}
	
	/**
	 * Unlike the message path, this passes no IP address or port, and IO errors are thrown as
	 * FAILURE instead of being printed.
	 */
	public void send(int destinationPort, byte[] txBuffer, int txLength) throws MiddlewareException
	{
		ClientInfo clientInfo = clientInfos[destinationPort];
		if(clientInfo != null && clientInfo.communicationComponent != null)
		{
			try 
			{
				clientInfo.communicationComponent.sendUdp(txBuffer, 0, txLength);
			} 
			catch (IOException e) 
			{
				throw new MiddlewareException(StatusCode.STATUS_CODE_FAILURE, e.getMessage());
			}
		}
	}
}
