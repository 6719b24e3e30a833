/*
 * Defines the contract every field type follows: an object is either uninitialized or holds a
 * value, and it is moved through MessageBuilder and MessageValidator in two binary forms and one
 * text form. serialize and deserialize work on a bare body whose width limit the caller supplies.
 * serializeLengthAndBody and deserializeLengthAndBody handle each type's own self-delimiting form.
 * fromString parses text, either from a String or from a MessageValidator's remaining bytes.
 * assign copies state between instances and is expected to fail when getType differs.
 * getSerializedLength reports the space serialize needs, so callers can size a builder before
 * writing.
 */
package com.ralnotro.middleware.fieldtypes;

import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

/**
 * Defines the base interface for the Field Type class hierarchy
 *
 */
public interface IFieldType
{
    /**
     * 0xFFFFFFFFL is the largest unsigned 32-bit value. The implementations pass it as the limit
     * when a caller gives no maximum, so it acts as "no limit" rather than as a real size.
     */
    static final long MAX_SERIALIZED_BODY_LENGTH_UNDEFINED = 0xFFFFFFFFL;

    /**
     * Returns TRUE if initialized
     * @return initialized
     */
    public boolean isInitialized();

    /**
     * Resets object to be uninitialized
     */
    public void reset();

    /**
     * Clears object to native state
     */
    public void clear();

    /**
     * Generates a string that can be used for trace logging
     * @return String
     */
    public String toString();

    /**
     * Returns the Field Type.  This value is set by the derived class.
     * @return type
     */
    public short getType();

    /**
     * Deserialize length and body from a MessageValidator
     * @param messageValidator Message validator
     * @param maxSerializedBodyLength Maximum Serialized Body Length
     * @throws MiddlewareException on validation error
     */
    public void deserializeLengthAndBody(MessageValidator messageValidator, long maxSerializedBodyLength) throws MiddlewareException;

    /**
     * Deserialize length and body from a MessageValidator
     * @param messageValidator Message validator
     * @throws MiddlewareException on validation error
     */
    public void deserializeLengthAndBody(MessageValidator messageValidator) throws MiddlewareException;

    /**
     * Deserialize from a MessageValidator with a maximum serialized length.
     * Deserializes the body based on the maximum serialized length passed in
     * @param messageValidator Message validator
     * @param maxSerializedLength Maximum Serialized Length
     * @throws MiddlewareException on validation error
     */
    public void deserialize(MessageValidator messageValidator, long maxSerializedLength) throws MiddlewareException;

    /**
     * Assign from another IFieldType
     * @param fieldType field type
     * @throws MiddlewareException on validation error
     */
    public void assign(IFieldType fieldType) throws MiddlewareException;

    /**
     * Deserialize from a MessageValidator with a variable length
     * Length calculated on the basis of the remaining length in the MessageValidator
     * @param messageValidator Message validator to deserialize
     * @throws MiddlewareException on Validation error
     */
    public void fromString(MessageValidator messageValidator) throws MiddlewareException;

    /**
     * Deserialize from a String to a variable length
     * @param string String to deserialize
     * @throws MiddlewareException on Parsing error
     */
    public void fromString(String string) throws MiddlewareException;

    /**
     * Returns the from string format
     * @return Returns "" (empty string) to indicate that this type cannot be used in the @n field of an ActivMessagingReferenceBuffer
     */
    public String getFromStringFormat();

    /**
     * Retrieves the maximum serialized length (maximum of the length field and the body)
     * @return Maximum serialized Length
     */
    public long getSerializedLength();

    /**
     * Serializes the type to the message builder
     * @param messageBuilder Message builder used to serialize the type to
     * @param maxLength maximum length of the type (only used for variable leb types to determine the maximum size of the length field)
     * @throws MiddlewareException on validation error
     */
    public void serialize(MessageBuilder messageBuilder, long maxLength) throws MiddlewareException;

    /**
     * Serialize with the length prepended
     * @param messageBuilder MessageBuilder to serialize into
     * @throws MiddlewareException on validation error
     */
    public void serializeLengthAndBody(MessageBuilder messageBuilder) throws MiddlewareException;
}
