/*
 * Holds an optional signed 64-bit integer and moves it to and from the wire as little-endian
 * bytes. The self-delimited form is one unsigned length byte followed by that many body bytes. The
 * bare form has a body width the caller chooses, from 1 to 8. getCompressedValueSize picks the
 * narrowest of 1, 2, 4 or 8 bytes that can hold the value, and both the length-prefixed writer and
 * getSerializedLength use it. Every successful read, parse or copy ends in set, which stores the
 * value and marks the object initialized. An uninitialized source passed to assign calls reset
 * instead.
 */
package com.ralnotro.middleware.fieldtypes;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

/*
 * Signed integral field type serialized in a compressed little endian form.
 */
public class SInt extends BaseFieldType implements Comparable<SInt>
{
    // uniquely identifies the field type.  Used during binary serialization to
    // quickly check for and handle type mismatches.
    public static final short FIELD_TYPE = FieldTypeConsts.FIELD_TYPE_SINT;

    @Override
    public short getType() { return FIELD_TYPE; }


    /**
     * Default constructor.  Constructs an uninitialized object.
     */
    public SInt() { super(); }

    /**
     * Constructs an object using the value of another instance of this type.
     * An uninitialized source leaves this object uninitialized.
     * @param fieldType Object to get value from.
     * @throws MiddlewareException (StatusCode.STATUS_CODE_MISMATCH) when the
     * field type does not match.
     */
    public SInt(IFieldType fieldType) throws MiddlewareException
    {
        // this() runs first so the base-class state exists before assign either copies the source
        // or resets this object when the source is uninitialized.
        this();
        assign(fieldType);
    }

    /**
     * Constructs an initialized object with the value set to
     * the value passed in as "value".
     * @param value Value to set the object to.
     * @throws MiddlewareException on error
     */
    public SInt(long value) throws MiddlewareException
    {
        set(value);
    }

    /**
     * Returns a hashcode based on the current value.
     * @return Integer representation of the object as a hash code useful in containers.
     */
    @Override public int hashCode()
    {
        // Keeps only the low 32 bits of the long, so 1 and 4294967297 hash alike. Uninitialized
        // objects, which are all equal, hash as 0 whatever value they still hold.
        return isInitialized() ? (int)this.value : 0;
    }

    /**
     * Determines if the object is equivalent to the passed-in object.
     * @param rhs "rhs" to compare our current object against.
     * @return true if this object is the same as the "rhs" object passed in.
     */
    @Override public boolean equals(Object rhs)
    {
        if (this == rhs) return true;
        if ((rhs == null) || (rhs.getClass() != this.getClass())) return false;
        // Equality goes through compareTo, so any two uninitialized SInt objects are equal
        // whatever their stored values.
        return (compareTo((SInt)rhs) == 0);
    }

    /**
     * Checks that a length-prefixed SInt is well formed without decoding it. It optionally reports
     * where the body starts and how long it is through single-element arrays.
     */
    static void validateSerializedLengthAndBody(
            MessageValidator messageValidator,
            int [] serializedBodyOffset,
            int [] serializedBodyLength) throws MiddlewareException
    {
        // The bounds 1 and 8 cover every width getCompressedValueSize can produce. The int cast
        // therefore cannot lose data.
        int length = messageValidator.validateUnsignedBinaryIntegralByte(1, 8);

        // optional return value
        if (null != serializedBodyLength) {
            serializedBodyLength[0] = length;
        }

        // optional return value.  Offset of the body itself.
        if (null != serializedBodyOffset) {
            // The length byte has already been consumed at this point, so the offset is that of
            // the first body byte, not of the length byte.
            serializedBodyOffset[0] = messageValidator.getOffset();
        }

        // Leaves the validator positioned after the whole field, the same place
        // deserializeLengthAndBody would leave it.
        messageValidator.validateBytes(length);
    }

    /**
     * Deserializes the length byte and body from the supplied MessageValidator.
     * @param messageValidator Message Validator to deserialize from
     * @param maxSerializedLength Max allowed serialized length
     * @throws MiddlewareException on validation error
     */
    public void deserializeLengthAndBody(MessageValidator messageValidator, long maxSerializedLength) throws MiddlewareException
    {
        // For field types with a leading length byte, the leading byte is part of the length.
        // Therefore, there is no space left for the body.  So, this is an error condition.
        if(maxSerializedLength == 0)
        {
            // Zero is checked before any byte is read, so a rejected call leaves the validator
            // where it was.
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }

        // Get the length from the unsigned byte
        int length = messageValidator.validateUnsignedBinaryIntegralByte(1, Math.min(maxSerializedLength, 8));
        // The width comes from the wire rather than from getCompressedValueSize, so a body wider
        // than needed is still read. For example, the bytes 02 2C 01 give length 2 and value
        // 0x012C, which is 300.
        long value = messageValidator.validateSignedBinaryIntegral(length, MessageHandler.Endian.ENDIAN_LITTLE);

        set(value);
    }

