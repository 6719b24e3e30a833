/*
 * Carries a Boolean entirely in the field header: the length bits hold 1 for false and 2 for true.
 * No body is written or read. On read, those numbers map back to the Boolean. Any other length is
 * an INVALID_FORMAT error, and a non-bool content type is an INVALID_FIELD_TYPE error.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

class BooleanContentTypeHelper<T> implements ContentTypeHelper<Boolean> {
    @Override
    public ContentType getContentType(Boolean b) {
        return ContentType.CONTENT_TYPE_BOOL;
    }

    @Override
    public int getLengthLength(Boolean b) {
        // FieldContainer encodes this number into the header's length bits. deserialize receives
        // it back after lengthBitsToIntegralLength, where 2 means true and 1 means false.
        return (b ? 2 : 1);
    }

    @Override
    public void serialize(MessageBuilder messageBuilder, int numberOfBytes, Boolean field) throws MiddlewareException {
        // There is no body so this becomes a no-op
    }

    @Override
    public Boolean deserialize(MessageValidator messageValidator, ContentType contentType, int numberOfBytes) throws MiddlewareException {
        if (ContentType.CONTENT_TYPE_BOOL == contentType) {
            switch (numberOfBytes) {
                case 1:
                    return false;
                case 2:
                    return true;
                default:
                    throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
            }
        } else {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
        }
    }
}
