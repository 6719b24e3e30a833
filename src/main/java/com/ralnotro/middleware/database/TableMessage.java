package com.ralnotro.middleware.database;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

/**
 * Table message.
 * <p>
 * <b>Thread Safety</b><br>
 * This class is not thread-safe.
 */
public class TableMessage {

  /**
   * Current version.
   */
  protected static short currentVersion = 1;

  /**
   * Split Index.
   */
  protected short splitIndex;

  /** Search Type. */
  protected short searchType;

  /**
   * Serialize.
   * @param messageBuilder Message builder.
   * @throws MiddlewareException 
   */
  public void serialize(MessageBuilder messageBuilder) throws MiddlewareException {
    messageBuilder.appendUByte(currentVersion);
    messageBuilder.appendUByte(splitIndex);
    messageBuilder.appendUByte(searchType);
  }

  /** 
   * Deserialize.
   * @param messageValidator Message validator.
   * @throws MiddlewareException 
   */
  public void deserialize(MessageValidator messageValidator) throws MiddlewareException {
    short version = messageValidator.validateUnsignedBinaryIntegralByte();
    if(version != currentVersion) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_VERSION);
    }
    splitIndex = messageValidator.validateUnsignedBinaryIntegralByte();
    searchType = messageValidator.validateUnsignedBinaryIntegralByte();
  }
}
