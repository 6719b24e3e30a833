package com.ralnotro.middleware.database;

import com.ralnotro.middleware.activbase.MiddlewareException;

import java.util.List;

/**
 * Field list factory.
 *
 */
public class ManagedFieldListFactory implements IFieldListFactory {
  /**
   * Instance.
   */
  private static ManagedFieldListFactory instance = new ManagedFieldListFactory();
  
  /**
   * Create.
   */
  private ManagedFieldListFactory() {
  }

  /**
   * Get instance.
   * @return Instance.
   */
  public static ManagedFieldListFactory getInstance() {
    return instance;
  }
  
  /**
   * Create and initialize.
   * @param fieldSpecificationList Field specification list.
   * @return Field list.
   * @throws MiddlewareException 
   */
  public ManagedFieldList create(List<FieldSpecification> fieldSpecificationList) throws MiddlewareException {
    return new ManagedFieldList(fieldSpecificationList);
  }
}
