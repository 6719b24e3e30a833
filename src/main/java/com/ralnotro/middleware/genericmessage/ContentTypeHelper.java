package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

/**
 * Converts a field value of type T to and from a header content type, a length value and a body.
 * The value from getLengthLength is packed into the header length bits and then passed to
 * serialize unchanged. deserialize receives the length decoded from those bits. A helper may use
 * that length as the value itself, as the Boolean helper does.
 */
public interface ContentTypeHelper<T> {
    /**
     * This method retrieves the {@code ContentType} for the supplied object.
     *
     * @param fieldValue The object to determine the {@code ContentType} of.
     * @return The {@code ContentType} of the object.  This cannot be {@code CONTENT_TYPE_NULL_POINTER}.
     */
    ContentType getContentType(T fieldValue);

    /**
     * Get the number of bytes required to store the length of the object.  Note,
     * bytes are not the same as bits.  Therefore, a return value of 2 indicates
     * that the field has a length that can be stored in 16 bits.
     *
     * @param fieldValue The object to determine the number of bytes required to store
     *                   the length of the object.
     * @return The number of bytes required to store the length of the object.
     */
    int getLengthLength(T fieldValue);

    /**
     * Serialize the given field value.
     *
     * @param messageBuilder The MessageBuilder to serialize the value to.
     * @param numberOfBytes  The number of bytes used to store the length of the
     *                       object.
     * @param fieldValue     The object to serialize.
     * @throws MiddlewareException Thrown if an error occurs while serializing the
     *                             field type.
     */
    void serialize(MessageBuilder messageBuilder, int numberOfBytes, T fieldValue) throws MiddlewareException;

    /**
     * Deserialize the given field for this object.
     *
     * @param messageValidator The MessageValidator to deserialize the value from.
     * @param contentType      The type of content.
     * @param numberOfBytes    The number of bytes used to store the length of the
     *                         object.
     * @return The object corresponding to the serialized value.
     * @throws MiddlewareException Thrown if an error occurs while deserializing the
     *                             field type.
     */
    T deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes) throws MiddlewareException;
}
