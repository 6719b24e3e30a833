/*
 * Shared base for field types, holding the initialized flag that subclasses set when they take a
 * value and clear on reset. String parsing is routed through a message validator, so each subclass
 * implements only the validator form of fromString. A static dispatcher picks the matching field
 * type class by numeric type code and has it check a length-prefixed serialized value in place,
 * reporting where the body starts and how long it is.
 */
package com.ralnotro.middleware.fieldtypes;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

/**
 * Implements commonly used functions of field types.
 *
 */
public abstract class BaseFieldType implements IFieldType {
	/**
	 * Indicates the initialized state of the field type instance.
	 * True if initialized; False if uninitialized.
	 */
	protected boolean isInitialized;

	/**
	 * A string builder helper for parsing.
	 */
	protected StringBuilder sbHelper;

	BaseFieldType() {
	}

	/**
	 * Checks if the field type instance is initialized.
	 * @return true if the field type instance is initialized, otherwise false.
	 */
	@Override
	public boolean isInitialized() {
		return isInitialized;
	}

	/**
	 * Resets the field type instance to the uninitialized state.
	 */
	@Override
	public void reset() {
		// In this class reset and clear both only drop the initialized flag; stored data stays in
		// place and is simply treated as absent.
		isInitialized = false;
	}

	/**
	 * Clears the field type instance and reset it to the uninitialized state.
	 */
	@Override
	public void clear() {
		isInitialized = false;
	}

	/**
	 * Parses the string into the field type by wrapping it in a message validator.
	 * @param s The string to be parsed.
	 * @throws MiddlewareException if the string cannot be parsed.
	 */
	@Override
	public void fromString(String s) throws MiddlewareException {
		// The string's bytes are wrapped whole, starting at offset 0, so the subclass parser sees
		// the entire text.
		byte[] bytes = s.getBytes();
		MessageValidator messageValidator = new MessageValidator(bytes, bytes.length);
		fromString(messageValidator);
	}

	/**
	 * Dispatches on the type code to the matching class's static validator, and an unknown code
	 * throws INVALID_PARAMETER. As BinaryArray's validator shows, the out arrays are optional:
	 * when given, element 0 receives the body offset and length, and the validator is left past
	 * the body.
	 */
	public static void validateSerializedLengthAndBody(short fieldType, MessageValidator messageValidator, int[] serializedBodyOffset, int[] serializedBodyLength) throws MiddlewareException {
		switch (fieldType) {
			case FieldTypeConsts.FIELD_TYPE_DATE:
				Date.validateSerializedLengthAndBody(messageValidator, serializedBodyOffset, serializedBodyLength);
				break;
			case FieldTypeConsts.FIELD_TYPE_TIME:
				Time.validateSerializedLengthAndBody(messageValidator, serializedBodyOffset, serializedBodyLength);
				break;
			case FieldTypeConsts.FIELD_TYPE_DATE_TIME:
				DateTime.validateSerializedLengthAndBody(messageValidator, serializedBodyOffset, serializedBodyLength);
				break;
			case FieldTypeConsts.FIELD_TYPE_SINT:
				SInt.validateSerializedLengthAndBody(messageValidator, serializedBodyOffset, serializedBodyLength);
				break;
			case FieldTypeConsts.FIELD_TYPE_UINT:
				UInt.validateSerializedLengthAndBody(messageValidator, serializedBodyOffset, serializedBodyLength);
				break;
			case FieldTypeConsts.FIELD_TYPE_RATIONAL:
				Rational.validateSerializedLengthAndBody(messageValidator, serializedBodyOffset, serializedBodyLength);
				break;
			case FieldTypeConsts.FIELD_TYPE_TRATIONAL:
				TRational.validateSerializedLengthAndBody(messageValidator, serializedBodyOffset, serializedBodyLength);
				break;
			case FieldTypeConsts.FIELD_TYPE_TEXT_STRING:
				TextString.validateSerializedLengthAndBody(messageValidator, serializedBodyOffset, serializedBodyLength);
				break;
			case FieldTypeConsts.FIELD_TYPE_TEXT_ARRAY:
				TextArray.validateSerializedLengthAndBody(messageValidator, serializedBodyOffset, serializedBodyLength);
				break;
			case FieldTypeConsts.FIELD_TYPE_BINARY_STRING:
				BinaryString.validateSerializedLengthAndBody(messageValidator, serializedBodyOffset, serializedBodyLength);
				break;
			case FieldTypeConsts.FIELD_TYPE_BINARY_ARRAY:
				BinaryArray.validateSerializedLengthAndBody(messageValidator, serializedBodyOffset, serializedBodyLength);
				break;
			case FieldTypeConsts.FIELD_TYPE_BLOB:
				Blob.validateSerializedLengthAndBody(messageValidator, serializedBodyOffset, serializedBodyLength);
				break;
			case FieldTypeConsts.FIELD_TYPE_CRC_BLOB:
				CrcBlob.validateSerializedLengthAndBody(messageValidator, serializedBodyOffset, serializedBodyLength);
				break;
			default:
				throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
		}
	}
}
