package com.ralnotro.middleware.database;

import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

import java.util.ArrayList;
import java.util.List;

/**
 * Table index specification.
 */
public class IndexSpecification {
  /*-------------------------------------------------------------------
   * Types
   */
  /**
   * Index type.
   */
  public enum TypeEnum {
    /** None. */
    TYPE_NONE("None", 0),
    /** Red Black Tree. */
    TYPE_RED_BLACK_TREE("Red Black Tree", 1),
    /** Hash. */
    TYPE_HASH("Hash", 2);

    /**
     * Create.
     * @param name Name.
     * @param value Value.
     */
    private TypeEnum(String name, int value) {
      this.name = name;
      this.value = value;
    }
    
    /**
     * Returns the type from an integer value.
     * @param type Integer mapping to type.
     * @return Type.
     */
    public static TypeEnum fromInt(int type) {
      TypeEnum typeEnum = null;
      switch(type) {
      case 0:
        typeEnum = TYPE_NONE;
        break;
      case 1:
        typeEnum = TYPE_RED_BLACK_TREE;
        break;
      case 2:
        typeEnum = TYPE_HASH;
        break;
      }
      return typeEnum;
    }
    
    /** Name */
    private String name;
    
    /** Integer value. */
    private int value;
  };
  
  /**
   * Index field.
   */
  static class Field {
    /*-------------------------------------------------------------------
     * Constants
     */
    /**
     * No properties defined for the index fields. Default is ascending.
     */
    public static final int PROPERTY_NONE = 0;

    /**
     * Sort index field in ascending order.
     */
    public static final int PROPERTY_ASCENDING = PROPERTY_NONE;

    /**
     * Sort index field in descending order.
     */
    public static final int PROPERTY_DESCENDING = 0x80000000;

    /** Field id. */
    public int fieldId;
    /** Field properties. */
    public long properties;

    /*-------------------------------------------------------------------
     * Operations
     */

    /**
     * Deserialize.
     * @param messageValidator Message validator.
     * @throws MiddlewareException 
     */
    public void deserialize(MessageValidator messageValidator) throws MiddlewareException {
      fieldId = (int)messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
      properties = (int)messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
    }

    /**
     * Returns whether the properties indicate an ascending sort.
     * @param properties Properties.
     * @return Whether the properties indicate an ascending sort.
     */
    static public boolean isAscending(long properties) {
      return !isDescending(properties);
    }

    /**
     * Returns whether the properties indicate an descending sort.
     * @param properties Properties.
     * @return Whether the properties indicate an descending sort.
     */
    static public boolean isDescending(long properties) {
      return 0 != (properties & PROPERTY_DESCENDING);
    }
  }

  /*-------------------------------------------------------------------
   * Constants
   */

  /**
   * Undefined index number.
   */
  public static final int UNDEFINED_INDEX_NUMBER = 0xffff;

  /**
   * No index properties defined.
   */
  public static final int PROPERTY_NONE = 0x1;

  /**
   * Index is maintained with unique keys.
   */
  public static final int PROPERTY_UNIQUE = 0x2;

  /**
   * Index is maintained with duplicate keys.
   */
  public static final int PROPERTY_DUPLICATE = 0x4;

  /**
   * Index is primary and unique.
   */
  public static final int PROPERTY_PRIMARY_UNIQUE = 0x8;

  /*-------------------------------------------------------------------
   * Data members
   */
  /** Index number. */
  public int number;
  /** Index name. */
  public String name;
  /** Index type. */
  public TypeEnum type;
  /** Index properties. */
  public int properties;

  /** index field specification */
  public List<Field> indexFieldSpecificationList = new ArrayList<Field>();
  
  /** cached field id list */
  public List<Integer> cachedFieldIdList = new ArrayList<Integer>();

  /*-------------------------------------------------------------------
    * Operations
    */

  /**
   * Deserialize.
   * <p>
   * @param messageValidator Message validator.
   * @throws MiddlewareException 
   */
  public void deserialize(MessageValidator messageValidator) throws MiddlewareException {
    number = (int)messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
    name = messageValidator.validateString();
    type = TypeEnum.fromInt((int)messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE));
    properties = (int)messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
    
    int nFields = (int)messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
    indexFieldSpecificationList.clear();
    for (int i = 0; i < nFields; i++) {
      Field indexFieldSpecification = new Field();
      indexFieldSpecification.deserialize(messageValidator);
      indexFieldSpecificationList.add(indexFieldSpecification);
    }
  }
}
