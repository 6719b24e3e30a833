package com.ralnotro.middleware.service;

import com.ralnotro.middleware.system.ActivSystem;
import com.ralnotro.middleware.system.EndPoint;
import com.ralnotro.middleware.system.IComponent;
import com.ralnotro.middleware.system.ManagedEndPoint;

/**
 * Abstract superclass for Services.
 */
public abstract class Service implements IComponent, IService
{
    protected ManagedEndPoint managedEndPoint;

    /**
     * Service constructor
     * 
     * @param applicationId
     *            Application id of the managed end point
     */    
    public Service(int applicationId)
    {
        // Every service registers a managed end point with the system as soon as it is
        // constructed, passing itself as the component.
        managedEndPoint = ActivSystem.getInstance().createManagedEndPoint(this, true, applicationId);
    }

    /**
     * Gets this Service's associated EndPoint
     * 
     * @return
     *            This Service's associated EndPoint
     */        
    @Override
    public EndPoint getEndPoint()
    {
        return managedEndPoint.getEndPoint();
    }
}
