package com.ralnotro.middleware.communication;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

/**
 * A UDP socket, optionally in a multicast group. The runnable reads datagrams and hands each to the
 * callback with its sender.
 */
public interface IUdpComponent
{
	void connect(String bindAddress, int port, int rxBufferSize, int txBufferSize, int ttl, String multicastGroup, int groupPort, ICommunicationComponentCallback callback, Map<String, String> params, boolean isReceiver) throws IOException;

	/** Joins the multicast group; does nothing when the group is not a multicast address. */
	void joinGroup() throws IOException;

	Runnable getRunnable();

	/** Sends to the group address and group port. */
	void sendUdp(byte[] buffer, int offset, int length) throws IOException;

	void sendUdp(byte[] buffer, int offset, int length, InetAddress address, int port) throws IOException;

	void terminate();
}