    /**
     * Deserializes the length byte and body from the supplied MessageValidator "messageValidator"
     * @param messageValidator Message Validator to deserialize from
     * @throws MiddlewareException on validation error
     */
    public void deserializeLengthAndBody(MessageValidator messageValidator) throws MiddlewareException
    {
        deserializeLengthAndBody(messageValidator, MAX_SERIALIZED_BODY_LENGTH_UNDEFINED);
    }

    /**
     * Deserializes the object's value from "messageValidator" using
     * "maxSerializedLength" as the length of the body
     * @param messageValidator This is the message validator which is going to be used
     * to read the serialized version of "this" object
     * @param maxSerializedLength Max allowed serialized length
     * @throws MiddlewareException on validation error
     */@Override
    public void deserialize(MessageValidator messageValidator, long maxSerializedLength) throws MiddlewareException
    {
        // getMaxSerializedBodyLength(8) is 8, so only widths 1 through 8 are accepted. A width of
        // 0 or 9 throws before anything is read.
        if ((0 == maxSerializedLength) || (maxSerializedLength > getMaxSerializedBodyLength(8)))
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }
        long value;

        // In this form the caller fixes the body width and no length byte is read, so writer and
        // reader must agree on the width.
        value = messageValidator.validateSignedBinaryIntegral((int)maxSerializedLength, MessageHandler.Endian.ENDIAN_LITTLE);

