/*
 * Wraps one field's specification and reads or writes that field inside a record's raw byte
 * buffer. The constructor copies the specification and picks a length-prefix width from the type
 * and maxLength. Callers then place the data with setOffset and the length prefix with
 * setLengthOffset before any read or write, and must call setLengthSize again after changing
 * maxLength. Readers check the type, work out the length with getLength and bounds-check it before
 * decoding, while setField checks the type, writes the length through setLength and then copies
 * the bytes.
 */
package com.ralnotro.middleware.database;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.fieldtypes.Blob;
import com.ralnotro.middleware.fieldtypes.Date;
import com.ralnotro.middleware.fieldtypes.DateTime;
import com.ralnotro.middleware.fieldtypes.Time;

public class Field 
{
    public Field(FieldSpecification fieldSpecification)
    {
        // Work on a private copy, so setOffset and setMaxLength never change the caller's
        // specification object.
        specification = new FieldSpecification(fieldSpecification);
        // +1 when the properties mark the field ascending, -1 otherwise.
        order = IndexSpecification.Field.isAscending(specification.properties) ? 1 : -1;
        setLengthSize();
    }

    /**
     * Width in bytes of the length prefix: 0 for fixed-length types, otherwise chosen by strict
     * comparison with maxLength. For example, 254 gives 1, 255 gives 2, 300 gives 2 and 65535
     * gives 4.
     */
    public void setLengthSize()
    {
        if (!isVariableLength())
        {
            lengthSize = 0;
        }
        else if (specification.maxLength < 255)
        {
            lengthSize = 1;
        }
        else if (specification.maxLength < 65535)
        {
            lengthSize = 2;
        }
        else
        {
            lengthSize = 4;
        }
    }

    public boolean isVariableLength()
    {
        return FieldTypeList.isVariableLengthField(getType());
    }

    public DatabaseFieldType getType()
    {
        return specification.type;
    }

    /**
     * Position of the length prefix in the buffer, separate from the data offset; it stays 0 until
     * set.
     */
    public void setLengthOffset(int offset)
    {
        lengthOffset = offset;
    }

    public int getLengthOffset()
    {
        return lengthOffset;
    }

    public int getLengthSize()
    {
        return lengthSize;
    }

    public void setOffset(int offset)
    {
        specification.offset = offset;
    }

    public void setMaxLength(int maxLength)
    {
        specification.maxLength = maxLength;
    }

    public long getMaxLength()
    {
        return specification.maxLength;
    }

    public long getOffset()
    {
        return specification.offset;
    }

    /**
     * Variable-length fields take their length from the little-endian prefix at lengthOffset,
     * DateTime and Time fields ask their type to measure the serialized body at the data offset,
     * and every other type uses maxLength.
     */
    public int getLength(byte [] sourceData)
    {
        if (isVariableLength())
        {
            switch (lengthSize)
            {
            case 1:
                return MessageHandler.readLittleEndianToUByte(sourceData, lengthOffset);

            case 2:
                return MessageHandler.readLittleEndianToUShort(sourceData, lengthOffset);

            case 4:
                // A prefix above Integer.MAX_VALUE turns negative here; the readers' checkBounds
                // then rejects it with STATUS_CODE_INVALID_LENGTH.
                return (int)MessageHandler.readLittleEndianToUInt(sourceData, lengthOffset);
            }
        }
        else
        {
            if (DatabaseFieldType.TYPE_DATE_TIME == getType())
            {
                return DateTime.getSerializedBodyLength(sourceData, (int)getOffset());
            }
            else if (DatabaseFieldType.TYPE_TIME == getType())
            {
                return Time.getSerializedBodyLength(sourceData, (int)getOffset());
            }
        }

        return (int)specification.maxLength;
    }

    /**
     * For variable-length fields the prefix is handled first, because getLength reads it from
     * targetData to size the body.
     */
    public void deserialize(MessageValidator messageValidator, byte [] targetData)  throws MiddlewareException
    {
        if (isVariableLength())
        {
            messageValidator.validateBytesCopy(getLengthSize(), targetData, getLengthOffset());
            messageValidator.validateBytesCopy(getLength(targetData), targetData, (int)getOffset());
        }
        else
        {
            messageValidator.validateBytesCopy((int)getMaxLength(), targetData, (int)getOffset());
        }
    }

