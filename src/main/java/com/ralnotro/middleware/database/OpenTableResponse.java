package com.ralnotro.middleware.database;

import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.service.OpenServiceResponse;

/**
 * Open table message.
 * 
 * <b>Thread Safety</b><br>
 * This class is not thread-safe.
 *
 */
public class OpenTableResponse extends OpenServiceResponse {
  /**
   * Table.
   */
  public ITable table;
  
  /**
   * Deserialize.
   * @param messageValidator Message validator.
   * @throws MiddlewareException 
   */
  @Override
  public void deserialize(MessageValidator messageValidator) throws MiddlewareException {
    super.deserialize(messageValidator);
    table = RemoteTableFactory.getInstance().create(messageValidator);
  }
}
