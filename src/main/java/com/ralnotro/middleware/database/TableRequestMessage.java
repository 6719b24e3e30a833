package com.ralnotro.middleware.database;

import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MiddlewareException;

/**
 * Table request message.
 * <p>
 * <b>Thread Safety</b><br>
 * This class is not thread-safe.
 * Use of the TableRequestMessage methods in other threads will invalidate the instance.
 */
public class TableRequestMessage extends TableMessage {
  /**
   * Create the request. The arguments are not used.
   * @param splitIndex Split index.
   * @param type Type.
   */
  public TableRequestMessage(int splitIndex, char type) {
  }

  /**
   * Serialize.
   * @param messageBuilder Message builder.
   * @param key Match key.
   * @throws MiddlewareException 
   */
  public void serialize(MessageBuilder messageBuilder, Key key) throws MiddlewareException {
    super.serialize(messageBuilder);
    key.serialize(messageBuilder);
  }
}
