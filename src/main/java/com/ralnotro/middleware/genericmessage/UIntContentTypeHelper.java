/*
 * Carries a UInt field object that may be uninitialized: an uninitialized value reports
 * UNDEFINED_FIELD and writes nothing, while an initialized one writes and reads its own length and
 * body, so the lengthLength argument is not used in either direction.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.fieldtypes.UInt;

class UIntContentTypeHelper<T> implements ContentTypeHelper<UInt> {

	
	public ContentType getContentType(UInt value) {
		if (value.isInitialized()) {
			return ContentType.CONTENT_TYPE_UINT; 
		}
		return ContentType.CONTENT_TYPE_UNDEFINED_FIELD;
	}

	
	public int getLengthLength(UInt value) {
		return 1;
	}

	
	public void serialize(MessageBuilder messageBuilder, int lengthLength, UInt value) throws MiddlewareException {
		if (value.isInitialized()) {
			value.serializeLengthAndBody(messageBuilder);
		}
	}

	
	public UInt deserialize(MessageValidator messageValidator, ContentType contentType, int lengthLength) throws MiddlewareException {
		// This new UInt is returned as is for an undefined field, so no bytes are read; any type
		// besides UINT and UNDEFINED_FIELD throws INVALID_FIELD_TYPE.
		UInt value = new UInt();
		
		if (ContentType.CONTENT_TYPE_UNDEFINED_FIELD == contentType) {
			return value;
		}
		if (ContentType.CONTENT_TYPE_UINT != contentType) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
		}
		value.deserializeLengthAndBody(messageValidator);

		return value;
	}
}
