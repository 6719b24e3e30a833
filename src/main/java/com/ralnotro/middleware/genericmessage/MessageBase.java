/*
 * Writes the two-byte header that opens a serialized generic message, and skips the bodies of
 * fields whose ids a reader does not know. validateUnknownField is the shared entry point for that
 * skipping. MessageStorage calls it for unrecognised ids, and the pair, sequence and message
 * helpers call it again for each nested member, so a nested skip comes back here once per inner
 * field. addField is the helper that keys a field map by field id.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

import java.util.Map;

public class MessageBase {

    /**
     * The first byte is always zero and the second carries the field count. MessageStorage and
     * MessageSerializeHelper each read exactly these two bytes before the first field.
     */
    public static void serializeMessageHeader(MessageBuilder messageBuilder, short numberOfFields) throws MiddlewareException {

        short messageHeader = 0;
        messageBuilder.appendUByte(messageHeader);
        messageBuilder.appendUByte(numberOfFields);
    }

    public static void validateUnknownField(MessageValidator messageValidator, byte fieldHeader) throws MiddlewareException {

        // The content type sits in a bit field of the header byte; getShifted extracts it so
        // fromId can map it to an enum constant for the switch.
        ContentType contentType = ContentType.fromId(FieldHeader.contentType.getShifted(fieldHeader));

        switch (contentType) {
            case CONTENT_TYPE_UINT:
                UnsignedIntegralSerializeHelper.validateUnknown(messageValidator, fieldHeader);
                break;
            case CONTENT_TYPE_INT:
                SignedIntegralSerializeHelper.validateUnknown(messageValidator, fieldHeader);
                break;
            case CONTENT_TYPE_BOOL:
                BoolSerializeHelper.validateUnknown(messageValidator, fieldHeader);
                break;
            case CONTENT_TYPE_STRING:
                StringSerializeHelper.validateUnknown(messageValidator, fieldHeader);
                break;
            case CONTENT_TYPE_UNDEFINED_FIELD:
                FieldTypeSerializeHelper.validateUnknownUndefined(messageValidator, fieldHeader);
                break;
            case CONTENT_TYPE_PAIR:
                PairSerializeHelper.validateUnknown(messageValidator, fieldHeader);
                break;
            case CONTENT_TYPE_SEQUENCE:
                SequenceSerializeHelper.validateUnknown(messageValidator, fieldHeader);
                break;
            case CONTENT_TYPE_ASSOCIATIVE_SEQUENCE:
                AssociativeSequenceSerializeHelper.validateUnknown(messageValidator, fieldHeader);
                break;
            case CONTENT_TYPE_OBJECT:
                ObjectSerializeHelper.validateUnknown(messageValidator, fieldHeader);
                break;
            case CONTENT_TYPE_MESSAGE:
                MessageSerializeHelper.validateUnknown(messageValidator, fieldHeader);
                break;
            default:
                // Every content type without its own case lands here, and its numeric id is passed
                // along with the header to decide how the body is skipped.
                FieldTypeSerializeHelper.validateUnknownDefined(messageValidator, (short)contentType.getId(), fieldHeader);
        }
    }

    protected static void addField(Map<Short, Field> fieldsMap, Field field) {

        // Map.put semantics apply, so a second field with the same id silently replaces the first;
        // ids must be unique within one map.
        fieldsMap.put(field.getFieldId(), field);
    }
}
