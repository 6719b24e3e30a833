/*
 * Skips a sequence of unknown element type. It reads the count prefix and then each element
 * header, following the same null-run rule as SequenceContentTypeHelper so the read position stays
 * in step with what serialize wrote.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

class SequenceSerializeHelper {

    public static void validateUnknown(MessageValidator messageValidator, byte fieldHeader) throws MiddlewareException {

        // The header's length bits give the width of the count prefix.
        int numberOfItems = (int) messageValidator.validateUnsignedBinaryIntegral(FieldHeader.lengthBitsToIntegralLength(FieldHeader.length.getShifted(fieldHeader)), MessageHandler.Endian.ENDIAN_LITTLE);

        int numberOfConsecutiveNullElements = 0;
        for (int i = 0; i < numberOfItems; i++) {

            byte valueTypeFieldHeader = messageValidator.validateByteCopy();
            // A non-null element's body is skipped by recursion, while a null-pointer header has
            // no body. After the second consecutive null, the next-non-null index is read and i
            // jumps to it, so the omitted nulls consume no bytes. Example: for a, null, null, 4, b
            // with count 5, the index sets i to 3 and the loop goes on at 4 to skip b.
            if (ContentType.fromId(FieldHeader.contentType.getShifted(valueTypeFieldHeader)) != ContentType.CONTENT_TYPE_NULL_POINTER) {
                MessageBase.validateUnknownField(messageValidator, valueTypeFieldHeader);
                numberOfConsecutiveNullElements = 0;
            } else if (++numberOfConsecutiveNullElements >= SequenceContentTypeHelper.maxNumberOfConsecutiveNullElements) {
                // A run of nulls is followed by the index of the next non-null element
                i = SequenceContentTypeHelper.validateNextNonNullElementIndex(messageValidator) - 1;
            }
        }
    }
}
