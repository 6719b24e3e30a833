/*
 * Decodes a map sent as an associative sequence. The sequence is an entry count, then for each
 * entry a key field and a value field, each with its own header byte and body. Keys use the helper
 * that Field selects from keyFieldType, and values use the supplied value helper. Each is wrapped
 * in a fresh mandatory Field with id 0, because deserializeFieldHeaderBody never reads an id. Only
 * deserialization is implemented; the other three methods throw UnsupportedOperationException.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

import java.util.HashMap;
import java.util.Map;

public class AssociatedSequenceContentTypeHelper<K, V> implements ContentTypeHelper<Map<K, V>> {
    private final FieldType keyFieldType;
    private final ContentTypeHelper<V> valueContentTypeHelper;

    public AssociatedSequenceContentTypeHelper(FieldType keyFieldType, ContentTypeHelper<V> valueContentTypeHelper) {
        this.keyFieldType = keyFieldType;
        this.valueContentTypeHelper = valueContentTypeHelper;
    }

    @Override
    public Map<K, V> deserialize(MessageValidator messageValidator, ContentType contentType, int lengthLength) throws MiddlewareException {
        Map<K, V> map = new HashMap<K, V>();

        if (ContentType.CONTENT_TYPE_ASSOCIATIVE_SEQUENCE == contentType) {
            // The count is lengthLength bytes wide, little-endian, where lengthLength comes from
            // the header's length bits. A count of 0 returns an empty map.
            int numberOfItems = (int) messageValidator.validateUnsignedBinaryIntegral(lengthLength, MessageHandler.Endian.ENDIAN_LITTLE);

            for (int i = 0; i < numberOfItems; i++) {
                Field.Reference<K> key = new Field.Reference<K>(new Field<K>((short)0, keyFieldType, FieldTraits.MandatoryTraits));
                key.deserializeFieldHeaderBody(messageValidator);

                Field.Reference<V> value = new Field.Reference<V>(new Field<V>((short)0, valueContentTypeHelper, FieldTraits.MandatoryTraits));
                value.deserializeFieldHeaderBody(messageValidator);

                // The key is read before the value because they alternate in the stream. With
                // HashMap.put, a duplicate key keeps the later value. A null-pointer header yields
                // a null key or value, which HashMap accepts.
                map.put(key.getValue(), value.getValue());
            }
        } else {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
        }

        return map;
    }
    
    @Override
    public void serialize(MessageBuilder messageBuilder, int lengthLength, Map<K, V> field) throws MiddlewareException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ContentType getContentType(Map<K, V> field) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getLengthLength(Map<K, V> field) {
        throw new UnsupportedOperationException();
    }
}
