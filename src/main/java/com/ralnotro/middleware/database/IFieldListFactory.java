package com.ralnotro.middleware.database;

import com.ralnotro.middleware.activbase.MiddlewareException;

import java.util.List;

/**
 * Interface for Factory that creates database field lists.
 *
 */
public interface IFieldListFactory
{
    /**
     * Creates a field list.
     * @param fieldSpecifications vector of field specifications
     * @return FieldList
     * @throws MiddlewareException 
     */
    public FieldList create(List<FieldSpecification> fieldSpecifications) throws MiddlewareException;
}
