package com.ralnotro.middleware.database;

import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

import java.util.List;

/**
 * A table in a database.  This interface models the specification and layout information
 * defined in a database.
 *
 */
public interface ITable
{
    /**
     * Deserialize the table specification.
     * @param messageValidator a valid message
     * @param rawData for accessing nearby data if necessary
     * @throws MiddlewareException
     */
    public void deserialize(MessageValidator messageValidator, List<Record> rawData) throws MiddlewareException;

    /**
     * Reset a database record to default values.
     * @param record record to reset
     * @throws MiddlewareException
     */
    public void resetRecord(Record record) throws MiddlewareException;

    /**
     * Get the field list for this table.
     * @return field list for this table
     * @throws MiddlewareException
     */
    public FieldList getFieldList() throws MiddlewareException;

    /**
     * Get an index for this table.
     * @param index the index number
     * @return index
     * @throws MiddlewareException
     */
    public IIndex getIndex(int index) throws MiddlewareException;

    /**
     * Get the length of the fixed length part of records in this table.
     * @return length of the record
     * @throws MiddlewareException
     */
    public int getRecordLength() throws MiddlewareException;

    /**
     * Get the index number of the primary index.
     * @return index number
     * @throws MiddlewareException
     */
    public int getPrimaryIndexNumber() throws MiddlewareException;

    /**
     * Get the number of indexes for this table.
     * @return number of indexes
     * @throws MiddlewareException
     */
    public int getNumberOfIndexes() throws MiddlewareException;
}
