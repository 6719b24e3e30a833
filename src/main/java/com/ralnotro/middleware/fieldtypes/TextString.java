package com.ralnotro.middleware.fieldtypes;

import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

/**
 * 
 * The TextString is stored the same way as a BinaryString (a one byte length
 * followed by the bytes), but its value is text: the text form is the
 * characters themselves, never hex
 * 
 */
public class TextString extends BinaryString {

    /**
     * FIELD_TYPE constant type
     */
    public static final short FIELD_TYPE = FieldTypeConsts.FIELD_TYPE_TEXT_STRING;

    public TextString() {
    }

    /**
     * Constructs TextString from the IFieldType fieldType
     * 
     * @param fieldType field type
     * @throws MiddlewareException If the object cannot be initialised
     */
    public TextString(IFieldType fieldType) throws MiddlewareException {
        assign(fieldType);
    }

    @Override
    public short getType() {
        return FIELD_TYPE;
    }

    @Override
    public String toString() {
        return toString(false);
    }

    /**
     * Takes all the symbols of the message as the text
     */
    @Override
    public void fromString(MessageValidator messageValidator) throws MiddlewareException {
        set(messageValidator.getMessage(), 0, messageValidator.getLength());
    }
}
