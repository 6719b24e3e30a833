/*
 * Implements IUdpComponent over one MulticastSocket for both unicast and multicast. connect must
 * run first: it resolves the group, opens and sizes the socket, and picks the interface.
 * joinGroup, the runnable and both sends all use the socket it creates. The runnable receives into
 * one reused buffer and reports each datagram with its sender. A failed receive ends the loop and
 * reports a disconnect, unless terminate closed the socket.
 */
package com.ralnotro.middleware.communication.udp;

import com.ralnotro.middleware.communication.ICommunicationComponentCallback;
import com.ralnotro.middleware.communication.IUdpComponent;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Map;

/**
 * UDP socket bound to the bind address when one is given for a unicast group, else to the wildcard
 * address. A multicast group is joined, and sent to, on the interface of the bind address when one
 * is given. Datagrams go to the group address and port unless another target is given.
 */
public class UdpComponent implements IUdpComponent
{
	/**
	 * Large enough for any datagram, since UDP lengths are 16 bit.
	 */
	private static final int MAX_DATAGRAM_SIZE = 65536;

	private MulticastSocket socket;
	private InetAddress groupAddress;
	private NetworkInterface networkInterface;
	private int groupPort;
	private ICommunicationComponentCallback callback;
	private volatile boolean terminated;

	public UdpComponent()
	{
	}

	@Override
	public void connect(String bindAddress, int port, int rxBufferSize, int txBufferSize, int ttl, String multicastGroup, int groupPort, ICommunicationComponentCallback callback, Map<String, String> params, boolean isReceiver) throws IOException
	{
		this.callback = callback;
		this.groupPort = groupPort;
		groupAddress = InetAddress.getByName(multicastGroup);
		InetAddress bind = (null == bindAddress || bindAddress.isEmpty()) ? null : InetAddress.getByName(bindAddress);
		socket = new MulticastSocket(new InetSocketAddress(groupAddress.isMulticastAddress() ? null : bind, port));
		if (null != bind && groupAddress.isMulticastAddress())
		{
			networkInterface = NetworkInterface.getByInetAddress(bind);
			socket.setNetworkInterface(networkInterface);
		}
		// A size of zero or less keeps the system default, and so does a negative ttl below.
		if (rxBufferSize > 0)
			socket.setReceiveBufferSize(rxBufferSize);
		if (txBufferSize > 0)
			socket.setSendBufferSize(txBufferSize);
		if (ttl >= 0)
			socket.setTimeToLive(ttl);
	}

	@Override
	public void joinGroup() throws IOException
	{
		// networkInterface is null when no bind address was given, and then the join uses the
		// socket's default interface.
		if (groupAddress.isMulticastAddress())
			socket.joinGroup(new InetSocketAddress(groupAddress, 0), networkInterface);
	}

	@Override
	public Runnable getRunnable()
	{
		return new Runnable()
		{
			public void run()
			{
				byte[] buffer = new byte[MAX_DATAGRAM_SIZE];
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try
				{
					while (!terminated)
					{
						// Resets the length before each receive, because receive shrinks it to the
						// last datagram's size and a short datagram would otherwise cap the later
						// ones.
						packet.setLength(buffer.length);
						socket.receive(packet);
						callback.onDataRead(buffer, packet.getLength(), packet.getAddress(), packet.getPort());
					}
				}
				catch (IOException e)
				{
					// terminate closes the socket, which makes receive throw, and the flag keeps
					// that expected failure from being reported as a disconnect.
					if (!terminated)
						callback.onDisconnected();
				}
			}
		};
	}

	@Override
	public void sendUdp(byte[] buffer, int offset, int length) throws IOException
	{
		sendUdp(buffer, offset, length, groupAddress, groupPort);
	}

	@Override
	public void sendUdp(byte[] buffer, int offset, int length, InetAddress address, int port) throws IOException
	{
		socket.send(new DatagramPacket(buffer, offset, length, address, port));
	}

	@Override
	public void terminate()
	{
		terminated = true;
		// Closing the socket unblocks a receive that is waiting in the runnable.
		socket.close();
	}
}
