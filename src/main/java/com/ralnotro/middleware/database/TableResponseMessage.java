package com.ralnotro.middleware.database;

import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

/**
 * Table response message.
 * <p>
 * <b>Thread Safety</b><br>
 * This class is not thread-safe.
 */
public class TableResponseMessage extends TableMessage {
  /**
   * Deserialze.
   * @param messageValidator Message validator.
   * @param table Table.
   * @param key Key.
   * @param record Record.
   */
  public void deserialize(MessageValidator messageValidator, ITable table, Key key, Record record) throws MiddlewareException {
    super.deserialize(messageValidator);
    key.deserialize(table, messageValidator);
    record.deserialize(table, messageValidator);
  }
}
