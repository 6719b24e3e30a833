package com.ralnotro.middleware.communication;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Carries the bytes of a router connection. initiateConnection prepares it; the runnable then
 * connects, calls onConnected, onDataRead for each read, and onDisconnected when the connection
 * ends, fails or cannot be made, but not after terminate. The sends may be called from several
 * threads. An implementation needs a public no-argument constructor.
 */
public interface ICommunicationComponent
{
	void initiateConnection(String host, int port, ICommunicationComponentCallback callback, Map<String, String> params, int connectTimeout) throws IOException;

	Runnable getRunnable();

	void send(byte[] buffer, int offset, int length) throws IOException;

	/**
	 * Writes every buffer before it returns, since the caller reuses them.
	 */
	void send(List<byte[]> buffers) throws IOException;

	/**
	 * @param flag 1 for no delay (Nagle off), 0 for Nagle on
	 */
	void setTcpNoDelay(int flag) throws IOException;

	TunnelType getTunnelType();

	void terminate();
}
