/*
 * Router connection whose runnable does all the blocking work: initiateConnection only stores the
 * target, and connect opens the socket on the component's thread. The runnable then hands each
 * read to the callback and reports a disconnect unless terminate came first. Every socket opened
 * is tracked so that terminate, called from another thread, can close it and so unblock a pending
 * connect or read, while the terminated flag silences the callback and the warning. Sends use the
 * stream that connect stored and lock on it. Subclasses change the transport by overriding connect
 * and write.
 */
package com.ralnotro.middleware.communication.ip;

import com.ralnotro.middleware.communication.ICommunicationComponent;
import com.ralnotro.middleware.communication.ICommunicationComponentCallback;
import com.ralnotro.middleware.communication.TunnelType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Router connection over one blocking TCP socket (ams), or over TLS through the JVM's default SSL
 * socket factory (amss). The runnable connects, then reads until the connection ends.
 */
public class BlockingSocketClient implements ICommunicationComponent
{
	private static final Logger log = Logger.getLogger(BlockingSocketClient.class.getPackage().getName());
	private static final int RX_BUFFER_SIZE = 8192;

	protected final boolean secure;
	protected String host;
	protected int port;
	protected Map<String, String> params;
	protected int connectTimeout;
	private ICommunicationComponentCallback callback;
	/**
	 * Holds each socket opened, plain or TLS, until closeSockets. The copy-on-write list lets
	 * terminate iterate over it while the runnable's thread adds to it.
	 */
	private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();
	/**
	 * Stays null until connect sets it, so a send made earlier fails with "not connected". It is
	 * volatile because sends run on other threads.
	 */
	private volatile OutputStream outputStream;
	private volatile boolean terminated;

	public BlockingSocketClient()
	{
		this(false);
	}

	public BlockingSocketClient(boolean secure)
	{
		this.secure = secure;
	}

	@Override
	public void initiateConnection(String host, int port, ICommunicationComponentCallback callback, Map<String, String> params, int connectTimeout) throws IOException
	{
		this.host = host;
		this.port = port;
		this.callback = callback;
		this.params = params;
		this.connectTimeout = connectTimeout;
	}

	@Override
	public Runnable getRunnable()
	{
		return new Runnable()
		{
			public void run()
			{
				try
				{
					InputStream inputStream = connect();
					// If terminate ran while connect was in progress, onConnected is skipped and
					// so is the read loop.
					if (!terminated)
					{
						callback.onConnected();
						// The one buffer is reused for every read, so the callback must consume
						// the data before it returns.
						byte[] buffer = new byte[RX_BUFFER_SIZE];
						int numRead;
						// Ends at end of stream (-1), or when terminated is seen between reads.
						while (!terminated && (numRead = inputStream.read(buffer)) != -1)
							callback.onDataRead(buffer, numRead);
					}
				}
				catch (IOException e)
				{
					if (!terminated)
						log.warning("Connection to " + host + ":" + port + " failed: " + e.getMessage());
				}
				// Closes the sockets on every path, including a normal end of stream, before the
				// disconnect is reported.
				closeSockets();
				if (!terminated)
					callback.onDisconnected();
			}
		};
	}

	/**
	 * Connects, sets the stream that sends write to, and returns the stream the router's bytes
	 * arrive on.
	 */
	protected InputStream connect() throws IOException
	{
		Socket socket = openSocket(host, port);
		if (secure)
			socket = startTls(socket, host, port);
		setOutputStream(socket.getOutputStream());
		return socket.getInputStream();
	}

	/**
	 * Opens a plain TCP connection, closed again by terminate.
	 */
	protected Socket openSocket(String host, int port) throws IOException
	{
		Socket socket = new Socket();
		// The socket is added before connecting so that terminate can close it during a long
		// connect.
		sockets.add(socket);
		socket.connect(new InetSocketAddress(host, port), connectTimeout);
		return socket;
	}

	/**
	 * Layers TLS over a connected socket and completes the handshake.
	 */
	protected Socket startTls(Socket socket, String host, int port) throws IOException
	{
		// With autoClose true, closing the TLS socket also closes the underlying socket.
		SSLSocket sslSocket = (SSLSocket)((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(socket, host, port, true);
		sockets.add(sslSocket);
		sslSocket.startHandshake();
		return sslSocket;
	}

	protected void setOutputStream(OutputStream outputStream)
	{
		this.outputStream = outputStream;
	}

	/**
	 * Writes one buffer to the stream; a subclass may frame it.
	 */
	protected void write(OutputStream outputStream, byte[] buffer, int offset, int length) throws IOException
	{
		outputStream.write(buffer, offset, length);
	}

	@Override
	public void send(byte[] buffer, int offset, int length) throws IOException
	{
		OutputStream outputStream = getOutputStream();
		// Both send overloads lock the same stream object, so concurrent sends never interleave
		// their bytes.
		synchronized (outputStream)
		{
			write(outputStream, buffer, offset, length);
			outputStream.flush();
		}
	}

	@Override
	public void send(List<byte[]> buffers) throws IOException
	{
		OutputStream outputStream = getOutputStream();
		synchronized (outputStream)
		{
			for (byte[] buffer : buffers)
				write(outputStream, buffer, 0, buffer.length);
			outputStream.flush();
		}
	}

	private OutputStream getOutputStream() throws IOException
	{
		// Reads the volatile field once, so the null check and the write use the same stream.
		OutputStream outputStream = this.outputStream;
		if (outputStream == null)
			throw new IOException("not connected");
		return outputStream;
	}

	@Override
	public void setTcpNoDelay(int flag) throws IOException
	{
		for (Socket socket : sockets)
			if (socket.isConnected() && !socket.isClosed())
				socket.setTcpNoDelay(flag == 1);
	}

	@Override
	public TunnelType getTunnelType()
	{
		return secure ? TunnelType.SECURE_SOCKET : TunnelType.NONE;
	}

	@Override
	public void terminate()
	{
		terminated = true;
		closeSockets();
	}

	private void closeSockets()
	{
		for (Socket socket : sockets)
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				// closing anyway
			}
		}
	}
}
