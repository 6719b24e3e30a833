/*
 * Process-wide singleton that hands out message endpoints under unique ids, keeps them in a
 * concurrent map keyed by id, and tracks endpoints driven by their own thread, tagged with an
 * application id. createEndPoint takes ids from generateId and recycles default-size endpoints
 * from a small stack that disposeEndPoint refills. The three per-application methods stop, wait
 * for, or wake the endpoints of one application id. Id generation and the cache each use their own
 * lock; the maps are concurrent.
 */
package com.ralnotro.middleware.system;

import com.ralnotro.middleware.StatusCode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReentrantLock;

public class ActivSystem
{	
    private ActivSystem()
	{		
	}
	
	private ReentrantLock generatedIdLock = new ReentrantLock(); 
	/**
	 * Id counter guarded by generatedIdLock; see generateId for the range of ids it yields.
	 */
	private int generatedId = 0;

	private Map<Integer, ManagedEndPoint> managedEndPointMap = new ConcurrentHashMap<Integer, ManagedEndPoint>();
	private Map<Integer, EndPoint> endPointMap = new ConcurrentHashMap<Integer, EndPoint>();
	/**
	 * Stack of disposed default-size endpoints; only the first cachedEndPointsCount slots hold
	 * entries, and both are guarded by cachedEndPointLock.
	 */
	private EndPoint[] cachedEndPoints = new EndPoint[MAX_CACHED_END_POINTS];
	private int cachedEndPointsCount = 0;
	private static ActivSystem instance = new ActivSystem();

	public static ActivSystem getInstance()
	{
		return instance;
	}

	public EndPoint getEndPoint(int id)
	{
		return endPointMap.get(id);
	}

	public EndPoint createEndPoint()
	{
		return createEndPoint(EndPoint.DEFAULT_QUEUE_SIZE, false);
	}
	
	public EndPoint createEndPoint(int queueSize)
	{
		return createEndPoint(queueSize, false);
	}

	public EndPoint createEndPoint(int queueSize, boolean allowWaitInterrupt)
	{
		// Generate unique Id
		int id = generateId();
		// The counter wraps, so an id can still belong to a live endpoint; keep drawing until the
		// id is free in endPointMap.
		while (endPointMap.containsKey(id))
			id = generateId();
		
		EndPoint endPoint = null;
		// The cache only ever holds default-size endpoints, so it is consulted only when that size
		// is requested.
		if(queueSize == EndPoint.DEFAULT_QUEUE_SIZE)
			endPoint = getCachedEndPoint(id);
		if(endPoint == null)
			endPoint = new EndPoint(id, queueSize);
		// A recycled endpoint keeps its old flag and application id, so both are set every time;
		// -1 marks an endpoint not tied to an application.
		endPoint.setWaitInterruptable(allowWaitInterrupt);
		endPoint.setApplicationId(-1);
		endPointMap.put(endPoint.getId(), endPoint);
		return endPoint;
	}

	public void disposeEndPoint(int id)
	{
		// The endpoint is not cleared here; its queue is emptied by reset when the cache hands it
		// out again.
		EndPoint endPoint = endPointMap.remove(id);
		if(endPoint != null)
		{
			putCachedEndPoint(endPoint);
		}
	}
	
	/** EndPoint Cache */
	private static final int MAX_CACHED_END_POINTS = 20;
	private ReentrantLock cachedEndPointLock = new ReentrantLock(); 
	private void putCachedEndPoint(EndPoint endPoint)
	{
    	cachedEndPointLock.lock();
    	try
    	{
    		// At most 20 endpoints are kept; endpoints of other queue sizes, or any beyond the
    		// limit, are simply dropped.
    		if((cachedEndPointsCount < MAX_CACHED_END_POINTS) && (EndPoint.DEFAULT_QUEUE_SIZE == endPoint.getQueueSize()))
    			cachedEndPoints[cachedEndPointsCount++] = endPoint;
    	}
		finally
		{
	    	cachedEndPointLock.unlock();
		}		
	}

