/*
 * Builds a fixed-layout field list for tables whose records keep no per-field defined state: every
 * field sits at a fixed offset inside one byte buffer and is always treated as defined. Both
 * constructors check the specifications one by one, rejecting an empty list, a repeated id or a
 * variable-length type, while wrapping each in a Field and tracking the furthest byte any field
 * reaches. Only after the whole list passes are the inherited id lookups built and nFields set.
 * Deserializing and resetting then work on the first dataLength bytes of the caller's buffer.
 */
package com.ralnotro.middleware.database;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents the mapping between field IDs and field definitions for a table's field list.
 *
 */
public class UnmanagedFieldList extends FieldList {
	/**
	 * Constructs an unmanaged field list using specified field specification list.
	 * @param fieldSpecificationList The field specification list.
	 * @throws MiddlewareException if the field specification list is empty, contains repeated field IDs or variable length fields.
	 */
	public UnmanagedFieldList(List<FieldSpecification> fieldSpecificationList) throws MiddlewareException {
		if (fieldSpecificationList.isEmpty()) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER, "empty field specification list");
		}

		// Ids are compared after a cast to int, so two specs whose ids share an int value count as
		// duplicates.
		Set<Integer> fieldIdList = new HashSet<>();
		for (int i = 0; i < fieldSpecificationList.size(); i++) {
			if (fieldIdList.contains((int)(fieldSpecificationList.get(i).id))) {
				throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER, String.format("repeated field id <%d> at field <%s>", (int)(fieldSpecificationList.get(i).id), fieldSpecificationList.get(i).name));
			}
			fieldIdList.add((int)(fieldSpecificationList.get(i).id));

			this.fieldList.add(new Field(fieldSpecificationList.get(i)));

			if (FieldTypeList.isVariableLengthField(fieldSpecificationList.get(i).type)) {
				throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER, String.format("variable length field <%s> in unmanaged table", fieldSpecificationList.get(i).name));
			}

			// dataLength grows to the end of the furthest field. Fields at offset 0 with max
			// length 4 and at offset 4 with max length 8 give max(4, 12) = 12.
			dataLength = Math.max(dataLength, (int)(this.fieldList.get(i).getOffset() + this.fieldList.get(i).getMaxLength()));
		}
		// Reached only when every spec has passed the checks above, so the lookups are created
		// only for a fully checked list.
		createFieldIdLookupList(fieldSpecificationList);
		createFieldIdMap(fieldSpecificationList);
		this.nFields = fieldSpecificationList.size();
	}

	/**
	 * Constructs an unmanaged field list using specified field specification list and fixed data length.
	 * @param fieldSpecificationList The field specification list.
	 * @param dataLength The constant field list data length.
	 * @throws MiddlewareException if the field specification list is empty, or the field list data length specified is smaller than the maximum field offset computed using the field specification list, or the field specification list contains repeated field IDs or variable length fields.
	 */
	public UnmanagedFieldList(List<FieldSpecification> fieldSpecificationList, int dataLength) throws MiddlewareException {
		if (fieldSpecificationList.isEmpty()) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER, "empty field specification list");
		}

		// The caller's length is kept as given; the loop only checks that no field ends past it.
		this.dataLength = dataLength;

		long maxOffset = 0;
		Set<Integer> fieldIdList = new HashSet<>();
		for (int i = 0; i < fieldSpecificationList.size(); i++) {
			if (fieldIdList.contains((int)(fieldSpecificationList.get(i).id))) {
				throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER, String.format("repeated field id <%d> at field <%s>", (int)(fieldSpecificationList.get(i).id), fieldSpecificationList.get(i).name));
			}
			fieldIdList.add((int)(fieldSpecificationList.get(i).id));

			this.fieldList.add(new Field(fieldSpecificationList.get(i)));

			if (FieldTypeList.isVariableLengthField(fieldSpecificationList.get(i).type)) {
				throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER, String.format("variable length field <%s> in unmanaged table", fieldSpecificationList.get(i).name));
			}

			maxOffset = Math.max(maxOffset, this.fieldList.get(i).getOffset() + this.fieldList.get(i).getMaxLength());
		}

		// With the fields above (furthest end 12), a dataLength of 10 is rejected here. A length
		// of 12 or more is accepted, and any extra bytes are still zeroed by resetData.
		if (maxOffset > this.dataLength) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER, "max offset greater than data length in unmanaged table");
		}

		createFieldIdLookupList(fieldSpecificationList);
		createFieldIdMap(fieldSpecificationList);
		this.nFields = fieldSpecificationList.size();
	}

	/* inherit javadoc */
	@Override
	public void resetData(byte[] targetData) {
		// All fields are always defined, so only the data bytes are zeroed
		for (int i = 0; i < dataLength; ++i) {
			// targetData must be at least dataLength bytes long; bytes beyond dataLength are left
			// as they were.
			targetData[i] = 0;
		}
	}

	/**
	 * Deserializes and parses all field values from message into the target data.
	 * @param messageValidator The message validator containing the serialized fields.
	 * @param targetData The target data the field to be parsed into.
	 * @throws MiddlewareException if deserialization fails.
	 */
	@Override
	public void deserialize(MessageValidator messageValidator, byte[] targetData) throws MiddlewareException {
		// Fields are read in specification order, each Field consuming its own bytes from the
		// validator. The message must therefore carry every field in that same order, with none
		// skipped.
		for (int i = 0; i < nFields; ++i) {
			fieldList.get(i).deserialize(messageValidator, targetData);
		}
	}

	/**
	 * Determines whether a field in the table is defined.
	 * @param fieldNo The field's index.
	 * @param sourceData The source data containing the field.
	 * @return true, always (since a field in an unmanaged table is always defined).
	 */
	@Override
	protected boolean isFieldDefined(int fieldNo, byte[] sourceData)  {
		return true;
	}

	/**
	 * Updates a field to be defined in the source data.
	 * @param fieldNo The field's index.
	 * @param data The target data where field's containing record resides.
	 */
	@Override
	protected void defineField(int fieldNo, byte[] data) {
		// Do Nothing
	}
}
