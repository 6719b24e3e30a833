/*
 * No-op IComponent that returns success for every callback, so a subclass overrides only the
 * callbacks it needs.
 */
package com.ralnotro.middleware.system;

import com.ralnotro.middleware.StatusCode;

public class ComponentAdapter implements IComponent 
{
	@Override
	public StatusCode onMessage(HeapMessage message)
	{
		return StatusCode.STATUS_CODE_SUCCESS;
	}

	@Override
	public StatusCode onRequest(HeapMessage message)
	{
		return StatusCode.STATUS_CODE_SUCCESS;
	}

	@Override
	public StatusCode onResponse(HeapMessage message)
	{
		return StatusCode.STATUS_CODE_SUCCESS;
	}
}
