/*
 * Checks each field type made by FieldTypeFactory against its wire and text forms. The serialize
 * and deserialize helpers route a value through serializeLengthAndBody into a byte array, then
 * back through deserializeLengthAndBody on a fresh instance of the same type id. Round trips must
 * preserve equality, text and clones, and fixed byte sequences pin some wire forms. Bad text, bad
 * wire bytes and corrupted CRC data must raise MiddlewareException with the listed status codes,
 * and a refused length must leave the held value unchanged.
 */
package com.ralnotro.middleware.fieldtypes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

public class FieldTypesTest {

    /**
     * The array is indexed by type id from 0, so the entry order must follow the factory's type
     * numbering. The round-trip test checks getType against the index.
     */
    private static final String[] TEXT = {
        "2024-03-15", "12:34:56.789", "2024-03-15 12:34:56.789", "-42", "42", "1.25", "1.25",
        "h\u00e9 there", "abc", "0x0aff", "0x0aff", "hello blob", "hello crc"
    };

    private static byte[] serialize(IFieldType fieldType) throws MiddlewareException {
        MessageBuilder messageBuilder = new MessageBuilder();
        fieldType.serializeLengthAndBody(messageBuilder);
        // The builder's buffer can be longer than what was written, so it is cut to getLength.
        return Arrays.copyOf(messageBuilder.getMessage(), messageBuilder.getLength());
    }

    private static IFieldType deserialize(short type, byte[] wire) throws MiddlewareException {
        IFieldType fieldType = FieldTypeFactory.getInstance().create(type);
        fieldType.deserializeLengthAndBody(new MessageValidator(wire, wire.length));
        return fieldType;
    }

    @Test
    public void everyTypeRoundTripsThroughWireAndText() throws MiddlewareException {
        for (short type = 0; type < TEXT.length; type++) {
            IFieldType fieldType = FieldTypeFactory.getInstance().create(type);
            assertEquals(type, fieldType.getType());
            fieldType.fromString(TEXT[type]);
            IFieldType back = deserialize(type, serialize(fieldType));
            // The text serves as the assert message, so a failure names the type that failed.
            assertEquals(TEXT[type], fieldType, back);
            assertEquals(fieldType.toString(), back.toString());
            // A clone made by the factory must equal its source.
            assertEquals(fieldType, FieldTypeFactory.getInstance().clone(fieldType));
        }
    }

    @Test
    public void knownWireAndTextForms() throws MiddlewareException {
        IFieldType date = FieldTypeFactory.getInstance().create(FieldTypeConsts.FIELD_TYPE_DATE);
        date.fromString("2024-03-15");
        // The date wire form is fixed at exactly these three bytes.
        assertArrayEquals(new byte[] {0x6F, (byte)0xD0, 0x0F}, serialize(date));

        // hex text gives the bytes themselves, not their platform-charset encoding
        for (short type : new short[] {BinaryString.FIELD_TYPE, BinaryArray.FIELD_TYPE}) {
            IFieldType binary = FieldTypeFactory.getInstance().create(type);
            binary.fromString("0x0aff");
            // The wire holds a length byte of 2, then 0x0a and 0xff.
            assertArrayEquals(new byte[] {2, 0x0a, (byte)0xff}, serialize(binary));
        }

        // text types keep text, byte counted, where the binary ones read hex
        IFieldType text = FieldTypeFactory.getInstance().create(TextString.FIELD_TYPE);
        text.fromString("0x41");
        assertEquals("0x41", text.toString());
        text.fromString("h\u00e9");
        // The length counts UTF-8 bytes. é takes two bytes, so "hé" is 3 bytes long.
        assertArrayEquals(new byte[] {3, 'h', (byte)0xC3, (byte)0xA9}, serialize(text));
        IFieldType array = FieldTypeFactory.getInstance().create(TextArray.FIELD_TYPE);
        array.fromString("abc");
        assertEquals("abc", array.toString());
    }

    @Test
    public void crcBlobRefusesAlteredBytes() throws MiddlewareException {
        CrcBlob crcBlob = new CrcBlob();
        crcBlob.fromString("hello crc");
        byte[] wire = serialize(crcBlob);
        // getSerializedLength must match the number of bytes actually written.
        assertEquals(crcBlob.getSerializedLength(), wire.length);
        int[] offset = new int[1];
        // Validation runs on the raw wire with no object to fill, and this value must leave
        // offset[0] at 4.
        CrcBlob.validateSerializedLengthAndBody(new MessageValidator(wire, wire.length), offset, null);
        assertEquals(4, offset[0]);

        // Flipping one bit of byte 10 must make the CRC check fail on deserialize.
        wire[10] ^= 1;
        try {
            deserialize(CrcBlob.FIELD_TYPE, wire);
            fail();
        } catch (MiddlewareException e) {
            assertEquals(StatusCode.STATUS_CODE_INVALID_FORMAT, e.getStatusCode());
        }
    }