	private EndPoint getCachedEndPoint(int id)
	{
    	cachedEndPointLock.lock();
    	try
    	{
    		if (cachedEndPointsCount <= 0)
    			return null;
    		// Pops the top entry and nulls its slot so the stack holds no stale reference; reset
    		// gives it the new id and empties its queue.
    		--cachedEndPointsCount;
    		EndPoint endPoint = cachedEndPoints[cachedEndPointsCount];
    		cachedEndPoints[cachedEndPointsCount] = null;
    		endPoint.reset(id);
    		return endPoint;
    	}
		finally
		{
	    	cachedEndPointLock.unlock();
		}		
	}
	
	public ManagedEndPoint createManagedEndPoint(IComponent component, boolean startThread, int applicationId)
	{
		EndPoint endPoint = createEndPoint();
		// createEndPoint always sets the application id to -1, so it must be overwritten after
		// creation for the per-application methods to find it.
		endPoint.setApplicationId(applicationId);
		ManagedEndPoint managedEndPoint = new ManagedEndPoint(endPoint, component, startThread, applicationId);
		managedEndPointMap.put(endPoint.getId(), managedEndPoint);
		return managedEndPoint;
	}
	
	public ManagedEndPoint createManagedEndPoint(IComponent component, boolean startThread, int applicationId, int queueSize)
	{
		EndPoint endPoint = createEndPoint(queueSize);
		endPoint.setApplicationId(applicationId);
		ManagedEndPoint managedEndPoint = new ManagedEndPoint(endPoint, component, startThread, applicationId);
		managedEndPointMap.put(endPoint.getId(), managedEndPoint);
		return managedEndPoint;
	}

	public void disposeManagedEndPoint(ManagedEndPoint managedEndPoint, int applicationId)
	{
		// Removes only the managed entry; the endpoint stays in endPointMap until disposeEndPoint
		// is called with its id.
		managedEndPointMap.remove(managedEndPoint.getEndPoint().getId());
	}
	
	public void postDiesToThreads(int applicationId)
	{
		// Asks every managed endpoint of this application to terminate; this does not wait, so
		// call waitForThreadsToExit afterwards.
		for (ManagedEndPoint managedEndPoint : managedEndPointMap.values())
			if (managedEndPoint.getApplicationId() == applicationId)
				managedEndPoint.terminate();
	}

	public void waitForThreadsToExit(int applicationId)
	{		
		// Works on a copy of the values so the loop runs over a fixed set while the map may change
		// during the waits.
		List<ManagedEndPoint> managedEndPoints = new ArrayList<ManagedEndPoint>(managedEndPointMap.values());
		for (ManagedEndPoint managedEndPoint : managedEndPoints)
			if (managedEndPoint.getApplicationId() == applicationId)
				managedEndPoint.waitForThreadToExit();
	}
	
	public void interruptWaitingThreads(StatusCode errorStatusCode, int applicationId)
	{
		// One HeapMessage carrying only the error status is posted to every matching endpoint that
		// allows wait interrupts; postMessage blocks on a full queue.
		Set<EndPoint> endPoints = new HashSet<EndPoint>(endPointMap.values());

		HeapMessage heapMessage = new HeapMessage();
		heapMessage.setStatusCode(errorStatusCode);
		for (EndPoint endPoint : endPoints)
			if (endPoint.isWaitInterruptable() && (applicationId == endPoint.getApplicationId()))
				endPoint.postMessage(heapMessage);
	}
	
	/**
	 * Returns 1 on the first call and counts up; once the counter exceeds 65533 it restarts at
	 * 100. For example 65533 yields 65534, and the next call yields 101, so 65535 (0xFFFF,
	 * Address.INVALID_ENDPOINT_ID) is never returned.
	 */
	private int generateId()
	{
        generatedIdLock.lock();
        try{
            if (generatedId > MAX_UNSIGNED_SHORT_MINUS_2)
            	generatedId = 100;
            return ++generatedId;
        }finally{
            generatedIdLock.unlock();
        }
    }

	private static final int MAX_UNSIGNED_SHORT_MINUS_2 = 65533;

	private ThreadFactory customThreadFactory;

    public void setCustomThreadFactory(ThreadFactory customThreadFactory)
    {
    	this.customThreadFactory = customThreadFactory;
    }
    
    /**
     * Without a custom factory, a new DefaultThreadFactory is created on each call.
     */
    public ThreadFactory getThreadFactory() 
    {
		if(customThreadFactory != null)
			return customThreadFactory;
		
		return new DefaultThreadFactory();
	}
}
