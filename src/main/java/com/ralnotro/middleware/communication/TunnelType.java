package com.ralnotro.middleware.communication;

/**
 * How a communication component carries the router connection.
 */
public enum TunnelType
{
	/** Plain TCP socket */
	NONE,
	/** TLS socket */
	SECURE_SOCKET,
	/** HTTP tunnel */
	HTTP_T2,
	/** HTTP tunnel over TLS */
	HTTP_T2_SECURE
}
