package com.ralnotro.middleware.communication;

import com.ralnotro.middleware.communication.udp.UdpReceiver;

/**
 * Receives what a UdpReceiver takes from the network, on the application's managed end point
 * thread.
 */
public interface UdpInput
{
	/**
	 * Settings of a UdpReceiver.
	 */
	public static class Settings
	{
		/** The service looked up in the service location file for the address to receive on. */
		public String serviceId;
		/** Interface address to bind to, or null for any. */
		public String interfaceAddress;
		public UdpReceiver.Settings udpReceiverSettings = new UdpReceiver.Settings();
	}

	/** A datagram arrived; its messages follow. */
	void onDatagramReceived();

	/** The messages of the datagram have all been delivered. */
	void onEndOfPacket();

	/** One message of the datagram. */
	void onMessage(byte[] message, int offset, int length);
}
