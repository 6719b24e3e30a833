package com.ralnotro.middleware.communication;

import java.net.InetAddress;

/**
 * Receives the events of a communication component, on the component's own thread.
 */
public interface ICommunicationComponentCallback
{
	/** The connection is up. */
	void onConnected();

	/** numRead bytes of data were read. */
	void onDataRead(byte[] data, int numRead);

	/** numRead bytes of data were read from the given sender. */
	void onDataRead(byte[] data, int numRead, InetAddress address, int port);

	/** The connection ended, failed or could not be made. */
	void onDisconnected();
}
