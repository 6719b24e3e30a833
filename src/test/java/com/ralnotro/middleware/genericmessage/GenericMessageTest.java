/*
 * Checks the generic message format. MessageReference.serialize writes a list of field references,
 * and MessageStorage.deserialize reads them back against a map of known fields keyed by field id.
 * Fields missing from the map are skipped, and a mandatory field absent from the message raises
 * MISSING_FIELDS. Asking for a field that was not read raises UNDEFINED_FIELD, and a wire type
 * that differs from the declared type raises INVALID_FIELD_TYPE. SystemInfo is checked in both its
 * plain and generic serialized forms.
 */
package com.ralnotro.middleware.genericmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.activbase.Uuid;
import com.ralnotro.middleware.fieldtypes.UInt;
import com.ralnotro.middleware.service.SystemInfo;

public class GenericMessageTest {

    /**
     * Ids 1 to 3 are mandatory and ids 4 and 5 are optional. Sharing these definitions lets each
     * test choose which fields the reader knows.
     */
    private static final Field<Long> SIGNED = new Field<Long>((short)1, FieldType.INT32, FieldTraits.MandatoryTraits);
    private static final Field<Long> UNSIGNED = new Field<Long>((short)2, FieldType.UINT64, FieldTraits.MandatoryTraits);
    private static final Field<String> TEXT = new Field<String>((short)3, FieldType.STRING, FieldTraits.MandatoryTraits);
    private static final Field<Boolean> FLAG = new Field<Boolean>((short)4, FieldType.BOOLEAN, FieldTraits.OptionalTraits);
    private static final Field<Uuid> ID = new Field<Uuid>((short)5, FieldType.UUID, FieldTraits.OptionalTraits);

    /**
     * Keys each field by its id, so a later field with the same id replaces an earlier one.
     */
    private static Map<Short, Field> fields(Field... fields) {
        Map<Short, Field> fieldsMap = new HashMap<Short, Field>();
        for (Field field : fields)
            fieldsMap.put(field.getFieldId(), field);
        return fieldsMap;
    }

    /**
     * Writes the same five fields every time. Only the uuid varies, so a test can check that its
     * own uuid came back.
     */
    private static MessageValidator message(Uuid uuid) throws MiddlewareException {
        MessageBuilder messageBuilder = new MessageBuilder();
        MessageReference.serialize(messageBuilder,
                new Field.Reference<Long>(SIGNED, 200L),
                new Field.Reference<Long>(UNSIGNED, -1L),
                new Field.Reference<String>(TEXT, "h\u00e9"),
                new Field.Reference<Boolean>(FLAG, true),
                new Field.Reference<Uuid>(ID, uuid));
        return new MessageValidator(messageBuilder.getMessage(), messageBuilder.getLength());
    }

    @Test
    public void messageRoundTrips() throws MiddlewareException {
        Uuid uuid = new Uuid();
        MessageStorage messageStorage = new MessageStorage();
        messageStorage.deserialize(message(uuid), fields(SIGNED, UNSIGNED, TEXT, FLAG, ID));
        // 200 is written as INT32 and comes back as a Long.
        assertEquals(Long.valueOf(200), messageStorage.<Long>get(SIGNED));
        // 2^64-1 needs all 8 bytes
        assertEquals(Long.valueOf(-1L), messageStorage.<Long>get(UNSIGNED));
        // The string carries a non-ASCII character.
        assertEquals("h\u00e9", messageStorage.<String>get(TEXT));
        assertEquals(Boolean.TRUE, messageStorage.<Boolean>get(FLAG));
        assertEquals(uuid, messageStorage.<Uuid>get(ID));
    }

    @Test
    public void unknownFieldsAreSkipped() throws MiddlewareException {
        // the reader knows only the id field: the four before it, a boolean among them, are skipped
        MessageStorage messageStorage = new MessageStorage();
        Uuid uuid = new Uuid();
        messageStorage.deserialize(message(uuid), fields(ID));
        assertEquals(uuid, messageStorage.<Uuid>get(ID));
    }

