package com.ralnotro.middleware.fieldtypes;

import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

/**
 * Fixed length text, stored the same way as a BinaryArray; the text form is the characters
 * themselves, never hex.
 */
public class TextArray extends BinaryArray {

	public static final short FIELD_TYPE = FieldTypeConsts.FIELD_TYPE_TEXT_ARRAY;

	public TextArray() {
	}

	public TextArray(IFieldType fieldType) throws MiddlewareException {
		assign(fieldType);
	}

	@Override
	public short getType() {
		return FIELD_TYPE;
	}

	@Override
	public String toString() {
		if (!isInitialized()) {
			return "[NotInitialized]";
		}

		byte[] text = new byte[getSize()];
		for (int i = 0; i < text.length; ++i) {
			text[i] = byteAt(i);
		}
		return new String(text);
	}

	/**
	 * Takes all the symbols of the message as the text.
	 */
	@Override
	public void fromString(MessageValidator messageValidator) throws MiddlewareException {
		set(messageValidator.getMessage(), 0, messageValidator.getLength());
	}
}
