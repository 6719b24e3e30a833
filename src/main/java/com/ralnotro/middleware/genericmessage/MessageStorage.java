/*
 * Decodes a message body against a map of expected fields and keeps the results for lookup by
 * field. deserialize first sorts the expected ids into mandatory and optional. It then reads each
 * incoming id and header, decoding known fields into Field.Reference objects and skipping unknown
 * ones through MessageBase.validateUnknownField. After the loop it checks that every mandatory id
 * arrived and marks the optional ids present, and get answers from that state. Nothing in the
 * class clears these collections, so state from one deserialize call carries into the next.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageStorage {
    /**
     * Ids read from the message that had no entry in the fields map, in arrival order.
     */
    private List<Short> unknownFieldIdList;
    /**
     * Ids marked present, each at most once, in the order first marked; presentFieldIdBitmap holds
     * the same set for lookup.
     */
    private List<Short> presentFieldIdList;
    private List<Short> optionalFieldIdList;
    private Map<Short, Boolean> presentFieldIdBitmap;
    /**
     * Only true is ever stored here, so the keys alone form the set of mandatory ids.
     */
    private Map<Short, Boolean> mandatoryFieldIdBitmap;
    /**
     * Decoded values for known ids that actually appeared in the message; an absent optional id
     * has no entry here.
     */
    private Map<Short, Field.Reference> fieldReferences;

    public MessageStorage() {
        unknownFieldIdList = new ArrayList<Short>();
        presentFieldIdList = new ArrayList<Short>();
        optionalFieldIdList = new ArrayList<Short>();
        presentFieldIdBitmap = new HashMap<Short, Boolean>();
        mandatoryFieldIdBitmap = new HashMap<Short, Boolean>();
        fieldReferences = new HashMap<Short, Field.Reference>();
    }

    public void deserialize(MessageValidator messageValidator, Map<Short, Field> fieldsMap) throws MiddlewareException {
        for(Short fieldId : fieldsMap.keySet()) {
            // Traits are compared by identity, so only the MandatoryTraits instance itself makes a
            // field mandatory; every other traits value is treated as optional.
            if(fieldsMap.get(fieldId).getTraits() == FieldTraits.MandatoryTraits) {
                mandatoryFieldIdBitmap.put(fieldId, true);
            } else {
                optionalFieldIdList.add(fieldId);
            }
        }
        // Skip message header
        messageValidator.validateUnsignedBinaryIntegralByte();

        short numberOfFields = messageValidator.validateUnsignedBinaryIntegralByte();

        // Each field on the wire is an id byte, then a header byte, then a body whose layout the
        // header describes.
        for (int i = 0; i < numberOfFields; i++) {
            short id = messageValidator.validateUnsignedBinaryIntegralByte();
            byte fieldHeader = messageValidator.validateByteCopy();
            Field field = fieldsMap.get(id);

            if(null != field) {
                Field.Reference reference = new Field.Reference(field);
                // If the same id appears twice, the later reference replaces the earlier one,
                // while setFieldPresent keeps a single list entry.
                reference.deserializeBody(messageValidator, fieldHeader);
                fieldReferences.put(id, reference);
                setFieldPresent(id);
            } else {
                // The unknown body must still be consumed so that the next id is read from the
                // right offset.
                MessageBase.validateUnknownField(messageValidator, fieldHeader);
                unknownFieldIdList.add(id);
            }
        }

        // Example: with mandatory ids 1 and 2 and a message carrying only id 1, id 2 has no bitmap
        // entry. STATUS_CODE_MISSING_FIELDS is then thrown before any optional id is marked.
        if(areAllMandatoryFieldsPresent(presentFieldIdBitmap, fieldsMap)) {
            setOptionalFieldValues();
        } else {
            throw new MiddlewareException(StatusCode.STATUS_CODE_MISSING_FIELDS);
        }
    }

    private boolean areAllMandatoryFieldsPresent(Map<Short, Boolean> presentFieldIdBitmap, Map<Short, Field> fieldsMap) {
        for(Short fieldId : mandatoryFieldIdBitmap.keySet()) {
            Boolean value = presentFieldIdBitmap.get(fieldId);
            if(value == null || value.equals(Boolean.valueOf(false))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Every optional id is marked present whether or not it arrived, so get on an absent optional
     * field returns null instead of throwing.
     */
    private void setOptionalFieldValues() {

        int size = optionalFieldIdList.size();
        for (int i = 0; i < size; i++)
        {
            Short id = optionalFieldIdList.get(i);
            Boolean present = presentFieldIdBitmap.get(id);
            if (present == null || present.equals(Boolean.valueOf(false)))
            {
                setFieldPresent(id);
            }
        }
    }

    private void setFieldPresent(short id) {
        Boolean fieldPresent = presentFieldIdBitmap.get(id);
        // This check keeps presentFieldIdList free of duplicates when an id is marked a second
        // time.
        if(fieldPresent == null || !fieldPresent) {
            presentFieldIdList.add(id);
        }
        presentFieldIdBitmap.put(id, true);
    }

    /**
     * Returns the stored value cast to the caller's type, or null for an optional field that never
     * arrived. It throws STATUS_CODE_UNDEFINED_FIELD for any id not marked present, such as an id
     * outside the fields map given to deserialize. The cast is unchecked, so a wrong T only
     * surfaces as a ClassCastException where the result is used.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(Field field) throws MiddlewareException {
        Boolean fieldPresent = presentFieldIdBitmap.get(field.getFieldId());
        if(fieldPresent != null && fieldPresent) {
            Field.Reference reference = fieldReferences.get(field.getFieldId());
            return reference == null ? null : (T) reference.getValue();
        } else {
            throw new MiddlewareException(StatusCode.STATUS_CODE_UNDEFINED_FIELD);
        }
    }
}
