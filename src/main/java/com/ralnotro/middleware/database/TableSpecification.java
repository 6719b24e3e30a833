/*
 * Reads a table's layout from a little-endian message: a version byte, the table name, a managed
 * flag, property flags, a counted list of field specifications, then the record sizing and cache
 * settings. All state lives in public fields that deserialize overwrites in that fixed order, so
 * the reads must keep the same sequence as the wire format. Each field specification parses itself
 * from the same validator and advances it for the reads that follow.
 */
package com.ralnotro.middleware.database;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the structure of a table.
 *
 */
public class TableSpecification {
	/**
	 * The version of the table specification.
	 */
	public static final int VERSION = 1;

	/**
	 * Sentinel values (0xffffffff) for the default grow record count and for caching the complete table.
	 */
	static private final long GROW_RECORDS_DEFAULT = 0xffffffffL;
	/**
	 * Both sentinels are the largest value a 32-bit unsigned read can return, so they are held as
	 * long to stay positive.
	 */
	static private final long CACHE_COMPLETE = 0xffffffffL;

	/**
	 * The table name.
	 */
	public String name;

	/**
	 * Indicates whether the middleware engine will be responsible for
	 * managing the table.
	 */
	public boolean isManaged;

	/**
	 * The properties of the table, which is a combination of the TableProperties flags.
	 */
	public long properties;

	/**
	 * The table's field definitions.
	 */
	public List<FieldSpecification> fieldSpecificationList = new ArrayList<>();

	/**
	 * The initial maximum number of records the table may contain.
	 */
	public long initialMaxRecords;

	/**
	 * The maximum length of a record in the table.
	 */
	public long recordLength;

	/**
	 * The number of records to add to the maximum number of records when the maximum number of records is reached.
	 * 0xffffffff indicates the default number of records to grow the table size when necessary.
	 */
	public long nGrowRecords;

	/**
	 * The table cache size.
	 * 0xffffffff will cache the entire table. Any other value will cache at least the specified number of bytes.
	 */
	public long cacheSize;

	/**
	 * Deserialize the table specification.
	 * The table specification is serialized in little-endian format.
	 * @param messageValidator The message validator containing the serialized table specification.
	 * @throws MiddlewareException if deserialization fails, or if the version number is invalid.
	 */
	public void deserialize(MessageValidator messageValidator) throws MiddlewareException {
		short version = messageValidator.validateUnsignedBinaryIntegralByte();
		// Only versions newer than VERSION are rejected; an equal or older version byte is read
		// with this same layout.
		if (version > VERSION) {
			throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_VERSION);
		}

		name = messageValidator.validateString();
		long managedIndicator = messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
		// Any nonzero 32-bit value counts as managed; only 0 means unmanaged.
		isManaged = 0 != managedIndicator;
		properties = messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);

		// Cleared first so that calling deserialize again on the same instance replaces the fields
		// instead of appending to them.
		fieldSpecificationList.clear();
		long nFields = messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
		// The count is an unsigned 32-bit value held in a long. Each new FieldSpecification
		// consumes its own bytes, so the next read starts right after the last field.
		for (int i = 0; i < nFields; ++i) {
			FieldSpecification fieldSpecification = new FieldSpecification();
			fieldSpecification.deserialize(messageValidator);

			fieldSpecificationList.add(fieldSpecification);
		}

		initialMaxRecords = messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
		recordLength = messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
		long nGrowRecords = messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
		// A value equal to the sentinel keeps the default-grow meaning; any other value is an
		// explicit record count.
		if (GROW_RECORDS_DEFAULT == nGrowRecords) {
			this.nGrowRecords = GROW_RECORDS_DEFAULT;
		} else {
			this.nGrowRecords = nGrowRecords;
		}

		long cacheSize = messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
		// Same rule for the cache: the sentinel means cache the whole table, and anything else is
		// a byte count.
		if (CACHE_COMPLETE == cacheSize) {
			this.cacheSize = CACHE_COMPLETE;
		} else {
			this.cacheSize = cacheSize;
		}
	}
}
