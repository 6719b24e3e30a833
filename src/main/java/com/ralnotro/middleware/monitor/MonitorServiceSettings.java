/*
 * Reporting period in milliseconds for MonitorService; 0 keeps the 5000 ms default.
 */
package com.ralnotro.middleware.monitor;

public class MonitorServiceSettings {
	public long statsTimer;
}
