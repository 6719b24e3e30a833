/*
 * Callbacks for a component fed HeapMessages as responses, requests or plain messages; each
 * reports a status code.
 */
package com.ralnotro.middleware.system;

import com.ralnotro.middleware.StatusCode;

public interface IComponent
{
	StatusCode onResponse(HeapMessage heapMessage);
	StatusCode onRequest(HeapMessage heapMessage);
	StatusCode onMessage(HeapMessage heapMessage);
}
