/*
 * Carries a service's id and url plus the client and circuit addresses that openService reads and
 * fills.
 */
package com.ralnotro.middleware.service;

import com.ralnotro.middleware.system.Address;

public class ServiceHandle
{
	public ServiceHandle(String serviceId, String url) 
	{
		this.serviceId = serviceId;
		this.url = url;
	}
	public String serviceId = "";
	public String url = "";
	public Address circuitAddress;
	public Address clientAddress;
}
