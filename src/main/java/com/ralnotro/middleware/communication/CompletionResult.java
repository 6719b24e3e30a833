package com.ralnotro.middleware.communication;

/**
 * The outcome of handling data from a communication component.
 */
public enum CompletionResult
{
	COMPLETION_RESULT_OK,
	COMPLETION_RESULT_CLOSE_SOCKET
}
