package com.ralnotro.middleware.database;

import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.service.OpenServiceRequest;

/**
 * Open table.
 * 
 * <b>Thread Safety</b><br>
 * This class is not thread-safe.
 * 
 */
public class OpenTableRequest extends OpenServiceRequest {
  /**
   * Current version.
   */
  public final static byte currentVersion = 1;
  
  /**
   * Serialize.
   * @param messageBuilder Message builder.
   * @throws MiddlewareException 
   */
  @Override
  public void serialize(MessageBuilder messageBuilder) throws MiddlewareException {
    super.serialize(messageBuilder);
    messageBuilder.appendUByte(currentVersion);
  }
}
