/*
 * Carries a Long as an unsigned integral field: the content type is always UINT, the width comes
 * from SmallestIntegralSize for the value, and serialize and deserialize move the value
 * little-endian in that width. The caller is expected to pass the getLengthLength result back in
 * as lengthLength.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.activbase.SmallestIntegralSize;

class UInt64ContentTypeHelper<T> implements ContentTypeHelper<Long> {
	public ContentType getContentType(Long object) {
		return ContentType.CONTENT_TYPE_UINT;  
	}

	
	public int getLengthLength(Long value) {
		return SmallestIntegralSize.getSmallestIntegralSize(value);
	}

	
	public void serialize(MessageBuilder messageBuilder, int lengthLength, Long object) throws MiddlewareException {
		messageBuilder.appendUIntegral(object, lengthLength, MessageHandler.Endian.ENDIAN_LITTLE);
	}

	
	public Long deserialize(MessageValidator messageValidator, ContentType contentType, int lengthLength) throws MiddlewareException {
		// Only a UINT field is read; any other type throws INVALID_FIELD_TYPE before a single byte
		// is consumed.
		if (ContentType.CONTENT_TYPE_UINT == contentType) {
			return messageValidator.validateUnsignedBinaryIntegral(lengthLength, MessageHandler.Endian.ENDIAN_LITTLE);
		} else {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
		}
	}
}
