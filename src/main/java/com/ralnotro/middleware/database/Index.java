package com.ralnotro.middleware.database;

import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MiddlewareException;

import java.util.ArrayList;
import java.util.List;

/**
 * Table record index.
 * <p>
 * An index is an automatically maintained ordering of the records of table.
 * <p>
 * <b>Thread Safety</b><br>
 * This class is not thread-safe.
 */
public class Index implements IIndex {
  /**
   * Record field list.
   */
  private FieldList recordFieldList;
  
  /**
   * Field list.
   */
  private FieldList fieldList;
  
  /**
   * Field numbers.
   */
  private List<Integer> recordFieldNoList = new ArrayList<Integer>();
  
  /**
   * Index number.
   */
  private int number;
  
  /**
   * Index name.
   */
  private String name;
  
  /**
   * Index type.
   */
  private IndexSpecification.TypeEnum type;
  
  /** Number of key fields */
  private int nKeyFields;
  
  /**
   * Index properties.
   */
  private int properties;
  
  /**
   * Create.
   * @param indexSpecification Index specification.
   * @param recordFieldList Record field list.
   * @param fieldListFactory Field list factory.
   * @throws MiddlewareException 
   */
  public Index(IndexSpecification indexSpecification, FieldList recordFieldList, IFieldListFactory fieldListFactory) throws MiddlewareException {
    number = indexSpecification.number;
    name = indexSpecification.name;
    type = indexSpecification.type;
    properties = indexSpecification.properties;
    this.recordFieldList = recordFieldList;
    nKeyFields = indexSpecification.indexFieldSpecificationList.size();
    
    // Create a field list for the index fields and cached fields.
    List<FieldSpecification> fieldSpecificationList = new ArrayList<FieldSpecification>();
    int offset = 0;
    for (IndexSpecification.Field field : indexSpecification.indexFieldSpecificationList) {
      FieldSpecification fieldSpecification = new FieldSpecification(this.recordFieldList.getFieldSpecification(field.fieldId));
      fieldSpecification.offset = offset;
      offset += (int)fieldSpecification.maxLength;
      fieldSpecification.properties = field.properties;
      int fieldNo = recordFieldList.getFieldNumber(field.fieldId);
      recordFieldNoList.add(Integer.valueOf(fieldNo));
      fieldSpecificationList.add(fieldSpecification);
    }
    for(Integer i : indexSpecification.cachedFieldIdList) {
      FieldSpecification fieldSpecification = this.recordFieldList.getFieldSpecification(i);
      fieldSpecification.offset = offset;
      offset += (int)fieldSpecification.maxLength;
      fieldSpecification.properties = 0;
      int fieldNo = recordFieldList.getFieldNumber(i);
      recordFieldNoList.add(Integer.valueOf(fieldNo));
      fieldSpecificationList.add(fieldSpecification);
    }
    fieldList = fieldListFactory.create(fieldSpecificationList);
  }

  /**
   * Get number.
   * @return Number.
   */
  public int getNumber() {
    return number;
  }

  /**
   * Returns whether the key is unique.
   * @return Whether the key is unique. 
   */
  public boolean isUnique() {
    return 0 != (properties & IndexSpecification.PROPERTY_UNIQUE);
  }

  /**
   * Returns whether the index primary is unique.
   * @return Whether the index is primary unique.
   */
  public boolean isPrimaryUnique() {
    return 0 != (properties & IndexSpecification.PROPERTY_PRIMARY_UNIQUE);
  }

  /**
   * Returns the key field list.
   * @return Key field list.
   */
  public FieldList getFieldList() {
    return fieldList;
  }

  /**
   * Returns the key length.
   * @return Key length.
   */
  public int getKeyLength() {
    return isDuplicate() ? fieldList.getDataLength() + 4 : fieldList.getDataLength();
  }

  /**
   * Returns whether the key is a duplicate.
   * @return Whether the key is a duplicate.
   */
  public boolean isDuplicate() {
    return 0 != (properties & IndexSpecification.PROPERTY_DUPLICATE);
  }

  /**
   * Reset the key so no index fields are defined and ID are reset to the default.
   * @param key Match key.
   */
  public void resetKey(Key key) {
    byte[] keyData = key.get();
    fieldList.resetData(keyData);
    if(isDuplicate()) {
      setDuplicateKeyId(keyData, fieldList, -1);
    }
  }

  private void setDuplicateKeyId(byte[] keyData, FieldList fieldList, int keyId) {
    int offset = fieldList.getDataLength();
    MessageHandler.writeLittleEndianFromUInt(keyId, keyData, offset);
  }
}
