package com.ralnotro.middleware.activbase;

import java.util.HashMap;
import java.util.Map;

/**
 * Field Instance Tags
 *
 * ContentType defines the types of content which may be used for Field Instance Tags (FIT).
 */
public enum ContentType
{
    /** Unsigned integer date */
    CONTENT_TYPE_DATE(0x00),
    /** Unsigned integer time */
    CONTENT_TYPE_TIME(0x01),
    /** Unsigned integer date and an unsigned integer time */
    CONTENT_TYPE_DATE_TIME(0x02),
    /** Signed integer */
    CONTENT_TYPE_SINT(0x03),
    /** Unsigned integer */
    CONTENT_TYPE_UNSIGNED_INT(0x04),
    /** Signed rational */
	CONTENT_TYPE_RATIONAL(0x05),
    /** Signed truncated rational */
	CONTENT_TYPE_TRATIONAL(0x06),
    /** Text string */
    CONTENT_TYPE_TEXT_STRING(0x07),
    /** Text array */
    CONTENT_TYPE_TEXT_ARRAY(0x08),
    /** Size-prefixed binary string */
    CONTENT_TYPE_BINARY_STRING(0x09),
    /** Binary array */
    CONTENT_TYPE_BINARY_ARRAY(0x0A),
    /** Size-prefixed opaque bytes */
    CONTENT_TYPE_BLOB(0x0B),
    /** Size-prefixed opaque bytes succeeded by a CRC of the bytes */
    CONTENT_TYPE_CRC_BLOB(0x0C),
    
    /** Initial field value */
    CONTENT_TYPE_INITIAL(0x13),
    /** Null pointer object, shares its id with CONTENT_TYPE_INITIAL */
    CONTENT_TYPE_NULL_POINTER(CONTENT_TYPE_INITIAL.id),
    /** Unsigned integer */
    CONTENT_TYPE_UINT(0x14), 
	/** Signed integer */
    CONTENT_TYPE_INT(0x15),
    /** Boolean value */
    CONTENT_TYPE_BOOL(0x16),
    /** String */
    CONTENT_TYPE_STRING(0x17),
    /** Undefined field */
    CONTENT_TYPE_UNDEFINED_FIELD(0x18),
    /** pair object */
    CONTENT_TYPE_PAIR(0x19),
    /** sequence */
    CONTENT_TYPE_SEQUENCE(0x1A),
    /** associative sequence */
    CONTENT_TYPE_ASSOCIATIVE_SEQUENCE(0x1B),
    /** object */
    CONTENT_TYPE_OBJECT(0x1C),
    /** message */
    CONTENT_TYPE_MESSAGE(0x1D),
    /** terminal */
    CONTENT_TYPE_TERMINAL(0x1E);
	
	private int id;
	
	/**
	 * Reverse lookup from wire id to constant. CONTENT_TYPE_NULL_POINTER shares its id with
	 * CONTENT_TYPE_INITIAL. Because the later put wins in declaration order, fromId(0x13) returns
	 * CONTENT_TYPE_NULL_POINTER.
	 */
	private static Map<Integer, ContentType> cachedContentTypes = new HashMap<Integer, ContentType>();

    static {
        for(ContentType enumValue : ContentType.values() ){
        	cachedContentTypes.put(enumValue.id, enumValue);
        }
    }
    
    private ContentType(int id){
    	this.id = id;
    }

    /**
     * Returns null for any id that has no constant.
     */
    public static ContentType fromId(int id)
    {
    	return cachedContentTypes.get(id);
    }
    
    public int getId()
    {
        return this.id;
    }
};
