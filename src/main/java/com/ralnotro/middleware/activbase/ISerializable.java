package com.ralnotro.middleware.activbase;

/**
 * Objects that write themselves to a MessageBuilder and read themselves back from a
 * MessageValidator. deserialize must read fields in the same order serialize writes them.
 */
public interface ISerializable
{
    /**
     * Serializes the object into the passed in MessageBuilder.
     * 
     * @param messageBuilder 
     */
    public void serialize(MessageBuilder messageBuilder) throws MiddlewareException;
    
    /**
     * Deserializes and populates the object from the passed in MessageValidator.
     * 
     * @param messageValidator 
     */
    public void deserialize(MessageValidator messageValidator) throws MiddlewareException;
};
