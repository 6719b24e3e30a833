package com.ralnotro.middleware.service;

import com.ralnotro.middleware.system.EndPoint;

/**
 * Interface used for controlling of services
 */
public interface IService
{
    /**
     * Terminates this service.
     */
    void terminate();

    /**
     * Gets end point.
     *
     * @return
     *            This service's end point
     */
    EndPoint getEndPoint();
}
