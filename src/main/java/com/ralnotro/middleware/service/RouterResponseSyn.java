package com.ralnotro.middleware.service;

import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.system.Address;

/**
 * RouterResponseSyn is a placeholder for a Client SYN serializable type (syn when connecting to the router from a client)
 */
public class RouterResponseSyn
{
    /**
     * The resolved address for the path provided in the request syn
     */
    public final Address resolvedAddress = new Address();
    
    /**
     * Whether the resolved circuit is local
     */
    private boolean isLocalCircuit;

    /**
     * Deserializes this instance
     * 
     * @param messageValidator
     *            MessageValidator object to deserialize from
     * @throws
     *            MiddlewareException in case of serialization error
     */
    public void deserialize(MessageValidator messageValidator) throws MiddlewareException
    {
        // Resolved address
        resolvedAddress.deserialize(messageValidator);

        // The order must match the sender: the address comes first, then a boolean. The flag is
        // kept privately and has no accessor.
        isLocalCircuit = messageValidator.validateBoolean();
    }
}
