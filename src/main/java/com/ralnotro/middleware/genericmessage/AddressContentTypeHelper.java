/*
 * Moves an Address to and from a message as an object-typed entry with a one-byte length length.
 * The body is a length prefix followed by the address's own serialized bytes. On read, the prefix
 * is checked against the number of bytes the address actually consumed, so a declared size that
 * disagrees with the real body is rejected.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.system.Address;

class AddressContentTypeHelper<T> implements ContentTypeHelper<Address> {
    @Override
    public ContentType getContentType(Address t) {
        return ContentType.CONTENT_TYPE_OBJECT;
    }

    @Override
    public int getLengthLength(Address t) {
        return 1;
    }

    @Override
    public void serialize(MessageBuilder messageBuilder, int lengthLength, Address field) throws MiddlewareException {
        // The prefix carries the address's serialized length so that deserialize can verify the
        // body it reads. It is written in lengthLength bytes, which FieldContainer takes from
        // getLengthLength and so is 1 here.
        messageBuilder.appendUIntegral(field.getSerializedLength(), lengthLength, MessageHandler.Endian.ENDIAN_LITTLE);
        field.serialize(messageBuilder);
    }

    @Override
    public Address deserialize(MessageValidator messageValidator,
            ContentType contentType, int lengthLength)
            throws MiddlewareException {
        Address address = new Address();

        if (ContentType.CONTENT_TYPE_OBJECT == contentType) {
            int messageBodyLength = (int)messageValidator.validateUnsignedBinaryIntegral(lengthLength, MessageHandler.Endian.ENDIAN_LITTLE);
            int oldOffset = messageValidator.getOffset();
            address.deserialize(messageValidator);
            // The offset advance is the number of bytes Address.deserialize read. For example, a
            // prefix of 12 with a body that reads only 10 bytes fails with INVALID_FORMAT.
            if (messageBodyLength != messageValidator.getOffset() - oldOffset) {
                throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
            }
        }
        else {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
        }

        return address;
    }
}
