package com.ralnotro.middleware.database;

/**
 * A single index in the database.
 *
 */
public interface IIndex
{
    /**
     * Get the field list for this index.
     * @return field list for this index
     */
    public FieldList getFieldList();

    /**
     * Get the total length in bytes of the index key.
     * @return total length in bytes of the index key.
     */
    public int getKeyLength();

    /**
     * Reset the fields of a key to their default states.
     * @param key the key for this index
     */
    public void resetKey(Key key);

    /**
     * Get the index number of the index in the database.
     * @return the index number of the index in the database
     */
    public int getNumber();

    /**
     * Are index keys unique?
     * @return true if unique, otherwise false
     */
    public boolean isUnique();

    /**
     * Is this key index the primary unique index for the database?
     * @return true if the index is the primary unique index, otherwise false
     */
    public boolean isPrimaryUnique();

    /**
     * Can index keys be duplicated?
     * @return true if duplicate, otherwise false
     */
    public boolean isDuplicate();
}
