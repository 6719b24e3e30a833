/*
 * Paces message sending by splitting each second into equal periods and giving each period a share
 * of a per-second message budget. Once a period's share is used, it tells the caller how long to
 * wait. Before each message the caller asks getInactivityPeriod, waits the returned nanoseconds if
 * nonzero, then calls complete to count the message. getInactivityPeriod moves to the next period
 * as System.nanoTime passes period boundaries, and part of a period's unused budget carries into
 * the next. A budget of zero turns pacing off, with no waits and no counting.
 */
package com.ralnotro.middleware.activbase;

import com.ralnotro.middleware.StatusCode;

import java.util.ArrayList;
import java.util.List;

public class CompartmentalizedMessageRateThrottler
{
    /**
     * Period length in milliseconds must lie in this range and divide 1000 evenly, so that a
     * second splits into a whole number of periods.
     */
    private static final int PERIOD_LENGTH_MINIMUM = 10;
    private static final int PERIOD_LENGTH_MAXIMUM = 1000;
    private static final int MILLISECONDS_PER_SECOND = 1000;
    
    private int messagesPerSecond;
    /**
     * Length of one period in nanoseconds, the same units as System.nanoTime.
     */
    private long periodTimeStamp;
    private int numberOfPeriods;
    /**
     * Index that a missed-period restart advances from; it moves separately from currentPeriod.
     */
    private int lastResetPeriod;
    
    /**
     * Per-period counters: the period's fixed share of the budget, messages counted on the current
     * pass, and the cap for this pass, which is the share plus any carried-over shortfall.
     */
    class PeriodInfo
    {
        public int idealNumberOfMessages;
        public int currentNumberOfMessages;
        public int maxNumberOfMessages;
    }
    
    private List<PeriodInfo> periodInfoList;
    
    private int currentPeriod;
    
    /**
     * Boundaries of the current period and the two after it; all three are kept so that the clock
     * check can tell when adding the period length has wrapped past Long.MAX_VALUE.
     */
    long currentPeriodStartTimeStamp;
    long nextPeriodStartTimeStamp;
    long nextNextPeriodStartTimeStamp;
    
    public CompartmentalizedMessageRateThrottler(int messagesPerSecond, int periodLength) throws MiddlewareException
    {
        this.periodInfoList = new ArrayList<PeriodInfo>();
        initialize(messagesPerSecond, periodLength);
    }
    
    private void initialize(int messagesPerSecond, int periodLength) throws MiddlewareException
    {
        // Example: 30 is rejected because 1000 % 30 is 10, while 250 gives four periods per
        // second.
        if(periodLength < PERIOD_LENGTH_MINIMUM || periodLength > PERIOD_LENGTH_MAXIMUM ||
           0 != PERIOD_LENGTH_MAXIMUM%periodLength)
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }
        
        this.messagesPerSecond = messagesPerSecond;
        // Fits in an int, since the largest value is 1000 * 1000000.
        this.periodTimeStamp = periodLength*1000000; // convert to nanoseconds
        this.numberOfPeriods = MILLISECONDS_PER_SECOND/periodLength;
               
        for(int i=0; i<this.numberOfPeriods; i++)
        {
            PeriodInfo periodInfo = new PeriodInfo();
            // Difference of floored running totals, so the shares add up exactly to
            // messagesPerSecond. Example: 5 messages with 500 ms periods gives 5/2 - 0 = 2 for the
            // first period and 10/2 - 5/2 = 3 for the second.
            periodInfo.idealNumberOfMessages = (((i + 1)*this.messagesPerSecond)/this.numberOfPeriods) - ((i*this.messagesPerSecond)/this.numberOfPeriods);
            this.periodInfoList.add(periodInfo);
        }
            
