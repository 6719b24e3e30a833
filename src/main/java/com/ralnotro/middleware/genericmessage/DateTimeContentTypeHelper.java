/*
 * Maps a DateTime to the date-time content type when it is initialized, and to the undefined-field
 * type when it is not. In the undefined case no body follows the header. On read, any content type
 * other than undefined makes the DateTime parse its own length and body. An undefined header
 * leaves a new, uninitialized DateTime.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.fieldtypes.DateTime;

class DateTimeContentTypeHelper<T> implements ContentTypeHelper<DateTime> {
    @Override
    public ContentType getContentType(DateTime field) {
        if (field.isInitialized()) {
            return ContentType.CONTENT_TYPE_DATE_TIME;
        }
        return ContentType.CONTENT_TYPE_UNDEFINED_FIELD;
    }

    @Override
    public int getLengthLength(DateTime field) {
        // This fixed value goes only into the header length bits. The body and its length are
        // produced by serializeLengthAndBody.
        return 1;
    }

    @Override
    public void serialize(MessageBuilder messageBuilder, int lengthLength, DateTime field) throws MiddlewareException {
        if (field.isInitialized()) {
            field.serializeLengthAndBody(messageBuilder);
        }
    }

    @Override
    public DateTime deserialize(MessageValidator messageValidator, ContentType contentType, int lengthLength) throws MiddlewareException {
        DateTime fieldType = new DateTime();

        // XXX: Check the proper type
        if (ContentType.CONTENT_TYPE_UNDEFINED_FIELD != contentType) {
            fieldType.deserializeLengthAndBody(messageValidator);
        }

        return fieldType;
    }
}
