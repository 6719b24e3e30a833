/*
 * Pairs a Field descriptor with a current value and moves the pair to and from a message. Writing
 * emits an optional field id byte, then one header byte that packs the content type and the
 * encoded length length, then whatever body the field's ContentTypeHelper writes. Reading consumes
 * the header byte and decodes both parts. A null-pointer content type stores null; any other type
 * asks the helper to build the value. The decoded content type is returned to the caller.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

public abstract class FieldContainer<T> {
    private Field field;
    private T value;

    public FieldContainer(Field field, T value) {
        this.field = field;
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public Field getField() {
        return field;
    }

    public void serializeFieldIdHeaderBody(MessageBuilder messageBuilder) throws MiddlewareException {
        // The id takes one unsigned byte ahead of the header, while serializeFieldHeaderBody alone
        // omits it, as inside map entries.
        messageBuilder.appendUByte(field.getFieldId());
        serializeFieldHeaderBody(messageBuilder);
    }

    public void serializeFieldHeaderBody(MessageBuilder messageBuilder) throws MiddlewareException {
        // The length length is computed once and passed both to the header and to the helper's
        // serialize, so the header and the body agree on the width.
        int lengthLength = ((ContentTypeHelper)field.getContentTypeHelper()).getLengthLength(value);
        byte fieldHeader = 0;
        // The header starts at zero, and the two bit groups are set in turn, so each group holds
        // only the content type id or the encoded length.
        fieldHeader = FieldHeader.contentType.set(fieldHeader, ((ContentTypeHelper)field.getContentTypeHelper()).getContentType(value).getId());
        fieldHeader = FieldHeader.length.set(fieldHeader, FieldHeader.integralLengthToLengthBits(lengthLength));
        messageBuilder.appendUByte(fieldHeader);
        ((ContentTypeHelper)field.getContentTypeHelper()).serialize(messageBuilder, lengthLength, value);
    }

    public ContentType deserializeFieldHeaderBody(MessageValidator messageValidator) throws MiddlewareException {
        byte fieldHeader = messageValidator.validateByteCopy();
        // The header is split out so that a caller that has already read the header byte can call
        // deserializeBody directly.
        return deserializeBody(messageValidator, fieldHeader);
    }

    public ContentType deserializeBody(MessageValidator messageValidator, byte fieldHeader) throws MiddlewareException {
        ContentType contentType = ContentType.fromId(FieldHeader.contentType.getShifted(fieldHeader));

        // For a null pointer the helper is not called and no body bytes are consumed.
        if (contentType == ContentType.CONTENT_TYPE_NULL_POINTER) {
            value = null;
        } else {
            value = ((ContentTypeHelper<T>)field.getContentTypeHelper()).deserialize(messageValidator, contentType, FieldHeader.lengthBitsToIntegralLength(FieldHeader.length.getShifted(fieldHeader)));
        }

        return contentType;
    }
}