        // If we've made it this far, success!  Assign value and set flag.
        set(value);
    }

    /**
     * Identity helper: the body length equals the value size. Callers pass 8 to get the upper
     * bound on the body width.
     */
    private long getMaxSerializedBodyLength(long maximumValueSize)
    {
        return maximumValueSize;
    }

    /**
     * Set the value of the object to "value" and sets the object as initialized
     * @param value value to set it to.
     */
    public void set(long value)
    {
        // set is the single point where a value becomes visible. Any long is representable, so
        // there is no range check.
        this.value = value;
        isInitialized = true;
    }

    /**
    * Returns this field type value.
    * Use IFieldType isInitialized method to determine if this field type is initialized.
    * @return The field type value.
    */

    public long getValue()
    {
        return this.value;
    }

    /**
     * String representation of the object.
     * @return string representation of the class.
     */
    @Override public String toString()
    {
        // An uninitialized object prints the marker even if a stale value is still stored.
        if (!isInitialized()) return "[NotInitialized]";
        return Long.toString(this.value);
    }

    /**
     * Assign from another IFieldType to this one.
     * Assigning an uninitialized object resets this one.
     * @param fieldType Field type object to assign
     * @throws MiddlewareException on invalid arguments
     */@Override
    public void assign(IFieldType fieldType) throws MiddlewareException
    {
        // Self-assignment returns early, before the type check and the cast.
        if (fieldType == this) return;

        // The type ids are compared before the cast below, so a different field type raises
        // STATUS_CODE_MISMATCH.
        if (this.getType() != fieldType.getType())
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_MISMATCH);
        }

        SInt assignFrom = (SInt)fieldType;

        // Only the initialized flag decides the path. An uninitialized source's stored value is
        // never copied.
        if (assignFrom.isInitialized)
        {
            set(assignFrom.value);
        }
        else
        {
            // Resetting, rather than keeping the old value, makes this object mirror the source's
            // uninitialized state.
            reset();
        }
    }

    /**
     * Compare to rhs (right hand side of binary operator).
     * @param rhs Field type object to compare against
     * @return An integer < 0, = 0, or > 0 signifying whether this object
     * is less than, equal to, or greater than the object passed in.
     */@Override
    public int compareTo(SInt rhs)
    {
        // Ordering: uninitialized comes before initialized, two uninitialized objects compare
        // equal, and two initialized objects compare by value.
        int result = 0;

        if (!isInitialized())
        {
            // Ignores both stored values when this object is uninitialized.
            result = (rhs.isInitialized()) ? -1 : 0;
        }
        else if (!rhs.isInitialized())
        {
           result = 1;
        }
        else
        {
            // Uses explicit comparisons because the difference of two longs can overflow and would
            // not fit the int result anyway.
            result = (this.value > rhs.value) ? 1 : (this.value < rhs.value) ? -1 : 0;
        }

        return result;
    }

    /**
     * Deserialize from a MessageValidator containing a signed ascii integer.
     * @param messageValidator MessageValidator to read from.
     * @throws MiddlewareException on validation error
     */@Override
    public void fromString(MessageValidator messageValidator) throws MiddlewareException
    {
        // getLength() is passed as the byte count, so the validator's content must be the signed
        // decimal number alone, with no surrounding text.
        long value = messageValidator.validateSignedAsciiIntegralLong(messageValidator.getLength(), null);

        set(value);
    }

    /**
     * Returns the from string format
     * Note: "" (empty string) means this type can not be used in the @n field of an ActivMessagingReferenceBuffer.
     * @return String format.
     */@Override
    public String getFromStringFormat()
    {
        return "";
    }

    /**
     * Retrieves the maximum serialized length (maximum of the length field and the body).
     * @return long
     */@Override
    public long getSerializedLength()
    {
        // Returns only the compressed body size; no length byte is added. For example, 300 gives
        // 2, and an uninitialized object gives 0.
        return isInitialized() ? getMaxSerializedLength(this.getCompressedValueSize()) : 0;
    }

    /**
     * Identity chain down to getMaxSerializedBodyLength. serialize compares its result against the
     * caller's width.
     */
    private long getMaxSerializedLength(int maximumValueSize)
    {
        return getMaxSerializedBodyLength(maximumValueSize);
    }

    /**
     * Return the size of the compressed value
     * @return the size of the compressed value
     */

    public int getCompressedValueSize()
    {
        // Boundary examples: 127 gives 1, 128 gives 2, -32769 gives 4, and 2147483648 gives 8.
        // Widths 3, 5, 6 and 7 are never produced.
        if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE)
        {
            return 1;
        }
        else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE)
        {
            return 2;
        }
        else if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE)
        {
            // This branch also catches every value that needs more than 16 bits, yet fits in 32,
            // such as 40000.
            return 4;
        }
        else
        {
            return 8;
        }
    }

    /**
    * Serializes the fields into a MessageBuilder.  Throws a STATUS_CODE_INVALID_PARAMETER if the value does not fit
    * within the maximum value size specified by "maximumValueSize".
    * @param messageBuilder Message builder to be used to build the serialized version of
    * "this" field.
    * @param maximumValueSize Size of the maximum value
    * @throws MiddlewareException on Middleware exception
    */@Override
    public void serialize(MessageBuilder messageBuilder, long maximumValueSize) throws MiddlewareException
    {
        // Make sure "this" object is initialized.
        if (!isInitialized())
        {
            // An uninitialized object cannot be serialized in either form.
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }
        // MaximumValueSize == MaxSerializedBodyLength
        //
        // Make sure the length of the serialized field does not exceed the allowed maximum
        if (maximumValueSize > getMaxSerializedBodyLength(8) ||
            getMaxSerializedLength(this.getCompressedValueSize()) > (int)maximumValueSize)
        {
            // Rejects widths above 8 and widths narrower than the compressed size. Width 0 always
            // fails, because the compressed size is at least 1. For example, 300 needs 2 bytes, so
            // width 1 throws and width 4 passes.
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }

        // Writes exactly maximumValueSize bytes, not the compressed size. deserialize must then be
        // given the same width to read the value back.
        messageBuilder.appendUIntegral(this.value, (int)maximumValueSize, MessageHandler.Endian.ENDIAN_LITTLE);
    }

    /**
    * Serialize with the length prepended.  The length prefix must not exceed the maximum length passed
    * in otherwise an error occurs
    * @param messageBuilder the message builder to be used to build the serialized version of
    * "this" field
    * @param maximumValueSize Maximum value size that can be represented.
    * @throws MiddlewareException on Middleware exception
    */
    public void serializeLengthAndBody(MessageBuilder messageBuilder, long maximumValueSize) throws MiddlewareException
    {
        // Make sure "this" object is initialized.
        if (!isInitialized())
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }

        // The length-prefixed form always uses the narrowest width. For example, -1 takes one body
        // byte and 40000 takes four.
        int compressedSize = this.getCompressedValueSize();

        // The limit caps the body width, not the total. For example, 40000 with a limit of 2
        // throws STATUS_CODE_INVALID_PARAMETER.
        if (compressedSize > maximumValueSize)
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }

        // The length byte goes first, matching the order deserializeLengthAndBody reads. For
        // example, 300 is written as 02 2C 01.
        messageBuilder.appendUByte((short)compressedSize);
        // The body width equals the length byte just written. This is what lets
        // validateSerializedLengthAndBody skip the field without decoding it.
        messageBuilder.appendUIntegral(this.value, compressedSize, MessageHandler.Endian.ENDIAN_LITTLE);
    }

    /**
    * Serialize the field into the message builder.
    * Unlimited / unspecified maximum length constraint.
    * @param messageBuilder messagebuilder to be used to build the serialized version of
    * "this" field.
    * @throws MiddlewareException on validation error
    */@Override
    public void serializeLengthAndBody(MessageBuilder messageBuilder) throws MiddlewareException
    {
        // Passes the "no limit" value. The compressed size is at most 8, so the size check can
        // never fail here.
        serializeLengthAndBody(messageBuilder, MAX_SERIALIZED_BODY_LENGTH_UNDEFINED);
    }

    /**
     * getValue returns this field without checking isInitialized. assign and compareTo read it
     * directly from other instances.
     */
    private long value;
}
