/*
 * Consumes an unsigned integral field without decoding it: FieldHeader turns the header byte's
 * length bits into a byte count, and that many bytes are validated.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

class UnsignedIntegralSerializeHelper {	
	
	public static void validateUnknown(MessageValidator messageValidator, byte contentTypeAndLength) throws MiddlewareException {		
		int length = FieldHeader.lengthBitsToIntegralLength(FieldHeader.length.getShifted(contentTypeAndLength));
		messageValidator.validateBytes(length);
	}
}
