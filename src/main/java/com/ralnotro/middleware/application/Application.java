package com.ralnotro.middleware.application;

import com.ralnotro.middleware.service.RouterService;
import com.ralnotro.middleware.service.RouterServiceType;
import com.ralnotro.middleware.service.Service;
import com.ralnotro.middleware.service.UDPRouterService;
import com.ralnotro.middleware.system.ActivSystem;
import com.ralnotro.middleware.system.IHeapMessageFactory;
import com.ralnotro.middleware.system.ManagedEndPoint;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * An application: a unique id, a managed end point whose components receive the application's
 * messages, and the router service (TCP, or UDP when the settings ask for it) that carries them.
 * The managed end point's thread starts in startThread, so components can be registered first.
 */
public class Application
{
	private static final AtomicInteger applicationIdGenerator = new AtomicInteger();

	private final int applicationId = applicationIdGenerator.incrementAndGet();
	private final Settings settings;
	private final ManagedEndPoint managedEndPoint;
	private final Service routerService;
	private volatile boolean terminated;

	/**
	 * @param settings the settings, or null for the defaults
	 */
	public Application(Settings settings)
	{
		this.settings = settings;
		managedEndPoint = ActivSystem.getInstance().createManagedEndPoint(null, false, applicationId);
		if (settings != null && settings.routerServiceSettings.routerServiceType == RouterServiceType.UDP)
			routerService = new UDPRouterService(this);
		else
			routerService = new RouterService(this);
	}

	public int getApplicationId()
	{
		return applicationId;
	}

	public Settings getSettings()
	{
		return settings;
	}

	public ManagedEndPoint getManagedEndPoint()
	{
		return managedEndPoint;
	}

	public Service getRouterService()
	{
		return routerService;
	}

	/**
	 * @return null: the application has no heap message factory, so messages are made directly
	 */
	public IHeapMessageFactory getHeapMessageFactory()
	{
		return null;
	}

	public void startThread()
	{
		managedEndPoint.startThread();
	}

	public boolean isTerminated()
	{
		return terminated;
	}

	/**
	 * Terminates every managed end point thread of this application, its router service's included,
	 * and closes the router service's connections.
	 */
	public void postDiesToThreads()
	{
		terminated = true;
		ActivSystem.getInstance().postDiesToThreads(applicationId);
		routerService.terminate();
	}
}
