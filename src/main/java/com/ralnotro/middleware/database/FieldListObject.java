package com.ralnotro.middleware.database;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.fieldtypes.Blob;
import com.ralnotro.middleware.fieldtypes.Date;

/**
 * A base class for database objects that have a FieldList describing their structure.
 * A reference to a buffer of data is used with functions to get / set the initial value of this data
 *
 */
public class FieldListObject
{
    /**
     * Unique id for this object's table within its database.
     * @return the unique id for this object's table within its database
     */
    public int getId()
    {
        return id;
    }

    /**
     * Used by containers to set the id of this object.
     * @param newId id to set
     */
    public void setId(int newId)
    {
        id = newId;
    }

    /* default constructor for temporary variables */
    public FieldListObject()
    {
        // Until initialize grows the buffer, data points at a 1024 byte buffer owned by this
        // instance, so reads are not done on a null array.
        bufferSize = defaultBuffer.length;

        // data always refers to a valid buffer, even before initialization.
        this.data = defaultBuffer;
    }

    /**
     * Initializes this FieldListObject.  Used to associate the object with a table and optimize allocating the data buffer.
     * @param table table which created this object
     * @param fieldList the field list of this table
     * @param requiredBufferSize size of the buffer required by the owner
     * @throws MiddlewareException 
     */
    public void initialize(ITable table, FieldList fieldList, int requiredBufferSize) throws MiddlewareException
    {
        // This is classic buffer re-use.  We grow the buffer until all required buffer sizes are met.
        if (bufferSize < requiredBufferSize)
        {
            // The buffer only ever grows. A smaller requiredBufferSize reuses the current buffer,
            // which keeps the bytes left from its previous use.
            allocateBuffer(requiredBufferSize);
        }

        isInitialized = true;
        this.table = table;
        this.fieldList = fieldList;
    }

    private void allocateBuffer(int bufferSize)
    {
        // A new buffer replaces the old one, and the old contents are not copied into it. Any
        // array reference obtained earlier through get() then points at stale data.
        this.data = new byte[bufferSize];
        this.bufferSize = bufferSize;
    }

    /**
     * Returns the field list from where you can get field definitions
     * @return FieldList
     */
    public FieldList getFieldList()
    {
        return fieldList;
    }

    /**
     * Returns true if the FieldListObject has been initialized
     * @return boolean
     */
    public boolean isInitialized()
    {
        return isInitialized;
    }

    /**
     * Returns a reference to the data buffer (byte array) that contains this object's raw data.
     * @return the data buffer for this object
     */
    public byte [] get()
    {
        // The caller receives the live internal buffer rather than a copy, and it may be replaced
        // by the next initialize.
        return data;
    }

    /**
     * Sets the field value on the the underlying data based on the field number of the indicated field
     * @param fieldId ID of the field to set
     * @param value String representation of the value
     * @throws MiddlewareException 
     */
    public void setField(int fieldId, String value) throws MiddlewareException
    {
        if (isInitialized())
        {
            // Because the fieldId is resolved through the field list of the table, the same id can
            // mean a different field after the object is initialized for another table.
            getFieldList().setField(get(), fieldId, value);
        }
        else
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }
    }

    /**
     * Retrieve a unsigned 16bit integer field from this object's data buffer.
     * @param fieldId ID of the field to get
     * @return unsigned 16bit integer
     * @throws MiddlewareException 
     */
    public char getFieldUShort(int fieldId) throws MiddlewareException
    {
        if (isInitialized())
        {
            return getFieldList().getFieldUShort(get(), fieldId);
        }
        else
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }
    }

    /**
     * Retrieve a blob field from this object's data buffer.
     * @param fieldId ID of the field to get
     * @return a copy the blob object
     * @throws MiddlewareException 
     */

    public Blob getFieldBlob(int fieldId) throws MiddlewareException
    {
        if (isInitialized())
        {
            return getFieldList().getFieldBlob(get(), fieldId);
        }
        else
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }
    }

    /**
     * Retrieve a string field from this object's data buffer.
     * @param fieldId ID of the field to get
     * @return a string representation of the field
     * @throws MiddlewareException 
     */
    public String getFieldString(int fieldId) throws MiddlewareException
    {
        if (isInitialized())
        {
            return getFieldList().getFieldString(get(), fieldId);
        }
        else
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }
    }

    /**
     * Retrieve a date field from this object's data buffer
     * @param fieldId ID of the field to get
     * @return a copy the date object
     * @throws MiddlewareException 
     */
    public Date getFieldDate(int fieldId) throws MiddlewareException
    {
        if (isInitialized())
        {
            return getFieldList().getFieldDate(get(), fieldId);
        }
        else
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
        }
    }

    protected int id;
    protected boolean isInitialized;
    protected ITable table;
    protected FieldList fieldList;
    protected int bufferSize;
    private static final int DEFAULT_BUFFER_SIZE = 1024;
    protected byte [] defaultBuffer = new byte [DEFAULT_BUFFER_SIZE];
    protected byte [] data;
}
