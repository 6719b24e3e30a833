/*
 * Carries a Uuid as an OBJECT field: serialize writes a little-endian length prefix holding
 * Uuid.getSerializedLength, then lets the Uuid write its own body. deserialize reads the prefix in
 * the given width, lets a new Uuid read its body, and checks the prefix against the bytes actually
 * consumed.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.activbase.SmallestIntegralSize;
import com.ralnotro.middleware.activbase.Uuid;

class UuidContentTypeHelper<T> implements ContentTypeHelper<Uuid> {

	
	public ContentType getContentType(Uuid object) {
		return ContentType.CONTENT_TYPE_OBJECT;
	}

	
	public int getLengthLength(Uuid uuid) {
		// The width depends only on the fixed serialized length, so the argument is not consulted.
		return SmallestIntegralSize.getSmallestIntegralSize(Uuid.getSerializedLength());
	}

	
	public void serialize(MessageBuilder messageBuilder, int lengthLength, Uuid value) throws MiddlewareException {				
		messageBuilder.appendUIntegral(Uuid.getSerializedLength(), lengthLength, MessageHandler.Endian.ENDIAN_LITTLE);
		value.serialize(messageBuilder);
	}

	
	public Uuid deserialize(MessageValidator messageValidator, ContentType contentType, int lengthLength) throws MiddlewareException {
		Uuid value = new Uuid();
		
		if (ContentType.CONTENT_TYPE_OBJECT == contentType) {			

			int contentLength = (int)messageValidator.validateUnsignedBinaryIntegral(lengthLength, MessageHandler.Endian.ENDIAN_LITTLE);
			
			
			// Bytes read are measured as the change in the validator's offset; a prefix that
			// differs from that count throws INVALID_FORMAT, and a non-OBJECT type throws
			// INVALID_FIELD_TYPE.
			int preBodyOffset = messageValidator.getOffset();
			value.deserialize(messageValidator);
			int bytesRead = messageValidator.getOffset() - preBodyOffset;
			
			if (contentLength != bytesRead) {
				throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
			}
			
			return value;
		} else {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
		}
	}
}
