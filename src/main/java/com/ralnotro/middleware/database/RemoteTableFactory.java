package com.ralnotro.middleware.database;

import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

/**
 * Remote table factory.
 *
 */
public class RemoteTableFactory {
  /**
   * Instance.
   */
  private static RemoteTableFactory instance = new RemoteTableFactory();

  
  /**
   * Create.
   * Use getInstance() to get the singleton instance.
   */
  private RemoteTableFactory() {
  }

  /**
   * Get instance.
   * <p>
   * @return Instance.
   */
  public static RemoteTableFactory getInstance() {
    return instance;
  }
  
  /**
   * Create and initialize a remote table.
   * <p>
   * @param messageValidator Message validator.
   * @return Table.
   * @throws MiddlewareException 
   */
  public ITable create(MessageValidator messageValidator) throws MiddlewareException {
    RemoteTable table = new RemoteTable();
    table.create(messageValidator);
    return table;
  }

}
