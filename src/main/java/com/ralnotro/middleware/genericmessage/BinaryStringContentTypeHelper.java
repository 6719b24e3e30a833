/*
 * Maps a BinaryString to the binary-string content type when it is initialized, and to the
 * undefined-field type when it is not. In the undefined case only the header is written, with no
 * body. On read, any content type other than undefined makes the BinaryString parse its own length
 * and body. An undefined header returns a new, uninitialized instance.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.fieldtypes.BinaryString;

class BinaryStringContentTypeHelper<T> implements ContentTypeHelper<BinaryString> {
    @Override
    public ContentType getContentType(BinaryString field) {
        if (field.isInitialized()) {
            return ContentType.CONTENT_TYPE_BINARY_STRING;
        }
        return ContentType.CONTENT_TYPE_UNDEFINED_FIELD;
    }

    @Override
    public int getLengthLength(BinaryString field) {
        // The value only fills the header length bits. The body, including its own length, is
        // written by serializeLengthAndBody.
        return 1;
    }

    @Override
    public void serialize(MessageBuilder messageBuilder, int lengthLength, BinaryString field) throws MiddlewareException {
        if (field.isInitialized()) {
            field.serializeLengthAndBody(messageBuilder);
        }
    }

    @Override
    public BinaryString deserialize(MessageValidator messageValidator, ContentType contentType, int lengthLength) throws MiddlewareException {
        BinaryString fieldType = new BinaryString();

        // XXX: Check the proper type
        if (ContentType.CONTENT_TYPE_UNDEFINED_FIELD != contentType) {
            fieldType.deserializeLengthAndBody(messageValidator);
        }

        return fieldType;
    }
}
