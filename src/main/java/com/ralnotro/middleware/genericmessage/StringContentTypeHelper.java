/*
 * Encodes a String as a little-endian byte-count prefix followed by the bytes from
 * String.getBytes, and decodes it from the validator's message buffer.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.activbase.SmallestIntegralSize;

class StringContentTypeHelper<T> implements ContentTypeHelper<String> {
    @Override
    public ContentType getContentType(String value) {
        return ContentType.CONTENT_TYPE_STRING;
    }

    @Override
    public int getLengthLength(String value) {
        // A null string is written as an empty one, so it decodes as "" rather than null.
        if (value == null)
            value = "";

        // The width comes from the encoded byte count, not the character count, and the two differ
        // for multi-byte text. getBytes and the String constructor in deserialize both use the
        // platform default charset.
        return SmallestIntegralSize.getSmallestIntegralSize(value.getBytes().length);
    }

    @Override
    public void serialize(MessageBuilder messageBuilder, int lengthLength, String value) throws MiddlewareException {
        if (value == null)
            value = "";

        // This must produce the same bytes getLengthLength measured, or the prefix width chosen
        // there may not hold this length.
        byte[] bytes = value.getBytes();
        messageBuilder.appendUIntegral(bytes.length, lengthLength, MessageHandler.Endian.ENDIAN_LITTLE);
        messageBuilder.appendBytes(bytes, 0, bytes.length);
    }

    @Override
    public String deserialize(MessageValidator messageValidator, ContentType contentType, int lengthLength) throws MiddlewareException {

        if (ContentType.CONTENT_TYPE_STRING == contentType) {
            int length = (int) messageValidator.validateUnsignedBinaryIntegral(lengthLength, MessageHandler.Endian.ENDIAN_LITTLE);
            // validateBytes returns the offset of the bytes it consumed, which indexes into
            // getMessage().
            int offset = messageValidator.validateBytes(length);
            return new String(messageValidator.getMessage(), offset, length);
        } else {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
        }
    }
}