        this.lastResetPeriod = 0;
        // Starts the first period now, with no carried-over allowance.
        setPeriod(0, System.nanoTime(), 0);
    }
    
    /**
     * Each list entry is reused on every pass around the second, so its count is reset here and
     * its cap is rebuilt from its share plus the allowance.
     */
    private void setPeriod(int period, long timeStamp, int allowedOverrunThisPeriod)
    {
        this.currentPeriod = period;
        this.currentPeriodStartTimeStamp = timeStamp;
        this.nextPeriodStartTimeStamp = this.currentPeriodStartTimeStamp + this.periodTimeStamp;
        this.nextNextPeriodStartTimeStamp = this.nextPeriodStartTimeStamp + this.periodTimeStamp;
        
        PeriodInfo periodInfo = this.periodInfoList.get(this.currentPeriod);
        
        periodInfo.currentNumberOfMessages = 0;
        periodInfo.maxNumberOfMessages = periodInfo.idealNumberOfMessages + allowedOverrunThisPeriod;
    }
    
    public void complete()
    {
        // A rate of zero skips counting entirely.
        if(0 != this.messagesPerSecond)
        {
            PeriodInfo periodInfo = this.periodInfoList.get(this.currentPeriod);
            periodInfo.currentNumberOfMessages++;
        }
    }
    
    /**
     * Returns nanoseconds to wait before sending, or zero to send now. It also moves to a later
     * period when the clock has passed the current one, so it has to be called before each
     * complete.
     */
    public long getInactivityPeriod()
    {
        long sleepPeriod = 0;
        
        if(0 != this.messagesPerSecond)
        {
            long thisTimeStamp = System.nanoTime();
            
            boolean hasMissedPeriod = false;
            boolean isInNextPeriod = false;
            // The three branches cover three cases: no wraparound, wraparound only at the
            // next-next boundary, and wraparound already at the next boundary.
            if(this.nextNextPeriodStartTimeStamp > this.currentPeriodStartTimeStamp)
            {
                // A clock earlier than the period start, or two or more periods past it, counts as
                // a missed period.
                if(thisTimeStamp < this.currentPeriodStartTimeStamp || thisTimeStamp >= this.nextNextPeriodStartTimeStamp)
                {
                    // missed this period
                    hasMissedPeriod = true;
                }
                else if(thisTimeStamp >= this.nextPeriodStartTimeStamp && thisTimeStamp < this.nextNextPeriodStartTimeStamp)
                {
                    isInNextPeriod = true;
                }
            }
            else if(this.nextPeriodStartTimeStamp > this.currentPeriodStartTimeStamp)
            {
                if(thisTimeStamp < this.currentPeriodStartTimeStamp && thisTimeStamp >= this.nextNextPeriodStartTimeStamp)
                {
                    // missed this period
                    hasMissedPeriod = true;
                }
                else if(thisTimeStamp >= this.nextPeriodStartTimeStamp || thisTimeStamp < this.nextNextPeriodStartTimeStamp)
                {
                    isInNextPeriod = true;
                }
            }
            else // (this.nextPeriodStartTimeStamp <= this.currentPeriodStartTimeStamp)
            {
                if(thisTimeStamp < this.currentPeriodStartTimeStamp)
                {
                    if(thisTimeStamp >= this.nextNextPeriodStartTimeStamp)
                    {
                        // missed this period
                        hasMissedPeriod = true;
                    }
                    else if(thisTimeStamp >= this.nextPeriodStartTimeStamp)
                    {
                        isInNextPeriod = true;
                    }
                }
            }

            // After a gap, the schedule restarts from now with no carried allowance instead of
            // replaying each missed period.
            if(hasMissedPeriod)
            {
                this.lastResetPeriod = getNextPeriod(this.lastResetPeriod);
                setPeriod(this.lastResetPeriod, thisTimeStamp, 0);
            }
            else if(isInNextPeriod)
            {
                // Advances by exactly one period.
                setNextPeriod();
            }
            
            PeriodInfo periodInfo = this.periodInfoList.get(this.currentPeriod);
            
            // Share used up, so wait until the next boundary. Example: with one message per 10 ms
            // period, a second request 3 ms into the period gets about 7000000.
            if(periodInfo.currentNumberOfMessages >= periodInfo.maxNumberOfMessages)
            {
                // this period is complete
                sleepPeriod = this.nextPeriodStartTimeStamp - thisTimeStamp;
            }
        }
        
        return sleepPeriod;
    }
    
    /**
     * Carries the finished period's shortfall into the next one, capped at half the finished
     * period's share. Example: a share of 4 with 1 message sent leaves a shortfall of 3, capped at
     * 2, so the next cap is that period's share plus 2. The next period starts at the old boundary
     * rather than now, which keeps boundaries evenly spaced.
     */
    private void setNextPeriod()
    {
        int periodUnderrun = 0;
        
        PeriodInfo periodInfo = this.periodInfoList.get(this.currentPeriod);
        
        if(periodInfo.currentNumberOfMessages < periodInfo.idealNumberOfMessages)
        {
            periodUnderrun = periodInfo.idealNumberOfMessages - periodInfo.currentNumberOfMessages;
        }

        setPeriod(getNextPeriod(this.currentPeriod), this.nextPeriodStartTimeStamp, Math.min(periodUnderrun, periodInfo.idealNumberOfMessages/2));
    }
    
    private int getNextPeriod(int period)
    {
        // Wraps from the last period back to zero.
        return (period + 1)%this.numberOfPeriods;
    }
    
    public long convertPeriodToMilliseconds(long period)
    {
        // Nanoseconds to milliseconds, truncating.
        return period/1000000;
    }

    // Testing/demo code
    public static void main(String[] args)
    {
        try
        {
            // 100 messages per second in 10 ms periods is one message per period, so the 1000
            // messages should take about 10 seconds.
            CompartmentalizedMessageRateThrottler compartmentalizedMessageRateThrottler = new CompartmentalizedMessageRateThrottler(100, 10);
            long start = System.currentTimeMillis();
            long inactivityPeriodSum = 0;
            for(int i=0; i<1000; i++)
            {
                long inactivityPeriod = compartmentalizedMessageRateThrottler.getInactivityPeriod();
                inactivityPeriodSum += inactivityPeriod;
                System.out.println(inactivityPeriod);

                if(0 == inactivityPeriod)
                {
                    compartmentalizedMessageRateThrottler.complete();
                }
                else
                {
                    long timeToWaste = inactivityPeriod;
                    long startTimeToWaste = System.nanoTime();
                    while(System.nanoTime() - startTimeToWaste < timeToWaste);
                    compartmentalizedMessageRateThrottler.complete();
                }
            }
            // Prints elapsed milliseconds and the total requested wait in seconds.
            System.out.println("" + (System.currentTimeMillis() - start) + " " + ((double)inactivityPeriodSum)/1000000000);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }
};
