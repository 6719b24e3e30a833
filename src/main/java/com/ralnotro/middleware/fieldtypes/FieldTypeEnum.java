/*
 * Pairs each type code with a display name. A static array indexed by id gives fieldTypeToString a
 * direct lookup, while fromString scans every constant by name and returns null when none matches.
 */
package com.ralnotro.middleware.fieldtypes;

public enum FieldTypeEnum {
	FIELD_TYPE_DATE((short)0, "Date"),
	FIELD_TYPE_TIME((short)1, "Time"),
	FIELD_TYPE_DATE_TIME((short)2, "DateTime"),
	FIELD_TYPE_SINT((short)3, "SInt"),
	FIELD_TYPE_UINT((short)4, "UInt"),
	FIELD_TYPE_RATIONAL((short)5, "Rational"),
	FIELD_TYPE_TRATIONAL((short)6, "TRational"),
	FIELD_TYPE_TEXT_STRING((short)7, "TextString"),
	FIELD_TYPE_TEXT_ARRAY((short)8, "TextArray"),
	FIELD_TYPE_BINARY_STRING((short)9, "BinaryString"),
	FIELD_TYPE_BINARY_ARRAY((short)10, "BinaryArray"),
	FIELD_TYPE_BLOB((short)11, "Blob"),
	FIELD_TYPE_CRC_BLOB((short)12, "CrcBlob"),
	NUMBER_OF_FIELD_TYPES((short)13, "");

	public static final int FIELD_TYPE_UNKNOWN = 0xFF;
	/**
	 * Sized by the count constant's id, so the static block's bound check leaves out that
	 * constant, with id 13.
	 */
	private static FieldTypeEnum[] cachedEnums = new FieldTypeEnum[FieldTypeEnum.NUMBER_OF_FIELD_TYPES.getId()];
	
	static {
		for (FieldTypeEnum e : FieldTypeEnum.values()) {
			if (e.getId() < cachedEnums.length) 
				cachedEnums[e.getId()] = e;
		}
	}

	
	public short getId() {
		return id;
	}
	
	FieldTypeEnum(short id , String descr) {
		this.id = id;
		this.descr = descr;
	}

	public String getDescr() {
		return descr;
	}
	
	public static FieldTypeEnum fromString(String s) {
		for (FieldTypeEnum e : FieldTypeEnum.values()) {
			if (e.getDescr().equals(s))
				return e;
		}
		return null;
	}
	
	public static String fieldTypeToString(short type){
		// Codes at or above the count give an empty string; FIELD_TYPE_UNKNOWN, 255, takes that
		// path.
		return type < cachedEnums.length ? cachedEnums[type].getDescr() : "";
	}
	
	private short id;
	private String descr;	
}
