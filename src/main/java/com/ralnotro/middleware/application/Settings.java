package com.ralnotro.middleware.application;

import com.ralnotro.middleware.service.RouterServiceType;

/**
 * Settings of an application.
 */
public class Settings
{
	/**
	 * Settings of the application's router service.
	 */
	public static class RouterServiceSettings
	{
		/** Heartbeat interval in ms; 0 keeps the default of 5000. */
		public int heartbeatInterval;
		/** Heartbeat interval over the HTTP tunnel in ms; 0 keeps the default of 60000. */
		public int heartbeatIntervalHttpT2;
		/** The router service the application creates. */
		public RouterServiceType routerServiceType = RouterServiceType.TCP;
	}

	/** The XML service location file; null means ServiceLocation.xml. */
	public String serviceLocationIniFile;

	public RouterServiceSettings routerServiceSettings = new RouterServiceSettings();
}
