/*
 * Carries a Short as an unsigned integral field of type UINT with a fixed one-byte width, written
 * and read little-endian.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

class UInt8ContentTypeHelper<T> implements ContentTypeHelper<Short> {

	
	public ContentType getContentType(Short value) {
		return ContentType.CONTENT_TYPE_UINT;		
	}

	
	public int getLengthLength(Short value) {
		return 1;		
	}

	
	public void serialize(MessageBuilder messageBuilder, int lengthLength, Short value) throws MiddlewareException {
		// The width written is the lengthLength passed in, not fixed to 1 by this method.
		messageBuilder.appendUIntegral(value.shortValue(), lengthLength, MessageHandler.Endian.ENDIAN_LITTLE);
	}

	
	public Short deserialize(MessageValidator messageValidator, ContentType contentType, int lengthLength) throws MiddlewareException {
		if (ContentType.CONTENT_TYPE_UINT == contentType) {
			// Other types throw before reading; the value read is cast to short, which keeps its
			// low 16 bits, so a one-byte value of 0..255 comes back unchanged.
			return (short)messageValidator.validateUnsignedBinaryIntegral(lengthLength, MessageHandler.Endian.ENDIAN_LITTLE);
		} else {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
		}
	}
}
