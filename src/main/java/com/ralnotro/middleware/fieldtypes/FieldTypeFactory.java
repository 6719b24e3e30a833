package com.ralnotro.middleware.fieldtypes;

import com.ralnotro.middleware.activbase.MiddlewareException;

/**
 * The FieldTypeFactory class creates IFieldType objects when given a short value.  The item created will be an instance of Date, DateTime, Time, SInt, TextString, 
 * TextArray, UInt, Rational, BinaryArray, BinaryString, TRational, Blob, or CrcBlob.
 */
public class FieldTypeFactory {
    /**
     * A singleton: the constructor is private and the only instance is shared.
     */
    private FieldTypeFactory() {
    }
    private static final FieldTypeFactory instance = new FieldTypeFactory();
    public static FieldTypeFactory getInstance() {return instance;}

    /**
     * Creates an empty field item based upon the fieldType passed in.
     * 
     * @param fieldType The short value of the type of field item to create.
     * <br>possible values are: 
     * <ul><li>FieldTypeConsts.FIELD_TYPE_DATE (returns a Date)</li>
     * <li>FieldTypeConsts.FIELD_TYPE_TIME (returns a Time)</li>
     * <li>FieldTypeConsts.FIELD_TYPE_DATE_TIME (returns a DateTime)</li>
     * <li>FieldTypeConsts.FIELD_TYPE_SINT (returns a SInt)</li>
     * <li>FieldTypeConsts.FIELD_TYPE_UINT (returns a UInt)</li>
     * <li>FieldTypeConsts.FIELD_TYPE_RATIONAL (returns a Rational)</li>
     * <li>FieldTypeConsts.FIELD_TYPE_TRATIONAL (returns a TRational)</li>
     * <li>FieldTypeConsts.FIELD_TYPE_TEXT_STRING (returns a TextString)</li>
     * <li>FieldTypeConsts.FIELD_TYPE_TEXT_ARRAY (returns a TextArray)</li>
     * <li>FieldTypeConsts.FIELD_TYPE_BINARY_STRING (returns a BinaryString)</li>
     * <li>FieldTypeConsts.FIELD_TYPE_BINARY_ARRAY (returns a BinaryArray)</li>
     * <li>FieldTypeConsts.FIELD_TYPE_BLOB (returns a Blob)</li>
     * <li>FieldTypeConsts.FIELD_TYPE_CRC_BLOB (returns a CrcBlob)</li></ul>
     * 
     * @return The IFieldType. To obtain the IFieldType call: <code>getInstance().create(fieldType)</code>. For example, to create a TextString object:<br><code>IFieldType fieldType;<br>fieldType=FieldTypeFactory.getInstance().create(FieldTypeConsts.FIELD_TYPE_TEXT_STRING);</code><br>
     * <br>possible values are: 
     * <ul><li>Date if fieldType==FieldTypeConsts.FIELD_TYPE_DATE</li>
     * <li>Time if fieldType==FieldTypeConsts.FIELD_TYPE_TIME</li>
     * <li>DateTime if fieldType==FieldTypeConsts.FIELD_TYPE_DATE_TIME</li>
     * <li>SInt if fieldType==FieldTypeConsts.FIELD_TYPE_SINT</li>
     * <li>UInt if fieldType==FieldTypeConsts.FIELD_TYPE_UINT</li>
     * <li>Rational if fieldType==FieldTypeConsts.FIELD_TYPE_RATIONAL</li>
     * <li>TRational if fieldType==FieldTypeConsts.FIELD_TYPE_TRATIONAL</li>
     * <li>TextString if fieldType==FieldTypeConsts.FIELD_TYPE_TEXT_STRING</li>
     * <li>TextArray if fieldType==FieldTypeConsts.FIELD_TYPE_TEXT_ARRAY</li>
     * <li>BinaryString if fieldType==FieldTypeConsts.FIELD_TYPE_BINARY_STRING</li>
     * <li>BinaryArray if fieldType==FieldTypeConsts.FIELD_TYPE_BINARY_ARRAY</li>
     * <li>Blob if fieldType==FieldTypeConsts.FIELD_TYPE_BLOB</li>
     * <li>CrcBlob if fieldType==FieldTypeConsts.FIELD_TYPE_CRC_BLOB</li>
     * <li>null otherwise</li></ul>            
     */
    public IFieldType create(short fieldType) {
        // Returns a new uninitialized object of the matching type. Unknown codes return null
        // rather than throwing, so callers must check the result.
        switch (fieldType) {
            case FieldTypeConsts.FIELD_TYPE_DATE  :
                return new Date();
            case FieldTypeConsts.FIELD_TYPE_TIME  :
                return new Time();
            case FieldTypeConsts.FIELD_TYPE_DATE_TIME :
                return new DateTime();
            case FieldTypeConsts.FIELD_TYPE_SINT  :
                return new SInt();
            case FieldTypeConsts.FIELD_TYPE_UINT  :
                return new UInt();
            case FieldTypeConsts.FIELD_TYPE_RATIONAL  :
                return new Rational();
            case FieldTypeConsts.FIELD_TYPE_TRATIONAL :
                return new TRational();
            case FieldTypeConsts.FIELD_TYPE_TEXT_STRING :
                return new TextString();
            case FieldTypeConsts.FIELD_TYPE_TEXT_ARRAY  :
                return new TextArray();
            case FieldTypeConsts.FIELD_TYPE_BINARY_STRING :
                return new BinaryString();
            case FieldTypeConsts.FIELD_TYPE_BINARY_ARRAY  :
                return new BinaryArray();
            case FieldTypeConsts.FIELD_TYPE_BLOB  :
                return new Blob();
            case FieldTypeConsts.FIELD_TYPE_CRC_BLOB  : 
                return new CrcBlob();
            default : 
                return null;
        }
    }

