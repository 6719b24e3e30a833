package com.ralnotro.middleware.communication.ip;

import com.ralnotro.middleware.communication.TunnelType;
import com.ralnotro.middleware.service.ProxyConnectionProperties;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Random;

/**
 * Router connection through HTTP tunneling, dual (amst2), or the same over TLS (amst2s): two
 * long-running HTTP/1.1 exchanges, one for each direction, paired by a session id.
 *
 * <pre>
 * router to client:  GET /t2/SESSION/rx HTTP/1.1
 *                    the router answers 200 at once; the body, until the connection closes, is
 *                    the router's byte stream
 * client to router:  POST /t2/SESSION/tx HTTP/1.1 with Transfer-Encoding: chunked
 *                    each send is one chunk of the client's byte stream; the router answers when
 *                    the stream ends
 * </pre>
 *
 * With activ.proxyHost and activ.proxyPort set, both exchanges go through that HTTP proxy: plain
 * requests in absolute form, TLS inside a CONNECT tunnel. When activ.proxyAuthorization is
 * "basic", each request to the proxy carries Basic Proxy-Authorization made from activ.proxyUser
 * and activ.proxyPassword. A status other than 200 fails the connection.
 */
public class HttpT2ASocketClient extends BlockingSocketClient
{
	private static final Random random = new Random();

	public HttpT2ASocketClient(boolean secure)
	{
		super(secure);
	}

	@Override
	protected InputStream connect() throws IOException
	{
		String path = "/t2/" + Long.toHexString(random.nextLong() >>> 1);

		Socket rxSocket = openTunnelSocket();
		rxSocket.getOutputStream().write(buildRequestHeader("GET", path + "/rx", ""));
		InputStream inputStream = new BufferedInputStream(rxSocket.getInputStream());
		readResponseHeader(inputStream);

		Socket txSocket = openTunnelSocket();
		OutputStream outputStream = txSocket.getOutputStream();
		outputStream.write(buildRequestHeader("POST", path + "/tx", "Transfer-Encoding: chunked\r\n"));
		outputStream.flush();
		setOutputStream(outputStream);
		return inputStream;
	}

	/**
	 * Writes the buffer as one chunk.
	 */
	@Override
	protected void write(OutputStream outputStream, byte[] buffer, int offset, int length) throws IOException
	{
		if (length == 0)
			return;
		outputStream.write((Integer.toHexString(length) + "\r\n").getBytes(StandardCharsets.US_ASCII));
		outputStream.write(buffer, offset, length);
		outputStream.write(CRLF);
	}

	@Override
	public TunnelType getTunnelType()
	{
		return secure ? TunnelType.HTTP_T2_SECURE : TunnelType.HTTP_T2;
	}

	private static final byte[] CRLF = {'\r', '\n'};

	private String getProxyHost()
	{
		String proxyHost = params == null ? null : params.get(ProxyConnectionProperties.PROXY_HOST_PROPERTY_NAME);
		return proxyHost == null || proxyHost.isEmpty() ? null : proxyHost;
	}

	private String getProxyAuthorizationHeader()
	{
		if (!"basic".equalsIgnoreCase(params.get(ProxyConnectionProperties.PROXY_AUTHORIZATION_PROPERTY_NAME)))
			return "";
		String credentials = params.get(ProxyConnectionProperties.PROXY_USER_PROPERTY_NAME) + ":" + params.get(ProxyConnectionProperties.PROXY_PASSWORD_PROPERTY_NAME);
		return "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)) + "\r\n";
	}

	/**
	 * Opens a connection that requests to the router can be written to: directly, through the
	 * proxy, and inside TLS for amst2s.
	 */
	private Socket openTunnelSocket() throws IOException
	{
		String proxyHost = getProxyHost();
		if (proxyHost == null)
		{
			Socket socket = openSocket(host, port);
			return secure ? startTls(socket, host, port) : socket;
		}

		String proxyPort = params.get(ProxyConnectionProperties.PROXY_PORT_PROPERTY_NAME);
		Socket socket = openSocket(proxyHost, proxyPort == null ? 80 : Integer.parseInt(proxyPort));
		if (!secure)
			return socket;

		String authority = host + ":" + port;
		socket.getOutputStream().write(("CONNECT " + authority + " HTTP/1.1\r\nHost: " + authority + "\r\n"
				+ getProxyAuthorizationHeader() + "\r\n").getBytes(StandardCharsets.US_ASCII));
		// Read the answer byte by byte, so that nothing of the TLS stream is taken from the socket.
		readResponseHeader(socket.getInputStream());
		return startTls(socket, host, port);
	}

	private byte[] buildRequestHeader(String method, String path, String headers)
	{
		String authority = host + ":" + port;
		// Plain requests through a proxy name the router in absolute form.
		boolean isProxied = !secure && getProxyHost() != null;
		String target = isProxied ? "http://" + authority + path : path;
		return (method + " " + target + " HTTP/1.1\r\nHost: " + authority + "\r\n"
				+ (isProxied ? getProxyAuthorizationHeader() : "")
				+ "Content-Type: application/octet-stream\r\nCache-Control: no-cache\r\n" + headers + "\r\n")
				.getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * Reads a response header up to its empty line; a status other than 200 fails.
	 */
	private static void readResponseHeader(InputStream inputStream) throws IOException
	{
		StringBuilder header = new StringBuilder();
		while (header.length() < 4 || !header.substring(header.length() - 4).equals("\r\n\r\n"))
		{
			int c = inputStream.read();
			if (c == -1)
				throw new IOException("connection closed in the HTTP response header");
			header.append((char)c);
		}
		String statusLine = header.substring(0, header.indexOf("\r\n"));
		String[] parts = statusLine.split(" ");
		if (parts.length < 2 || !parts[1].equals("200"))
			throw new IOException("HTTP tunnel refused: " + statusLine);
	}
}
