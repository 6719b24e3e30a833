/*
 * Base for a record's or key's layout. It holds the Field objects plus two lookups from a field id
 * to its position in the specification list, then routes typed get and set calls through them to
 * the matching Field. A subclass fills fieldList in specification order, calls a lookup builder,
 * and supplies the per-buffer presence test (isFieldDefined) and marking (defineField) that
 * getters check and setField updates.
 */
package com.ralnotro.middleware.database;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.fieldtypes.Blob;
import com.ralnotro.middleware.fieldtypes.Date;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A record or key has a FieldList containing its fields
 *
 */
public abstract class FieldList
{
    protected FieldList ()
    {
        fieldList = new ArrayList<Field> ();
        fieldNoList = new ArrayList<Integer> ();
        fieldIdMap = new HashMap<Integer, Integer> ();
    }

    /**
     * Builds a dense id-to-position table, padding gaps with UNDEFINED_FIELD_NUMBER. Ids 3 then 0
     * give [U,U,U,0] after the first entry and [1,U,U,0] after the second. A repeated id keeps the
     * later position.
     */
    protected void createFieldIdLookupList(List<FieldSpecification> fieldSpecificationList)
    {
        for (int i = 0; i < fieldSpecificationList.size(); ++i)
        {
            while (fieldSpecificationList.get(i).id >= fieldNoList.size())
            {
                fieldNoList.add(UNDEFINED_FIELD_NUMBER);
            }
            fieldNoList.set(fieldSpecificationList.get(i).id, i);
        }
    }

    /**
     * The same id-to-position mapping stored in a map, with no padding for sparse ids; a repeated
     * id again keeps the later position.
     */
    protected void createFieldIdMap(List<FieldSpecification> fieldSpecificationList)
    {
        for (int i = 0; i < fieldSpecificationList.size(); ++i)
        {
            fieldIdMap.put((int)fieldSpecificationList.get(i).id, i);
        }
    }

    public int getDataLength() {return dataLength;}

    /**
     * Subclasses define the buffer-level contract: resetting to defaults, validated
     * deserialization, and per-field presence flags.
     */
    protected abstract void resetData(byte [] data);
    protected abstract void deserialize(MessageValidator messageValidator, byte [] targetData)  throws MiddlewareException;
    protected abstract boolean isFieldDefined(int fieldNo, byte [] sourceData);
    protected abstract void defineField(int fieldNo, byte [] targetData);

    /**
     * Each getter distinguishes an id absent from the layout (STATUS_CODE_NOT_FOUND) from a known
     * field not marked present in this buffer (STATUS_CODE_UNDEFINED_FIELD) before the Field
     * checks type and bounds.
     */
    public char getFieldUShort(byte [] sourceData, int fieldId) throws MiddlewareException
    {
        int fieldNo = getFieldNumber(fieldId);

        if (fieldNo == UNDEFINED_FIELD_NUMBER)
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_FOUND);
        }
        else if (!isFieldDefined(fieldNo, sourceData))
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_UNDEFINED_FIELD);
        }

        return fieldList.get(fieldNo).getFieldUShort(sourceData);
    }

    public Blob getFieldBlob(byte [] sourceData, int fieldId) throws MiddlewareException
    {
        int fieldNo = getFieldNumber(fieldId);

        if (fieldNo == UNDEFINED_FIELD_NUMBER)
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_FOUND);
        }
        else if (!isFieldDefined(fieldNo, sourceData))
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_UNDEFINED_FIELD);
        }

        return fieldList.get(fieldNo).getFieldBlob(sourceData);
    }

    public String getFieldString(byte [] sourceData, int fieldId) throws MiddlewareException
    {
        int fieldNo = getFieldNumber(fieldId);

        if (fieldNo == UNDEFINED_FIELD_NUMBER)
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_FOUND);
        }
        else if (!isFieldDefined(fieldNo, sourceData))
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_UNDEFINED_FIELD);
        }

        return fieldList.get(fieldNo).getFieldString(sourceData);
    }

    public Date getFieldDate(byte [] sourceData, int fieldId) throws MiddlewareException
    {
        int fieldNo = getFieldNumber(fieldId);

        if (fieldNo == UNDEFINED_FIELD_NUMBER)
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_FOUND);
        }
        else if (!isFieldDefined(fieldNo, sourceData))
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_UNDEFINED_FIELD);
        }

        return fieldList.get(fieldNo).getFieldDate(sourceData);
    }

    /**
     * Reads only fieldNoList, not fieldIdMap; ids at or beyond its size resolve to
     * UNDEFINED_FIELD_NUMBER.
     */
    public int getFieldNumber(int fieldId)
    {
        return (fieldId < fieldNoList.size() && UNDEFINED_FIELD_NUMBER != fieldNoList.get(fieldId)) ? fieldNoList.get(fieldId) : UNDEFINED_FIELD_NUMBER;
    }

    public FieldSpecification getFieldSpecification(int fieldId) throws MiddlewareException
    {
        int fieldNo = getFieldNumber(fieldId);

        if (fieldNo != UNDEFINED_FIELD_NUMBER)
        {
            return fieldList.get(fieldNo).getSpecification();
        }

        throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_FOUND);
    }

    /**
     * No presence check before writing: a known id is written and then marked defined.
     */
    public void setField(byte [] targetData, int fieldId, String value) throws MiddlewareException
    {
        int fieldNo = getFieldNumber(fieldId);
        if (fieldNo == UNDEFINED_FIELD_NUMBER)
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_FOUND);
        }
        fieldList.get(fieldNo).setField(targetData, value);

        // It runs only after the write succeeds, since any exception from Field.setField skips it.
        defineField(fieldNo, targetData);
    }

    /**
     * Indexed by field number, the position in the specification list, so it must follow the order
     * used to build the lookups.
     */
    protected List<Field> fieldList;
    protected List<Integer> fieldNoList;
    protected Map<Integer, Integer> fieldIdMap;
    protected int nFields;
    protected int dataLength;
    /**
     * Sentinel for "no field"; 0xffff is 65535.
     */
    static final int UNDEFINED_FIELD_NUMBER = 0xffff;
}
