/*
 * A fixed table of per-type traits: whether values carry a length prefix, whether they are read
 * and written as strings, and a matching FieldTypeEnum code. Lookups index the array directly by
 * DatabaseFieldType id, so the row order must follow the enum's ids. Field uses
 * isVariableLengthField to size and read length prefixes, and isStringField to gate string access.
 */
package com.ralnotro.middleware.database;

import com.ralnotro.middleware.fieldtypes.FieldTypeEnum;

/**
 * A list of database field types used to encode fields in a Record or Key
 *
 */
public class FieldTypeList
{
    /**
     * One row of traits for a database field type.
     */
    static class FieldType
    {
        public FieldType(
               DatabaseFieldType type,
               String name,
               boolean isVariableLength,
               boolean isString,
               int fieldType)
        {
            this.type = type;
            this.name = name;
            this.isVariableLength = isVariableLength;
            this.isString = isString;
            this.fieldType = fieldType;
        }

        public String name;
        /**
         * True means a length prefix precedes the data.
         */
        public boolean isVariableLength;
        /**
         * True allows getFieldString and setField on the field, whatever its length handling.
         */
        public boolean isString;
        public DatabaseFieldType type;
        /**
         * Code from FieldTypeEnum; types without one use FIELD_TYPE_UNKNOWN.
         */
        public int fieldType;
    }

    /**
     * Rows sit at the position of their type's id, covering ids 0 to 16; NUMBER_OF_FIELD_TYPES has
     * no row.
     */
    private static FieldType [] fieldTypeList = new FieldType []
    {
           new FieldType (DatabaseFieldType.TYPE_NONE, "None", false, false, FieldTypeEnum.FIELD_TYPE_UNKNOWN),
           new FieldType (DatabaseFieldType.TYPE_BINARY_ARRAY, "BinaryArray", false, true, FieldTypeEnum.FIELD_TYPE_BINARY_ARRAY.getId()),
           new FieldType (DatabaseFieldType.TYPE_BINARY_STRING, "BinaryString", true, true, FieldTypeEnum.FIELD_TYPE_BINARY_STRING.getId()),
           new FieldType (DatabaseFieldType.TYPE_BITMAP, "Bitmap", false, false, FieldTypeEnum.FIELD_TYPE_UNKNOWN),
           new FieldType (DatabaseFieldType.TYPE_BLOB, "Blob", true, false, FieldTypeEnum.FIELD_TYPE_BLOB.getId()),
           new FieldType (DatabaseFieldType.TYPE_DATE, "Date", false, false, FieldTypeEnum.FIELD_TYPE_DATE.getId()),
           new FieldType (DatabaseFieldType.TYPE_DATE_TIME, "DateTime", false, false, FieldTypeEnum.FIELD_TYPE_DATE_TIME.getId()),
           new FieldType (DatabaseFieldType.TYPE_POINTER, "Pointer", false, false, FieldTypeEnum.FIELD_TYPE_UNKNOWN),
           new FieldType (DatabaseFieldType.TYPE_RATIONAL, "Rational", true, false, FieldTypeEnum.FIELD_TYPE_RATIONAL.getId()),
           new FieldType (DatabaseFieldType.TYPE_SIGNED_INTEGRAL, "SInt", false, false, FieldTypeEnum.FIELD_TYPE_SINT.getId()),
           new FieldType (DatabaseFieldType.TYPE_TEXT_ARRAY, "TextArray", false, true, FieldTypeEnum.FIELD_TYPE_TEXT_ARRAY.getId()),
           new FieldType (DatabaseFieldType.TYPE_TEXT_STRING, "TextString", true, true, FieldTypeEnum.FIELD_TYPE_TEXT_STRING.getId()),
           new FieldType (DatabaseFieldType.TYPE_TIME, "Time", false, false, FieldTypeEnum.FIELD_TYPE_TIME.getId()),
           new FieldType (DatabaseFieldType.TYPE_TRATIONAL, "TRational", true, false, FieldTypeEnum.FIELD_TYPE_TRATIONAL.getId()),
           new FieldType (DatabaseFieldType.TYPE_UNSIGNED_INTEGRAL, "UInt", false, false, FieldTypeEnum.FIELD_TYPE_UINT.getId()),
           new FieldType (DatabaseFieldType.TYPE_BOOLEAN, "Boolean", false, false, FieldTypeEnum.FIELD_TYPE_UNKNOWN),
           new FieldType (DatabaseFieldType.TYPE_CRC_BLOB, "CrcBlob", true, false, FieldTypeEnum.FIELD_TYPE_CRC_BLOB.getId())
    };

    /**
     * Can specified field type be variable length?
     * @param type type of field
     * @return true if type is variable length, otherwise false
     */
    public static boolean isVariableLengthField(DatabaseFieldType type)
    {
        // Looks up by position rather than searching, so this depends on the row order.
        return fieldTypeList[type.getId()].isVariableLength;
    }

    /**
     * Is specified field a string?
     * @param type the type of the field
     * @return true if the field is a string type, otherwise false
     */
    public static boolean isStringField(DatabaseFieldType type)
    {
        // Same positional lookup. BinaryArray and TextArray are strings of fixed length, while
        // BinaryString and TextString are strings of variable length.
        return fieldTypeList[type.getId()].isString;
    }
}
