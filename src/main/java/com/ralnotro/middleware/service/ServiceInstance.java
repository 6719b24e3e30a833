package com.ralnotro.middleware.service;

import java.util.ArrayList;
import java.util.List;

/**
 * One located service: its id and the access points it can be reached at.
 */
public class ServiceInstance
{
    public String serviceId;

    public List<ServiceAccessPoint> serviceAccessPointList = new ArrayList<ServiceAccessPoint>();

    public ServiceInstance(String serviceId, String url, String id)
    {
        this.serviceId = serviceId;
        serviceAccessPointList.add(new ServiceAccessPoint(url, id));
    }
}
