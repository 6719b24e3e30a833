/*
 * Measures how quickly one monitored endpoint answers pings, and periodically sends that endpoint
 * a statistics message. Two daemon timers do no work themselves: each posts a prebuilt timer
 * message to this service's own endpoint, and onMessage routes it by source port id, so ping and
 * report state changes only inside message handlers. At most one ping is out at a time, and each
 * response records the slowest round trip. Each report reads the endpoint statistics, folds in the
 * ping time and posts the encoded message to the monitored endpoint. Nothing happens until
 * startMonitoring runs, and terminate stops both timers.
 */
package com.ralnotro.middleware.monitor;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.activbase.MiddlewareMessageTypes;
import com.ralnotro.middleware.application.Application;
import com.ralnotro.middleware.application.Settings;
import com.ralnotro.middleware.service.Service;
import com.ralnotro.middleware.system.EndPoint;
import com.ralnotro.middleware.system.EndPointStats;
import com.ralnotro.middleware.system.HeapMessage;
import com.ralnotro.middleware.system.IComponent;
import com.ralnotro.middleware.system.RequestId;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MonitorService extends Service {
    /**
     * The service registers under the application's id; the monitored endpoint receives both the
     * pings and the statistics messages.
     */
    public MonitorService(Application application, EndPoint endPointToMonitor) {
        super(application.getApplicationId());
        this.application=application;
        this.endPointToMonitor=endPointToMonitor;
    }

    public void startMonitoring(MonitorServiceSettings monitorServiceSettings)
    {
        // The ping timer waits the reporting delay (5000 ms) before its first tick, then ticks
        // every 500 ms; true makes it a daemon thread that does not keep the JVM alive.
        endPointMonitorTimer = new Timer(true);
        endPointMonitorTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getEndPoint().postMessage(endpointMonitorTimerMessage);
            }
		}, REPORTING_TIMER_DELAY, ENDPOINT_MONITOR_TIMER_DELAY);

        reportingTimer = new Timer(true);
        long reportingTimerDelay = REPORTING_TIMER_DELAY;
        // Null settings or a statsTimer of 0 keeps the 5000 ms default; statsTimer 2000 gives a
        // first report after 2 s and one every 2 s after that.
        if (monitorServiceSettings != null && monitorServiceSettings.statsTimer!=0)
        	reportingTimerDelay=monitorServiceSettings.statsTimer;
        reportingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getEndPoint().postMessage(reportingTimerMessage);
            }
		}, reportingTimerDelay, reportingTimerDelay);
    }

    private static HeapMessage constructReportingTimerMessage() {
		HeapMessage message = new HeapMessage();
		message.setSourceAddress(0, REPORTING_TIMER_ID);
		// timer message type
		message.setMessageType(MiddlewareMessageTypes.TIMER_MESSAGE_ON_TIMER);
		return message;
	}

    private static HeapMessage constructEndpointMonitorTimerMessage() {
		HeapMessage message = new HeapMessage();
		message.setSourceAddress(0, ENDPOINT_MONITOR_TIMER_ID);
		// timer message type
		message.setMessageType(MiddlewareMessageTypes.TIMER_MESSAGE_ON_TIMER);
		return message;
	}

    @Override
	public StatusCode onMessage(HeapMessage message) {
		switch(message.getMessageType())
		{
		// Only timer messages are acted on; other types are ignored but still return success.
		case MiddlewareMessageTypes.TIMER_MESSAGE_ON_TIMER:
			onTimer(message);
			break;
		}
		return StatusCode.STATUS_CODE_SUCCESS;
	}

    private void onTimer(HeapMessage message) {
		switch(message.getSourcePortId())
		{
		case ENDPOINT_MONITOR_TIMER_ID:
			processPingTimer();
			break;
		case REPORTING_TIMER_ID:
			processLazyTimer();
			break;
		}
	}

	@Override
	public StatusCode onRequest(HeapMessage message) {
		return StatusCode.STATUS_CODE_SUCCESS;
	}

	@Override
	public StatusCode onResponse(HeapMessage response) {
		switch(response.getMessageType())
		{
		// ping message type
		case 0x3:
			processEndPointPingResponse(response);
			break;
		}
		return StatusCode.STATUS_CODE_SUCCESS;
	}

    @Override
	public void terminate() {
		if (endPointMonitorTimer != null) {
			endPointMonitorTimer.cancel();
			endPointMonitorTimer=null;
		}
		if (reportingTimer != null) {
			reportingTimer.cancel();
			reportingTimer=null;
		}
	}

    private EndPointPing endPointPing= new EndPointPing();
    /**
     * Scratch objects reused on every tick: getStats refills stats, and messageBuilder is reset
     * before each report.
     */
    private EndPointStats stats = new EndPointStats();
    private MessageBuilder messageBuilder = new MessageBuilder();
    /**
     * Stats are read even while a ping is still out, but a new ping is sent only after the
     * previous one was answered, so a slow endpoint has one long outstanding ping rather than
     * several.
     */
    private void  processPingTimer()
    {
        endPointToMonitor.getStats(stats);
        if (endPointPing.isOutstanding) {
            return;
        }
        // Created on the first tick and reused for every later ping, with this service's endpoint
        // id as the source address.
        if (endPointPing.heapMessage==null) {
            endPointPing.heapMessage= new HeapMessage();
            RequestId requestId= new RequestId();
            endPointPing.heapMessage.setSourceAddress(getEndPoint().getId(), 0);
            endPointPing.heapMessage.setRequestId(requestId);
            endPointPing.heapMessage.setMessageType((char) 0x3);
        }

        endPointPing.heapMessage.getRequestId().setAttributes((byte) 1);
        // The timestamp is taken just before posting, so the measured time covers only the round
        // trip.
        endPointPing.startTimeStamp= System.nanoTime();
        endPointPing.isOutstanding=true;
        endPointToMonitor.postMessage(endPointPing.heapMessage);
    }

    private void processEndPointPingResponse(HeapMessage response) {
        // Time is captured before any check, so handling cost is not counted; a reply with no ping
        // out is logged and dropped.
        long endTimeStamp= System.nanoTime();
        if (!endPointPing.isOutstanding) {
            log.log(Level.WARNING,
            		String.format("Received invalid ping response for endpoint id %d", endPointToMonitor.getId()));
            return;
        }
        endPointPing.isOutstanding=false;
        // Nanoseconds become seconds (20,000,000 ns is 0.02 s), and only the largest value since
        // the last report is kept.
        double pingTime = (endTimeStamp-endPointPing.startTimeStamp)/1e9;
        if (  pingTime > endPointPing.lastPingTime)
            endPointPing.lastPingTime=pingTime;
    }

    private void processLazyTimer() {
       publishEndPointStats();
    }

    private RequestId emptyRequestId = new RequestId();
    private void publishEndPointStats() {
        endPointToMonitor.getStats(stats);
        double pingTime=0.0;
        // An unanswered ping counts with its age so far: with a last ping of 0.02 s and a ping out
        // for 1.5 s, the report shows 1.5.
        if (endPointPing.isOutstanding) {
            double timeSincePingSent = (System.nanoTime()-endPointPing.startTimeStamp)/1e9;
            pingTime = Math.max(timeSincePingSent, endPointPing.lastPingTime);
        } else {
            pingTime = endPointPing.lastPingTime;
        }
        // Cleared so each report covers only its own interval; this happens even if serialization
        // below fails.
        endPointPing.lastPingTime=0;

        messageBuilder.reset();
        try {
            EndPointStatsMessage.serialize(messageBuilder, endPointToMonitor, stats, pingTime);
            // Statistics are reset only after a successful serialize; on an exception, nothing is
            // posted and the counts carry into the next report.
            stats.reset();
            HeapMessage message;
            // Without a factory, the message is built from the builder's bytes. With one, a
            // message sized to the encoded length is filled by appending those bytes. Both carry
            // an empty request id.
            if (application.getHeapMessageFactory() == null)
            	message = new HeapMessage(messageBuilder.getMessage(),
                        messageBuilder.getLength(), emptyRequestId,
                        EndPointStatsMessage.MESSAGE_TYPE, false);
            else
            {
            	message = application.getHeapMessageFactory().createHeapMessage(EndPointStatsMessage.MESSAGE_TYPE, messageBuilder.getLength());
            	message.setMessageType(EndPointStatsMessage.MESSAGE_TYPE);
                message.append(messageBuilder.getMessage(), 0, messageBuilder.getLength());
                message.setRequestId(emptyRequestId);
                message.setStatusCode(StatusCode.STATUS_CODE_SUCCESS);
            }
            endPointToMonitor.postMessage(message);
        } catch (MiddlewareException e) {
            e.printStackTrace();
        }

    }

    /**
     * Demo: monitors the application's own managed endpoint. Its component answers each ping after
     * a 20 ms sleep, with attributes set to 3, and prints each decoded statistics message. With
     * null settings, reports come every 5 s for about 30 s.
     */
    public static void main(String[] args)
    {
        final Application application= new Application(new Settings());
        application.startThread();
        final MonitorService monitorService = new MonitorService(application, application.getManagedEndPoint().getEndPoint());
        application.getManagedEndPoint().setComponent(new IComponent() {

            @Override
            public StatusCode onResponse(HeapMessage response) {
                return StatusCode.STATUS_CODE_SUCCESS;
            }

            @Override
            public StatusCode onRequest(HeapMessage request) {
                if (request.getMessageType() == 0x3)
                {
                    try {Thread.sleep(20);}
                    catch (InterruptedException e) {}
                    request.getRequestId().setAttributes((byte)3);
                    monitorService.getEndPoint().postMessage(request);
                }
                return StatusCode.STATUS_CODE_SUCCESS;
            }

            @Override
            public StatusCode onMessage(HeapMessage message) {
                if (message.getMessageType()==EndPointStatsMessage.MESSAGE_TYPE) {
                    EndPointStats stats = new EndPointStats();
                    MessageValidator messageValidator = new MessageValidator(message.getMessage(), message.getLength());
                    double[] pingTime= new double[1];
                    try {
                        EndPointStatsMessage.deserialize(messageValidator, stats, pingTime);
                        System.out.println("EndPointStatsMessage: "+stats.toString()+". Ping time: "+pingTime[0]);
                    } catch (MiddlewareException e) {
                        e.printStackTrace();
                    }
                }

                return StatusCode.STATUS_CODE_SUCCESS;
            }
        });

        monitorService.startMonitoring(null);

        try {Thread.sleep(30000);}
        catch (InterruptedException e) {}
        monitorService.terminate();
        application.postDiesToThreads();
}

    private final Application application;
    private EndPoint endPointToMonitor;
    private Timer endPointMonitorTimer;
    private Timer reportingTimer;
    /**
     * Timer delays in milliseconds, and the port ids stamped on the two timer messages so onTimer
     * can tell them apart.
     */
    private final static int ENDPOINT_MONITOR_TIMER_DELAY = 500;
    private final static int REPORTING_TIMER_DELAY = 5000;
    private final static int ENDPOINT_MONITOR_TIMER_ID = 1;
    private final static int REPORTING_TIMER_ID = 2;

    /**
     * Static, so every MonitorService instance posts these same two message objects.
     */
    private static HeapMessage endpointMonitorTimerMessage= constructEndpointMonitorTimerMessage();
    private static HeapMessage reportingTimerMessage= constructReportingTimerMessage();
    private static final Logger log = Logger.getLogger(MonitorService.class.getPackage().getName());
}
