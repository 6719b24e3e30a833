/*
 * Writes a Long as an unsigned integral field, using only as many little-endian bytes as its value
 * needs, and reads it back only from a UINT content type.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.activbase.SmallestIntegralSize;

class UInt32ContentTypeHelper<T> implements ContentTypeHelper<Long> {

    @Override
    public ContentType getContentType(Long value) {
        return ContentType.CONTENT_TYPE_UINT;
    }

    @Override
    public int getLengthLength(Long value) {
        // The value itself decides the width, so small numbers take fewer bytes than the full
        // long.
        return SmallestIntegralSize.getSmallestIntegralSize(value);
    }

    @Override
    public void serialize(MessageBuilder messageBuilder, int lengthLength, Long value) throws MiddlewareException {
        // Writes lengthLength bytes, low byte first.
        messageBuilder.appendUIntegral(value, lengthLength, MessageHandler.Endian.ENDIAN_LITTLE);
    }

    @Override
    public Long deserialize(MessageValidator messageValidator, ContentType contentType, int lengthLength) throws MiddlewareException {
        if( ContentType.CONTENT_TYPE_UINT == contentType) {
            // The value read is returned as a Long without narrowing; any other content type
            // throws STATUS_CODE_INVALID_FIELD_TYPE.
            return messageValidator.validateUnsignedBinaryIntegral(lengthLength, MessageHandler.Endian.ENDIAN_LITTLE);
        } else {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
        }
    }
}
