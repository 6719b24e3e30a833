package com.ralnotro.middleware.activbase;

import com.ralnotro.middleware.StatusCode;

/**
 * Checked exception carrying the middleware status code of the failure. Without a message of its
 * own, the message is the status code's display name.
 */
public class MiddlewareException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final StatusCode statusCode;

	public MiddlewareException(StatusCode statusCode)
	{
		this(statusCode, null);
	}

	public MiddlewareException(StatusCode statusCode, String message)
	{
		super(message == null ? String.valueOf(statusCode) : statusCode + ": " + message);
		this.statusCode = statusCode;
	}

	public StatusCode getStatusCode()
	{
		return statusCode;
	}
}
