/*
 * Short type codes 0 to 12 for the thirteen field kinds, plus NUMBER_OF_FIELD_TYPES as their
 * count; FieldTypeFactory switches on these codes, and FieldTypeEnum uses the same ids.
 */
package com.ralnotro.middleware.fieldtypes;

public class FieldTypeConsts {
    public final static short FIELD_TYPE_DATE = 0;
    public final static short FIELD_TYPE_TIME = 1;
    public final static short FIELD_TYPE_DATE_TIME = 2;
    public final static short FIELD_TYPE_SINT = 3;
    public final static short FIELD_TYPE_UINT = 4;
    public final static short FIELD_TYPE_RATIONAL = 5;
    public final static short FIELD_TYPE_TRATIONAL = 6;
    public final static short FIELD_TYPE_TEXT_STRING = 7;
    public final static short FIELD_TYPE_TEXT_ARRAY = 8;
    public final static short FIELD_TYPE_BINARY_STRING = 9;
    public final static short FIELD_TYPE_BINARY_ARRAY = 10;
    public final static short FIELD_TYPE_BLOB = 11;
    public final static short FIELD_TYPE_CRC_BLOB = 12;
    /**
     * A count rather than a kind; FieldTypeFactory has no case for it, so create returns null.
     */
    public final static short NUMBER_OF_FIELD_TYPES = 13;
}
