package com.ralnotro.middleware.database;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

/**
 * Key.
 * <p>
 * <b>Thread Safety</b><br>
 * This class is not thread-safe.
 * Use of the Key methods in other threads will invalidate the instance.
 */
public class Key extends FieldListObject {
  /**
   * Version.
   */
  private final static short VERSION = 1;

  /**
   * Table index.
   */
  private IIndex index;
  
  /** Index number. */
  private int indexNo;

  /**
   * Initialize.
   * @param table Table.
   * @param indexNo Index number.
   * @throws MiddlewareException 
   */
  public void initialize(ITable table, int indexNo) throws MiddlewareException {
    // Check parameter.
    if(null == table) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
    }

    IIndex index = table.getIndex(indexNo);
    super.initialize(table, index.getFieldList(), index.getKeyLength());
    this.index = index;
    this.indexNo = indexNo;
    this.index.resetKey(this);
  }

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

    int indexNo = (int)messageValidator.validateUnsignedBinaryIntegralInt(0, table.getNumberOfIndexes() - 1, MessageHandler.Endian.ENDIAN_LITTLE);
    initialize(table, indexNo);
    messageValidator.validateBytesCopy(getDataLength(), data, 0);
    id = (int)messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
  }

  /**
   * Serialize.
   * @param messageBuilder Message builder.
   * @throws MiddlewareException 
   */
  public void serialize(MessageBuilder messageBuilder) throws MiddlewareException {
    if(!isInitialized()) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_NOT_INITIALIZED);
    }

    messageBuilder.appendUByte(VERSION);
    messageBuilder.appendUInt(indexNo, MessageHandler.Endian.ENDIAN_LITTLE);
    messageBuilder.appendBytes(data, 0, getDataLength());
    messageBuilder.appendUInt(id, MessageHandler.Endian.ENDIAN_LITTLE);
  }

  private int getDataLength() {
    return isInitialized() ? index.getKeyLength() : 0;
  }
}