    @Test
    public void equalBlobsHashAlike() throws MiddlewareException {
        Blob small = new Blob();
        small.fromString("abc");
        Blob large = new Blob();
        large.fromString("a much longer value first");
        // Setting a shorter value after a longer one must leave nothing of the old bytes in equals
        // or hashCode.
        large.fromString("abc");
        assertEquals(small, large);
        assertEquals(small.hashCode(), large.hashCode());
    }

    @Test
    public void rationalExtremesRoundTrip() throws MiddlewareException {
        // The two ends of the long range and -1 check that the sign and full 8-byte magnitudes
        // survive the wire.
        for (long value : new long[] {Long.MIN_VALUE, Long.MAX_VALUE, -1}) {
            Rational rational = new Rational();
            rational.set(value);
            Rational back = (Rational)deserialize(Rational.FIELD_TYPE, serialize(rational));
            assertEquals(value, back.getNumerator());
        }
    }

    @Test
    public void badValuesAreRefused() throws MiddlewareException {
        // Each row holds a type id, the text to parse and the expected status. A month of 13 is
        // out of range, while a day of zero is an invalid parameter. The rows also cover a bad
        // time, malformed numbers, a 1/3 fraction and empty binary text.
        Object[][] bad = {
            {FieldTypeConsts.FIELD_TYPE_DATE, "2024-13-45", StatusCode.STATUS_CODE_OUT_OF_RANGE},
            {FieldTypeConsts.FIELD_TYPE_DATE, "2024-02-00", StatusCode.STATUS_CODE_INVALID_PARAMETER},
            {FieldTypeConsts.FIELD_TYPE_TIME, "25:61:00", StatusCode.STATUS_CODE_OUT_OF_RANGE},
            {FieldTypeConsts.FIELD_TYPE_UINT, "x12", StatusCode.STATUS_CODE_INVALID_FORMAT},
            {FieldTypeConsts.FIELD_TYPE_RATIONAL, "1.2.3", StatusCode.STATUS_CODE_INVALID_FORMAT},
            {FieldTypeConsts.FIELD_TYPE_RATIONAL, "1/3", StatusCode.STATUS_CODE_INVALID_PARAMETER},
            {FieldTypeConsts.FIELD_TYPE_BINARY_STRING, "", StatusCode.STATUS_CODE_INVALID_PARAMETER}};
        for (Object[] typeTextStatus : bad) {
            IFieldType fieldType = FieldTypeFactory.getInstance().create((Short)typeTextStatus[0]);
            try {
                fieldType.fromString((String)typeTextStatus[1]);
                fail((String)typeTextStatus[1]);
            } catch (MiddlewareException e) {
                assertEquals(typeTextStatus[2], e.getStatusCode());
            }
        }
        // The factory has no type for NUMBER_OF_FIELD_TYPES and returns null for it rather than
        // throwing.
        assertEquals(null, FieldTypeFactory.getInstance().create(FieldTypeConsts.NUMBER_OF_FIELD_TYPES));
        // denominator id 30 names no denominator; an 8-byte positive magnitude past Long.MAX_VALUE
        Object[][] wires = {
            {new byte[] {0x1E, 5}, StatusCode.STATUS_CODE_INVALID_FORMAT},
            {new byte[] {0x60, 0, 0, 0, 0, 0, 0, 0, (byte)0x80}, StatusCode.STATUS_CODE_OUT_OF_RANGE}};
        for (Object[] wireStatus : wires) {
            try {
                deserialize(Rational.FIELD_TYPE, (byte[])wireStatus[0]);
                fail();
            } catch (MiddlewareException e) {
                assertEquals(wireStatus[1], e.getStatusCode());
            }
        }
        // a refused length leaves the held value whole
        BinaryArray binary = new BinaryArray();
        binary.fromString("0x0aff");
        try {
            // The one-byte wire is refused, and toString must still show the value held before the
            // call.
            binary.deserializeLengthAndBody(new MessageValidator(new byte[] {0}, 1));
            fail();
        } catch (MiddlewareException e) {
            assertEquals("0x0aff", binary.toString());
        }
    }

    @Test
    public void equalValuesCompareAndHashAlike() throws MiddlewareException {
        // 1 whole and 10 tenths are the same value, so equals and hashCode must agree across
        // denominators.
        assertEquals(new Rational(1), new Rational(10, Rational.Denominator.DENOMINATOR_1DP));
        assertEquals(new Rational(1).hashCode(), new Rational(10, Rational.Denominator.DENOMINATOR_1DP).hashCode());
        // Two unset TRationals are equal.
        assertEquals(new TRational(), new TRational());
    }
}