    /**
     * Only an unsigned field 1 or 2 bytes wide is accepted. Bytes 0x34 0x12 read as 0x1234, and a
     * width of 0 falls through the switch and returns 0.
     */
    public char getFieldUShort(byte [] sourceData) throws MiddlewareException
    {
        if (DatabaseFieldType.TYPE_UNSIGNED_INTEGRAL != getType())
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
        }

        char value = (char)0;

        int fieldSize = (int)getMaxLength();
        if (2 < fieldSize)
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_LENGTH);
        }

        switch (fieldSize)
        {
        case 1:
            value = (char)(MessageHandler.readLittleEndianToUByte(sourceData, (int)getOffset()));
            break;
        case 2:
            value = MessageHandler.readLittleEndianToUShort(sourceData, (int)getOffset());
            break;
        }

        return value;
    }

    public Blob getFieldBlob(byte [] sourceData) throws MiddlewareException
    {
        if (getType() != DatabaseFieldType.TYPE_BLOB)
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
        }

        Blob value = new Blob();

        // The length is computed once for the check and again for the decode; both read the same
        // prefix from sourceData.
        checkBounds(sourceData, (int)getOffset(), getLength(sourceData));
        value.deserializeBody(sourceData, (int)getOffset(), getLength(sourceData));

        return value;
    }

    public Date getFieldDate(byte [] sourceData) throws MiddlewareException
    {
        if (getType() != DatabaseFieldType.TYPE_DATE)
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
        }

        Date value = new Date();

        checkBounds(sourceData, (int)getOffset(), getLength(sourceData));
        value.deserializeBody(sourceData, (int)getOffset(), getLength(sourceData));

        return value;
    }

    public String getFieldString(byte [] sourceData) throws MiddlewareException
    {
        if (!FieldTypeList.isStringField(getType()))
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
        }

        checkBounds(sourceData, (int)getOffset(), getLength(sourceData));
        // The bytes are decoded with the platform default charset, matching the getBytes call in
        // setField.
        return (new String(sourceData, (int)getOffset(), getLength(sourceData)));
    }

    /**
     * Compares against data.length - offset instead of adding offset + length, so no int overflow.
     * With a length of 10, offset 8 and length 3, 3 > 2 throws.
     */
    private static void checkBounds(byte [] data, int offset, int length) throws MiddlewareException
    {
        if (offset < 0 || length < 0 || offset > data.length || length > data.length - offset)
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_LENGTH);
        }
    }

    public FieldSpecification getSpecification()
    {
        return specification;
    }

    public void setField(byte [] targetData, String field)  throws MiddlewareException
    {
        //validate field type
        if (!FieldTypeList.isStringField(getType()))
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
        }

        // validate field size
        setField(targetData, field, field.getBytes().length);
    }

    private void setField(byte [] targetData, String field, int fieldLength)  throws MiddlewareException
    {
        // set field length
        if (!setLength(targetData, fieldLength))
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_LENGTH);
        }

        // set field data
        System.arraycopy(field.getBytes(), 0, targetData, (int)getOffset(), fieldLength);
    }

    /**
     * Variable-length fields accept 1 to maxLength and store it in the prefix. DateTime and Time
     * accept up to maxLength and write nothing. Every other type needs exactly maxLength, so a
     * TextArray with maxLength 8 takes 8 bytes but not 7.
     */
    public boolean setLength(byte [] targetData, int fieldLength)
    {
        if (isVariableLength())
        {
            if (0 == fieldLength)
            {
                return false;
            }

            if (fieldLength > specification.maxLength)
            {
                return false;
            }

            switch (lengthSize)
            {
            case 1:
                // lengthSize 1 means maxLength < 255, so a length that passed the check fits in
                // one byte.
                targetData[lengthOffset] = (byte)fieldLength;
                break;
            case 2:
                MessageHandler.writeLittleEndianFromUShort((char)fieldLength, targetData, lengthOffset);
                break;
            case 4:
                MessageHandler.writeLittleEndianFromUInt(fieldLength, targetData, lengthOffset);
                break;
            default:
                return false;
            }
        }
        else if (DatabaseFieldType.TYPE_DATE_TIME == getType())
        {
            if (fieldLength > specification.maxLength)
            {
                return false;
            }
        }
        else if (DatabaseFieldType.TYPE_TIME == getType())
        {
            if (fieldLength > specification.maxLength)
            {
                return false;
            }
        }
        else
        {
            if (fieldLength != specification.maxLength)
            {
                return false;
            }
        }

        return true;
    }

    private final FieldSpecification specification;
    private int lengthOffset;
    private int lengthSize;
    private int order;
}
