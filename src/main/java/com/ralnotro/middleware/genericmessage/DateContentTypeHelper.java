/*
 * Maps a Date to the date content type when it is initialized, and to the undefined-field type
 * when it is not. In the undefined case only the header is written. On read, any content type
 * other than undefined makes the Date parse its own length and body. An undefined header returns a
 * new, uninitialized Date.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.fieldtypes.Date;

class DateContentTypeHelper<T> implements ContentTypeHelper<Date> {
    @Override
    public ContentType getContentType(Date field) {
        if (field.isInitialized()) {
            return ContentType.CONTENT_TYPE_DATE;
        }
        return ContentType.CONTENT_TYPE_UNDEFINED_FIELD;
    }

    @Override
    public int getLengthLength(Date field) {
        // Only the header length bits use this value. The body, including its own length, is
        // written by serializeLengthAndBody.
        return 1;
    }

    @Override
    public void serialize(MessageBuilder messageBuilder, int lengthLength, Date field) throws MiddlewareException {
        if (field.isInitialized()) {
            field.serializeLengthAndBody(messageBuilder);
        }
    }

    @Override
    public Date deserialize(MessageValidator messageValidator, ContentType contentType, int lengthLength) throws MiddlewareException {
        Date fieldType = new Date();

        // XXX: Check the proper type
        if (ContentType.CONTENT_TYPE_UNDEFINED_FIELD != contentType) {
            fieldType.deserializeLengthAndBody(messageValidator);
        }

        return fieldType;
    }
}
