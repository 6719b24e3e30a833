/*
 * Writes a SystemInfo as an object field: a four-byte little-endian body length followed by
 * whatever SystemInfo.serializeGeneric appends. Reading one back always throws
 * STATUS_CODE_NOT_SUPPORTED.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.service.SystemInfo;

public class SystemInfoContentTypeHelper<T> implements ContentTypeHelper<SystemInfo> {

    @Override
    public ContentType getContentType(SystemInfo value) {
        return ContentType.CONTENT_TYPE_OBJECT;
    }

    @Override
    public int getLengthLength(SystemInfo value) {
        // Fixed at four because the length slot is written before the body size is known, so it
        // cannot be sized to fit the body.
        return 4;
    }

    @Override
    public void serialize(MessageBuilder messageBuilder, int lengthLength, SystemInfo value) throws MiddlewareException {
        // Write a placeholder length, serialize the body, then patch in the real length
        int serializedLengthOffset = messageBuilder.getLength();
        messageBuilder.appendUIntegral(0L, lengthLength, MessageHandler.Endian.ENDIAN_LITTLE);
        int serializedBodyOffset = messageBuilder.getLength();
        value.serializeGeneric(messageBuilder);
        // Example: a slot starting at offset 10 puts the body at 14, and a body ending at 50 gives
        // a length of 36.
        int serializedLength = messageBuilder.getLength() - serializedBodyOffset;
        int savedLength = messageBuilder.getLength();
        // Moving the length back to the slot makes the next append overwrite the zero placeholder.
        // Restoring savedLength afterwards returns the builder to the end of the body.
        messageBuilder.setLength(serializedLengthOffset);
        messageBuilder.appendUIntegral(serializedLength, lengthLength, MessageHandler.Endian.ENDIAN_LITTLE);
        messageBuilder.setLength(savedLength);
    }

    @Override
    public SystemInfo deserialize(MessageValidator messageValidator, ContentType contentType, int lengthLength) throws MiddlewareException {
        throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_SUPPORTED);
    }
}
