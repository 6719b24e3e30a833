/*
 * Reads an open-service reply as a service id string followed by 16 bytes that are consumed but
 * not kept, matching the reserved block OpenServiceRequest writes for version 1 and below; writing
 * this reply throws.
 */
package com.ralnotro.middleware.service;

import com.ralnotro.middleware.activbase.ISerializable;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

/**
 * Open service response format
 */
public class OpenServiceResponse implements ISerializable
{
    /**
     * Service ID
     */
    private String serviceId;
    
    /* (non-Javadoc)
     * @see com.ralnotro.middleware.activbase.ISerializable#serialize(com.ralnotro.middleware.activbase.MessageBuilder)
     */
    @Override
    public void serialize(MessageBuilder messageBuilder) throws MiddlewareException
    {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.ralnotro.middleware.activbase.ISerializable#deserialize(com.ralnotro.middleware.activbase.MessageValidator)
     */
    @Override
    public void deserialize(MessageValidator messageValidator) throws MiddlewareException
    {
        // The layout is chosen by the request class's static current version, declared as 1, not
        // by a version read from this message.
        if (OpenServiceRequest.currentVersion <= 1)
        {
            serviceId = messageValidator.validateString();
            messageValidator.validateBytes(16);
        }
    }
}
