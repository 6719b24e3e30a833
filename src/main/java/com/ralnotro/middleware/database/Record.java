package com.ralnotro.middleware.database;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

/**
 * Table record.
 * <p>
 * A record is a user defined set of field values.
 * <p>
 * <b>Thread Safety</b><br>
 * This class is not thread-safe.
 */
public class Record extends FieldListObject {
  /** Version */
  private final static int VERSION = 1;

  /** Maximum unserialized length */
  private final static int MAX_UNSERIALIZED_LENGTH = 2048;

  /**
   * Deserialize.
   * @param table Table.
   * @param messageValidator Message validator.
   * @throws MiddlewareException 
   */
  public void deserialize(ITable table, MessageValidator messageValidator) throws MiddlewareException {
    short version = messageValidator.validateUnsignedBinaryIntegralByte();
    if(VERSION != version) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_VERSION);
    }

    initialize(table);
    int recordLength = getDataLength();
    if (recordLength > MAX_UNSERIALIZED_LENGTH) {
      getFieldList().deserialize(messageValidator, get());
    } else {
      messageValidator.validateBytesCopy(recordLength, get(), 0);
    }
    id = (int)messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
  }

  /**
   * Get data length.
   * @return Data length.
   * @throws MiddlewareException 
   */
  private int getDataLength() throws MiddlewareException {
    return isInitialized() ? table.getRecordLength() : 0;
  }

  /**
   * Initialize.
   * @param table Table.
   * @throws MiddlewareException 
   */
  public void initialize(ITable table) throws MiddlewareException {
    // Check parameter.
    if(null == table) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
    }

    super.initialize(table, table.getFieldList(), table.getRecordLength());
    table.resetRecord(this);
  }
}
