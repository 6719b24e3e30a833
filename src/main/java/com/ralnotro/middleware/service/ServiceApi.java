/*
 * Finds service instances and talks to them through the application's router service. findServices
 * gets instances in one of two ways: it parses an XML file, given as a local path or an http
 * address, and collects each service element whose service id matches, or it hands the lookup to a
 * BonjourService. openService posts an initialize request that carries a cookie from the router's
 * preInitialize. When given a timeout, openService waits for the router's reply and then the
 * service's, and fills the response and the handle's circuit address. sendRequest addresses its
 * message to that circuit address, so it needs a synchronous openService to have succeeded first.
 */
package com.ralnotro.middleware.service;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.activbase.MiddlewareMessageTypes;
import com.ralnotro.middleware.application.Application;
import com.ralnotro.middleware.system.ActivSystem;
import com.ralnotro.middleware.system.Address;
import com.ralnotro.middleware.system.EndPoint;
import com.ralnotro.middleware.system.HeapMessage;
import com.ralnotro.middleware.system.IComponent;
import com.ralnotro.middleware.system.RequestId;
import com.ralnotro.middleware.system.SyncRequestId;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ServiceApi 
{
	/**
	 * Selectors for findServices; any other value leaves the list untouched and returns success.
	 */
	public static final int CONFIGURATION_TYPE_FILE = 0;
	public static final int CONFIGURATION_TYPE_BONJOUR = 1;
	
	private final static Logger log = Logger.getLogger(ServiceApi.class.getPackage().getName());
	
	//////////////////////////////////////////////////////////////////////////
	// findServices
	//////////////////////////////////////////////////////////////////////////
	static public StatusCode findServices(int configurationType, String serviceId, Map<String, Object> attributes, List<ServiceInstance> ret)
	{
		StatusCode statusCode = StatusCode.STATUS_CODE_SUCCESS;

		switch (configurationType)
		{
		case CONFIGURATION_TYPE_FILE:
			statusCode = processFileConfiguration(serviceId, attributes, ret);
			break;

		case CONFIGURATION_TYPE_BONJOUR:
			statusCode = (new BonjourService()).processBonjourConfiguration(serviceId, attributes, ret);
			break;
		}

		return statusCode;
	}
	
	/**
	 * Matches are appended to the caller's list, and the final size check counts entries that were
	 * already in it. NOT_FOUND is returned both for a missing file and for a parse that finds no
	 * matching service.
	 */
	private static StatusCode processFileConfiguration(final String serviceId, Map<String, Object> attributes, final List<ServiceInstance> serviceInstanceList)
	{
		// attributes must not be null; a missing file location falls back to a file in the
		// working directory.
		String fileName = (String)attributes.get(FileConfiguration.FILE_LOCATION);
		if (null == fileName)
			fileName = "ServiceLocation.xml";

		SAXParserFactory factory = SAXParserFactory.newInstance();
		try
		{
			// Keep external entities out of the parsed configuration.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e)
		{
			// The parser does not support these features; parse with its defaults.
		}
		try 
		{
			SAXParser saxParser = factory.newSAXParser();
			// Names starting with http are passed to the parser as a URI string; anything else is
			// opened as a local file.
			if (fileName.startsWith("http"))
			{
				  saxParser.parse(fileName, new DefaultHandler()
				  {
					    public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXException 
					    {
					    	// Only start tags are examined; each is checked against the requested
					    	// service id.
					    	processStartElement(serviceId, serviceInstanceList, qName, attrs);
					    }
				  });			
			} 
			else
			{
				File file = new File(fileName);
				saxParser.parse(file, new DefaultHandler()
				  {
					    public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXException 
					    {
					    	processStartElement(serviceId, serviceInstanceList, qName, attrs);
					    }
				  });			
			}
		}
		catch (FileNotFoundException e) 
		{
			log.severe("File not found " + e.getMessage());
			return StatusCode.STATUS_CODE_NOT_FOUND;
		} 
		catch (Exception e) 
		{
			// A parse error part-way through leaves any instances already added in the list.
			log.severe ("Failed to parse file "  + e.getMessage());
			return StatusCode.STATUS_CODE_FAILURE;
		}	

	    return (serviceInstanceList.size() == 0) ? StatusCode.STATUS_CODE_NOT_FOUND: StatusCode.STATUS_CODE_SUCCESS;
	}

	/**
	 * Only service elements whose service id attribute equals serviceId exactly are kept; url and
	 * id stay null when their attributes are absent. Example: with serviceId quotes, an element
	 * with service id quotes is added and one with service id news is skipped.
	 */
	private static void processStartElement(final String serviceId, final List<ServiceInstance> serviceInstanceList, String qName, Attributes attrs)
	{
		if (qName.equals(FileConfiguration.ELEMENT_SERVICE))
		{
			String servId = attrs.getValue(FileConfiguration.ATTRIBUTE_SERVICE_ID);
			String url = attrs.getValue(FileConfiguration.ATTRIBUTE_SERVICE_URL);
			String id = attrs.getValue(FileConfiguration.ATTRIBUTE_ID);
			if ((null != servId) && (servId.equals(serviceId)))
			{     
				ServiceInstance serviceInstance = new ServiceInstance(servId, url, id);
				serviceInstanceList.add(serviceInstance);
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// openService
	//////////////////////////////////////////////////////////////////////////
	static public StatusCode openService(Application application, IComponent service, ServiceHandle serviceHandle, int timeoutPeriod, OpenServiceRequest openServiceRequest, OpenServiceResponse openServiceResponse)
	{
		// The request is tagged with the handle's service id and sent from the application's
		// managed end point.
		openServiceRequest.serviceId = serviceHandle.serviceId;

		SyncRequestId reqId = null;

		openServiceRequest.setSourceEndPointAddress(application.getManagedEndPoint().getEndPoint().getId());
		
		// A non-zero timeout makes the call synchronous, and the service's reply is routed to a
		// private SyncRequestId end point instead of the managed one.
		if (timeoutPeriod != 0)
		{
			reqId = new SyncRequestId(true, false);
			reqId.setApplication(application);
			openServiceRequest.setReturnEndPointAddress(reqId.getEndPoint().getId());
		}
		else
		{
			openServiceRequest.setReturnEndPointAddress(application.getManagedEndPoint().getEndPoint().getId());
		}

		// preInitialize receives the request, response, client address and timeout and returns a
		// cookie, which is the only payload of the initialize message.
		int cookie = ((RouterService) application.getRouterService()).preInitialize(serviceHandle.url, openServiceRequest, openServiceResponse, serviceHandle.clientAddress, timeoutPeriod);

		SyncRequestId routerReqId = null;
		if (timeoutPeriod != 0)
		{
			// A second SyncRequestId collects the router's own acknowledgement, separately from
			// the service's reply on reqId.
			routerReqId = new SyncRequestId(true, false);
			routerReqId.setApplication(application);
		}

		MessageBuilder messageBuilder = new MessageBuilder();

		try 
		{
			// The cookie is written as a little-endian unsigned integer; a failure here is
			// ignored, and the message is posted with whatever was built.
			messageBuilder.appendUInt(cookie, MessageHandler.Endian.ENDIAN_LITTLE);
		} 
		catch (MiddlewareException e)
		{
		}

		// Asynchronous opens use an empty request id, so no reply is awaited.
		RequestId requestId = (routerReqId != null) ? routerReqId.getRequestId(): RequestId.generateEmptyRequestId();
		HeapMessage routerRequest = new HeapMessage(messageBuilder.getMessage(), messageBuilder.getLength(), requestId, MiddlewareMessageTypes.ROUTER_REQUEST_INITIALIZE);
		routerRequest.getRequestId().setAttributes((byte) 0);

		application.getRouterService().getEndPoint().postMessage(routerRequest);

		StatusCode statusCode = StatusCode.STATUS_CODE_SUCCESS;
		if (timeoutPeriod != 0)
		{
			HeapMessage response;
			try 
			{
				// The router acknowledgement is awaited with no time limit; only the service reply
				// below uses timeoutPeriod.
				response = routerReqId.getResponse(Long.MAX_VALUE);
			} 
			catch (MiddlewareException e) 
			{
				return e.getStatusCode();
			}
			statusCode = response.getStatusCode();
			if (statusCode != StatusCode.STATUS_CODE_SUCCESS)
				return statusCode;

			try 
			{
				response = reqId.getResponse(timeoutPeriod);
			} 
			catch (MiddlewareException e) 
			{
				return e.getStatusCode();
			}
			// A null response means the wait for the service expired.
			if (response == null)
			{
				return StatusCode.STATUS_CODE_TIMEOUT;
			}
			else if (response.getStatusCode() != StatusCode.STATUS_CODE_SUCCESS)
			{
				// Post a terminate request from the client address to the router.
				HeapMessage terminateRequest = new HeapMessage();
				// On rejection, the router is told from the client address to drop the attempt,
				// and then the service's status is returned.
				terminateRequest.setSourceAddress(serviceHandle.clientAddress.getEndPointId(), serviceHandle.clientAddress.getPortId());
				terminateRequest.setMessageType(MiddlewareMessageTypes.ROUTER_REQUEST_TERMINATE);
				application.getRouterService().getEndPoint().postMessage(terminateRequest);
				return response.getStatusCode();
			}
			else if (response.getMessageType() == MiddlewareMessageTypes.ROUTER_MESSAGE_INTERNAL_SOCKET_BREAK)
			{
			// Redirects are not supported.
			return StatusCode.STATUS_CODE_FAILURE;
			}

			// The reply body holds the open response followed by the router's syn data, and both
			// are read in that order from one validator.
			RouterResponseSyn routerResponseSyn = new RouterResponseSyn();
			try 
			{
				MessageValidator messageValidator = new MessageValidator(response.getMessage(), response.getLength());
				openServiceResponse.deserialize(messageValidator);
				routerResponseSyn.deserialize(messageValidator);
			}
			catch (MiddlewareException e) 
			{
				return e.getStatusCode();
			}

			// The reply's source end point and port become the circuit address that sendRequest
			// sends to.
			serviceHandle.circuitAddress = new Address(response.getSourceEndPointId(), response.getSourcePortId());
		}
		// Without a timeout, the result is success as soon as the initialize message is posted.
		return statusCode;
	}

	//////////////////////////////////////////////////////////////////////////
	// sendRequest
	//////////////////////////////////////////////////////////////////////////
	static public StatusCode sendRequest(Application application, ServiceHandle serviceHandle, char messageType, MessageBuilder messageBuilder, List<HeapMessage> messages, long timeoutPeriod, boolean doneOnPending)
	{
		// A mismatched message type gives UNRECOGNIZED. A SUCCESS reply ends the loop, and a
		// PENDING reply ends it only when doneOnPending is set. Any other status ends it and is
		// returned.
		try
		{
			SyncRequestId reqId = new SyncRequestId();
			reqId.setApplication(application);

			RequestId requestId = reqId.getRequestId();

			HeapMessage msg = new HeapMessage(messageBuilder.getMessage(), messageBuilder.getLength(), requestId, messageType, true);
			msg.setDestinationAddress(serviceHandle.circuitAddress.getEndPointId(), serviceHandle.circuitAddress.getPortId());

			// If the system has no end point for the router's id, nothing is posted, yet the loop
			// below still waits for replies.
			EndPoint endPoint = ActivSystem.getInstance().getEndPoint(application.getRouterService().getEndPoint().getId());
			if (endPoint != null)
				endPoint.postMessage(msg);

			boolean foundResponse = false;
			StatusCode statusCode = null;
			while (!foundResponse)
			{
				// Replies are gathered into the caller's list; an empty list after the call is
				// treated as a timeout.
				reqId.getResponses(timeoutPeriod, messages);
				if (messages.size() == 0) 
				{
					statusCode = StatusCode.STATUS_CODE_TIMEOUT;
					break;
				}

				for (HeapMessage response : messages)
				{
					// After a SUCCESS or PENDING match the for loop keeps going, so the returned
					// status is that of the last message examined. Example: with same-type replies
					// PENDING then SUCCESS, the result is SUCCESS; with SUCCESS then PENDING, it
					// is PENDING.
					statusCode = response.getStatusCode();

					if (isValidResponse(response))
					{
						if (response.getMessageType() != messageType)
						{
							statusCode = StatusCode.STATUS_CODE_UNRECOGNIZED;
							foundResponse = true;
							break;
						}
						else
						{
							switch (statusCode)
							{
							case STATUS_CODE_SUCCESS:
								foundResponse = true;
								break;
							case STATUS_CODE_PENDING:
								if (doneOnPending)
								{
									foundResponse = true;
								}
								break;
							default:
								break;
							}
						}
					}
					else
					{
						// A status other than SUCCESS or PENDING is final and is returned as is.
						foundResponse = true;
						break;
					}
				}
			}
			return statusCode;
		}
		catch (MiddlewareException e)
		{
			return e.getStatusCode();
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// isValidResponse
	//////////////////////////////////////////////////////////////////////////
	static public boolean isValidResponse(HeapMessage msg)
	{
		// True only for SUCCESS and PENDING, the two statuses that sendRequest keeps treating as
		// part of a normal exchange.
		StatusCode statusCode = msg.getStatusCode();
		return (StatusCode.STATUS_CODE_SUCCESS == statusCode) || (StatusCode.STATUS_CODE_PENDING == statusCode);
	}
}
