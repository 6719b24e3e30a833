/*
 * Describes one field: id, name, type, maximum length, byte offset and property bits. Instances
 * are built from values or copied, or read from a validated message with deserialize, which
 * rejects unknown types and lengths or offsets that do not fit an int. The two format methods
 * produce matching fixed-width table rows for listing.
 */
package com.ralnotro.middleware.database;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

/**
 * Specification for a field.
 *
 */
public class FieldSpecification
{
    /**
     * FieldSpecification constructor.
     */
    public FieldSpecification()
    {
    }

    /**
     * FieldSpecification constructor.
     * @param id ID of the field
     * @param name name of the field
     * @param type the type of the field
     * @param maxLength maximum length of the field
     */
    public FieldSpecification(char id, String name, DatabaseFieldType type, int maxLength)
    {
        // Offset and properties stay 0 here.
        this.id = id;
        this.name = name;
        this.type = type;
        this.maxLength = maxLength;
    }

    /**
     * Copy constructor.
     * @param fieldSpecification the field specification to copy
     */
    public FieldSpecification(FieldSpecification fieldSpecification)
    {
        // Unlike the four-argument constructor, this also copies offset and properties.
        this.id = fieldSpecification.id;
        this.name = fieldSpecification.name;
        this.type = fieldSpecification.type;
        this.maxLength = fieldSpecification.maxLength;
        this.offset = fieldSpecification.offset;
        this.properties = fieldSpecification.properties;
    }

    /**
     * Format FieldSpecification header.
     * @return header text
     */
    public static String toFormattedHeaderString()
    {
        // Column widths match toFormattedString so headers align with rows; each value is
        // truncated to its width.
        return String.format("%-6.6s %-25.25s %-12.12s %9.9s %9.9s %9.9s\n", "Id", "Name", "Type", "MaxLength", "Offset", "Property");
    }

    /**
     * Format FieldSpecification.
     * @return Formatted FieldSpecification
     */
    public String toFormattedString()
    {
        // The id is cast to int so it prints as a number, not as a character.
        return String.format("%-6.6s %-25.25s %-12.12s %9.9s %9.9s %9.9s\n", (int)id, name, type.getName(), maxLength, offset, properties);
    }

    /**
     * Fields are read in wire order: id, name, type id, maxLength, offset, properties. The values
     * are range-checked only after all are read.
     */
    public void deserialize(MessageValidator messageValidator) throws MiddlewareException
    {
        id = (char)messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
        name = messageValidator.validateString();
        type = DatabaseFieldType.fromId((int)messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE));
        maxLength = messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
        offset = messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
        properties = messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);

        // fromId returns null for ids outside 0..16, including the count marker 17.
        if (null == type)
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
        }

        // These bounds let Field cast offset, maxLength and their sum to int without wrapping.
        if (maxLength < 0 || maxLength > Integer.MAX_VALUE || offset < 0 || offset > Integer.MAX_VALUE || offset + maxLength > Integer.MAX_VALUE)
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_LENGTH);
        }
    }

    public char id;
    public String name;
    public DatabaseFieldType type;
    /**
     * long holds the unsigned 32-bit wire values before the range check.
     */
    public long maxLength;
    public long offset;
    public long properties;
}
