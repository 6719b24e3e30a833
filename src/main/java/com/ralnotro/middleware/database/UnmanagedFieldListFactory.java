/*
 * Hands out unmanaged field lists through one eagerly created shared instance, and the private
 * constructor leaves getInstance as the only way to reach it. Each create call builds a new
 * UnmanagedFieldList, either deriving the data length from the fields or checking them against a
 * length the caller gives, and passes on the constructor's validation exceptions.
 */
package com.ralnotro.middleware.database;

import com.ralnotro.middleware.activbase.MiddlewareException;

import java.util.List;

/**
 * A factory to create unmanaged field lists.
 *
 */
public class UnmanagedFieldListFactory implements IFieldListFactory {
	/**
	 * Created when the class is initialized; it holds no state, so every caller gets the same
	 * object.
	 */
	private static UnmanagedFieldListFactory instance = new UnmanagedFieldListFactory();

	private UnmanagedFieldListFactory() {
	};

	/**
	 * Gets an unmanaged field list factory instance.
	 * @return An unmanged field list factory instance.
	 */
	public static UnmanagedFieldListFactory getInstance() {
		return instance;
	}

	/**
	 * Creates an unmanaged field list using the specified field specifications and fixed data length.
	 * @param fieldSpecificationList The field specification list.
	 * @param dataLength The data length.
	 * @return The unmanaged field list.
	 * @throws MiddlewareException if the field specification list is empty, or contains repeated field IDs.
	 */
	public UnmanagedFieldList create(List<FieldSpecification> fieldSpecificationList, int dataLength) throws MiddlewareException {
		return new UnmanagedFieldList(fieldSpecificationList, dataLength);
	}

	/**
	 * Creates an unmanaged field list using the specified field specifications, computing the data length from the fields.
	 * @param fieldSpecificationList The field specification list.
	 * @return The unmanaged field list.
	 * @throws MiddlewareException if the field specification list is empty, or contains repeated field IDs.
	 */
	@Override
	public FieldList create(List<FieldSpecification> fieldSpecificationList) throws MiddlewareException {
		return new UnmanagedFieldList(fieldSpecificationList);
	}
}
