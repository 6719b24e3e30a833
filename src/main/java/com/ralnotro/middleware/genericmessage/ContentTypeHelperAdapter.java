/*
 * Implements every helper method as a do-nothing default. It reports the object content type and a
 * length length of 0, writes no body, and deserializes to null. A subclass can override just the
 * methods it needs.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

public class ContentTypeHelperAdapter<T> implements ContentTypeHelper<T> {
    @Override
    public T deserialize(MessageValidator messageValidator,
            ContentType contentType, int numberOfBytes)
            throws MiddlewareException {
        // Nothing is consumed from the validator, so a Reference filled through this default ends
        // up holding null.
        return null;
    }

    @Override
    public ContentType getContentType(T fieldValue) {
        return ContentType.CONTENT_TYPE_OBJECT;
    }

    @Override
    public int getLengthLength(T fieldValue) {
        return 0;
    }

    @Override
    public void serialize(MessageBuilder messageBuilder, int numberOfBytes,
            T fieldValue) throws MiddlewareException {
    }
}
