/*
 * Carries a Long as a signed integer in the smallest of 1, 2, 4 or 8 bytes that holds it. That
 * width goes into the header length bits, and the body is the value in that many little-endian
 * bytes. On read, the header width tells the validator how many bytes to read back as a signed
 * value. A non-int content type is rejected.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

class Int32ContentTypeHelper<T> implements ContentTypeHelper<Long> {
    @Override
    public ContentType getContentType(Long field) {
        return ContentType.CONTENT_TYPE_INT;
    }

    @Override
    public int getLengthLength(Long field) {
        // The body width is the smallest signed size that holds the value. The same number goes
        // into the header length bits.
        if (field >= Byte.MIN_VALUE && field <= Byte.MAX_VALUE)
            return 1;
        // Examples: 100 fits a byte, giving 1. 300 and -129 fall outside the byte range but fit a
        // short, giving 2. 40000 gives 4.
        if (field >= Short.MIN_VALUE && field <= Short.MAX_VALUE)
            return 2;
        // A value above Integer.MAX_VALUE, such as 3000000000, gives 8.
        return (field >= Integer.MIN_VALUE && field <= Integer.MAX_VALUE) ? 4 : 8;
    }

    @Override
    public void serialize(MessageBuilder messageBuilder, int lengthLength,
            Long field) throws MiddlewareException {
        // FieldContainer passes the width chosen by getLengthLength, so the body length matches
        // the header.
        messageBuilder.appendUIntegral(field, lengthLength, MessageHandler.Endian.ENDIAN_LITTLE);
    }

    @Override
    public Long deserialize(MessageValidator messageValidator,
            ContentType contentType, int lengthLength)
            throws MiddlewareException {
        if (ContentType.CONTENT_TYPE_INT == contentType) {
            return messageValidator.validateSignedBinaryIntegral(lengthLength, MessageHandler.Endian.ENDIAN_LITTLE);
        }
        // Reached for any content type other than int, including undefined.
        throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
    }
}
