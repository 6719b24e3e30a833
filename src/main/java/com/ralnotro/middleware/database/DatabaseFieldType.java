package com.ralnotro.middleware.database;

/**
 * Enumeration for database field types.
 *
 */
public enum DatabaseFieldType
{
    TYPE_NONE(0, "None"),
    TYPE_BINARY_ARRAY(1, "BinaryArray"),
    TYPE_BINARY_STRING(2, "BinaryString"),
    TYPE_BITMAP(3, "Bitmap"),
    TYPE_BLOB(4, "Blob"),
    TYPE_DATE(5, "Date"),
    TYPE_DATE_TIME(6, "DateTime"),
    TYPE_POINTER(7, "Pointer"),
    TYPE_RATIONAL(8, "Rational"),
    TYPE_SIGNED_INTEGRAL(9, "SInt"),
    TYPE_TEXT_ARRAY(10, "TextArray"),
    TYPE_TEXT_STRING(11, "TextString"),
    TYPE_TIME(12, "Time"),
    TYPE_TRATIONAL(13, "TRational"),
    TYPE_UNSIGNED_INTEGRAL(14, "UInt"),
    TYPE_BOOLEAN(15, "Boolean"),
    TYPE_CRC_BLOB(16, "CrcBlob"),
    NUMBER_OF_FIELD_TYPES(17, "");

    private static DatabaseFieldType [] cachedEnums;

    static
    {
        // The table is sized by the id of NUMBER_OF_FIELD_TYPES, so that sentinel never gets a
        // slot and fromId(17) returns null.
        cachedEnums = new DatabaseFieldType [DatabaseFieldType.NUMBER_OF_FIELD_TYPES.getId()];

        for (DatabaseFieldType e : DatabaseFieldType.values())
        {
            // This skips the sentinel; every other constant must keep its id equal to its
            // position, or fromId returns the wrong type.
            if (e.getId() < cachedEnums.length)
            {
                cachedEnums [e.getId()] = e;
            }
        }
    }

    DatabaseFieldType (int id, String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * @return string name of the specified field type.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Get a database field type from it's id.
     * @param id the id of the file type
     * @return the corresponding enum value or null if the id field id not valid.
     */
    public static DatabaseFieldType fromId(int id)
    {
        // Negative ids and ids at or past 17 yield null rather than throwing; callers must check
        // for null.
        return (id >= 0 && id < cachedEnums.length ? cachedEnums[id] : null);
    }

    /**
     * @return the id of the field type
     */
    public int getId()
    {
        return id;
    }

    private String name;
    private int id;
};
