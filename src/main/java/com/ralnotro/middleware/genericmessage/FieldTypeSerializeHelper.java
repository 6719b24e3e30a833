/*
 * Steps over the body of an unrecognised field-type entry. An undefined field has no body, so
 * nothing is read. A defined one is passed by its type number to BaseFieldType, which validates
 * its length and body, with null for the two extra arguments.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.fieldtypes.BaseFieldType;

class FieldTypeSerializeHelper {
    @SuppressWarnings("unused")
	public static void validateUnknownUndefined(MessageValidator messageValidator, byte fieldHeader) throws MiddlewareException {}

    public static void validateUnknownDefined(MessageValidator messageValidator, short fieldType, @SuppressWarnings("unused") byte fieldHeader) throws MiddlewareException {
        BaseFieldType.validateSerializedLengthAndBody(fieldType, messageValidator, null, null);
    }
}