    @Test
    public void missingAndUndefinedFields() throws MiddlewareException {
        // Id 9 is never written but is mandatory, so reading fails even though SIGNED is present.
        Field<Long> absent = new Field<Long>((short)9, FieldType.UINT32, FieldTraits.MandatoryTraits);
        try {
            new MessageStorage().deserialize(message(new Uuid()), fields(SIGNED, absent));
            fail();
        } catch (MiddlewareException e) {
            assertEquals(StatusCode.STATUS_CODE_MISSING_FIELDS, e.getStatusCode());
        }
        MessageStorage messageStorage = new MessageStorage();
        messageStorage.deserialize(message(new Uuid()), fields(SIGNED));
        try {
            // TEXT was on the wire but not in the reader's map, so it was skipped and is undefined
            // here.
            messageStorage.get(TEXT);
            fail();
        } catch (MiddlewareException e) {
            assertEquals(StatusCode.STATUS_CODE_UNDEFINED_FIELD, e.getStatusCode());
        }
    }

    @Test
    public void sequenceNullRunsAndMismatchedTypes() throws MiddlewareException {
        // A sequence of strings, whose element type comes from the helper.
        Field<Collection<String>> list = new Field<Collection<String>>((short)6, new SequenceContentTypeHelper<String>(FieldType.STRING), FieldTraits.MandatoryTraits);
        // Runs of three and two nulls, one run at the end, must come back at the same positions.
        List<String> value = Arrays.asList("a", null, null, null, "b", null, null);
        MessageBuilder messageBuilder = new MessageBuilder();
        // TEXT follows the list, so a reader that skips the list must still find TEXT after it.
        MessageReference.serialize(messageBuilder, new Field.Reference<Collection<String>>(list, value), new Field.Reference<String>(TEXT, "x"));
        MessageStorage messageStorage = new MessageStorage();
        messageStorage.deserialize(new MessageValidator(messageBuilder.getMessage(), messageBuilder.getLength()), fields(list));
        assertEquals(value, messageStorage.<Collection<String>>get(list));
        // a reader that does not know the list skips it
        messageStorage = new MessageStorage();
        messageStorage.deserialize(new MessageValidator(messageBuilder.getMessage(), messageBuilder.getLength()), fields(TEXT));
        assertEquals("x", messageStorage.<String>get(TEXT));

        // the text field read where a UInt is expected
        Field<UInt> number = new Field<UInt>((short)3, FieldType.UINT, FieldTraits.MandatoryTraits);
        try {
            new MessageStorage().deserialize(message(new Uuid()), fields(number));
            fail();
        } catch (MiddlewareException e) {
            assertEquals(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE, e.getStatusCode());
        }
    }

    @Test
    public void systemInfoInBothForms() throws MiddlewareException {
        SystemInfo systemInfo = new SystemInfo();
        // populate fills the fields, then three are overwritten with known values so the copies
        // can be checked.
        systemInfo.populate();
        systemInfo.systemName = "node";
        systemInfo.systemVersion = "1.2";
        systemInfo.upTimeSeconds = 77;

        MessageBuilder messageBuilder = new MessageBuilder();
        systemInfo.serialize(messageBuilder);
        SystemInfo plain = new SystemInfo();
        plain.deserialize(new MessageValidator(messageBuilder.getMessage(), messageBuilder.getLength()));
        assertEquals("node", plain.systemName);
        assertEquals(77, plain.upTimeSeconds);
        // osName is not overwritten, so the check compares whatever populate found.
        assertEquals(systemInfo.osName, plain.osName);

        messageBuilder = new MessageBuilder();
        systemInfo.serializeGeneric(messageBuilder);
        SystemInfo generic = new SystemInfo();
        // The generic form is read back by its own method and must carry the same values as the
        // plain form.
        generic.deserializeGeneric(new MessageValidator(messageBuilder.getMessage(), messageBuilder.getLength()));
        assertEquals("1.2", generic.systemVersion);
        assertEquals(77, generic.upTimeSeconds);
        assertEquals(systemInfo.utcStartupDateTime, generic.utcStartupDateTime);
        assertEquals(systemInfo.computerName, generic.computerName);
    }
}
