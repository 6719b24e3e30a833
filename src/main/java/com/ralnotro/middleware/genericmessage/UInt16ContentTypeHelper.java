/*
 * Writes a Character as an unsigned integral field, using only as many little-endian bytes as its
 * value needs, and reads it back from a UINT content type.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.activbase.SmallestIntegralSize;

class UInt16ContentTypeHelper<T> implements ContentTypeHelper<Character> {
    @Override
    public ContentType getContentType(Character value) {
        return ContentType.CONTENT_TYPE_UINT;
    }

    @Override
    public int getLengthLength(Character value) {
        // The char's numeric value decides the width, so small values take fewer bytes; a null
        // value fails on unboxing.
        return SmallestIntegralSize.getSmallestIntegralSize(value.charValue());
    }

    @Override
    public void serialize(MessageBuilder messageBuilder, int lengthLength, Character value) throws MiddlewareException {
        // Writes lengthLength bytes, low byte first.
        messageBuilder.appendUIntegral(value.charValue(), lengthLength, MessageHandler.Endian.ENDIAN_LITTLE);
    }

    @Override
    public Character deserialize(MessageValidator messageValidator, ContentType contentType, int lengthLength) throws MiddlewareException {
        if( ContentType.CONTENT_TYPE_UINT == contentType) {
            // The value read is narrowed to char, which keeps its low 16 bits; any other content
            // type throws STATUS_CODE_INVALID_FIELD_TYPE.
            return (char) messageValidator.validateUnsignedBinaryIntegral(lengthLength, MessageHandler.Endian.ENDIAN_LITTLE);
        } else {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
        }
    }
}