    /**
     * <p>Clones a field item.</p>
     * 
     * @param fieldType The fieldType to clone.
     * @return The clone of the fieldType. To obtain the clone call: <code>getInstance().clone(fieldType)</code>.
     * <br>possible values are: 
     * <ul><li>Date if fieldType==FieldTypeConsts.FIELD_TYPE_DATE</li>
     * <li>Time if fieldType==FieldTypeConsts.FIELD_TYPE_TIME</li>
     * <li>DateTime if fieldType==FieldTypeConsts.FIELD_TYPE_DATE_TIME</li>
     * <li>SInt if fieldType==FieldTypeConsts.FIELD_TYPE_SINT</li>
     * <li>UInt if fieldType==FieldTypeConsts.FIELD_TYPE_UINT</li>
     * <li>Rational if fieldType==FieldTypeConsts.FIELD_TYPE_RATIONAL</li>
     * <li>TRational if fieldType==FieldTypeConsts.FIELD_TYPE_TRATIONAL</li>
     * <li>TextString if fieldType==FieldTypeConsts.FIELD_TYPE_TEXT_STRING</li>
     * <li>TextArray if fieldType==FieldTypeConsts.FIELD_TYPE_TEXT_ARRAY</li>
     * <li>BinaryString if fieldType==FieldTypeConsts.FIELD_TYPE_BINARY_STRING</li>
     * <li>BinaryArray if fieldType==FieldTypeConsts.FIELD_TYPE_BINARY_ARRAY</li>
     * <li>Blob if fieldType==FieldTypeConsts.FIELD_TYPE_BLOB</li>
     * <li>CrcBlob if fieldType==FieldTypeConsts.FIELD_TYPE_CRC_BLOB</li>
     * <li>null otherwise</li></ul>
     * @exception com.ralnotro.middleware.activbase.MiddlewareException
     */
    public IFieldType clone(IFieldType fieldType) throws MiddlewareException {
        // Copies through each type's IFieldType constructor, which assigns from the source. A null
        // argument throws NullPointerException, and an unknown type returns null.
        switch (fieldType.getType()) {
            case FieldTypeConsts.FIELD_TYPE_DATE  :
                return new Date(fieldType);
            case FieldTypeConsts.FIELD_TYPE_TIME  :
                return new Time(fieldType);
            case FieldTypeConsts.FIELD_TYPE_DATE_TIME :
                return new DateTime(fieldType);
            case FieldTypeConsts.FIELD_TYPE_SINT  :
                return new SInt(fieldType);
            case FieldTypeConsts.FIELD_TYPE_UINT  :
                return new UInt(fieldType);
            case FieldTypeConsts.FIELD_TYPE_RATIONAL  :
                return new Rational(fieldType);
            case FieldTypeConsts.FIELD_TYPE_TRATIONAL :
                return new TRational(fieldType);
            case FieldTypeConsts.FIELD_TYPE_TEXT_STRING :
                return new TextString(fieldType);
            case FieldTypeConsts.FIELD_TYPE_TEXT_ARRAY  :
                return new TextArray(fieldType);
            case FieldTypeConsts.FIELD_TYPE_BINARY_STRING :
                return new BinaryString(fieldType);
            case FieldTypeConsts.FIELD_TYPE_BINARY_ARRAY  :
                return new BinaryArray(fieldType);
            case FieldTypeConsts.FIELD_TYPE_BLOB  :
                return new Blob(fieldType);
            case FieldTypeConsts.FIELD_TYPE_CRC_BLOB : 
                return new CrcBlob(fieldType);
            default : 
                return null;
        }
    }

}
