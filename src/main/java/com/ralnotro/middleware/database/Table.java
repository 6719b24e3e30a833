package com.ralnotro.middleware.database;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

import java.util.ArrayList;
import java.util.List;

/**
 * Local table.
 * <p>
 * <b>Thread Safety</b><br>
 * This class is not thread-safe.
 * Use of the Table methods in other threads will invalidate the instance.
 */
public class Table implements ITable {
  /** Record fields */
  public FieldList fieldList;
  /** Primary index number. */
  public int primaryIndexNo = IndexSpecification.UNDEFINED_INDEX_NUMBER;
  /** Number of indexes */
  public int nIndexes;
  /** Indexes */
  public List<IIndex> indexList = new ArrayList<IIndex>();
  /** Table properties */
  public long properties;
  /** Name */  
  public String name;
  /** Initial maximum records */  
  public long initialMaxRecords;
  /** Number of grow records. */  
  public long nGrowRecords;
  /** Cache size */  
  public long cacheSize;

  public Table() {
  }

  /**
   * Deserialize.
   * @param messageValidator Message validator.
   * @param records Records to deserialize.
   * @throws MiddlewareException 
   */
  public void deserialize(MessageValidator messageValidator, List<Record> records) throws MiddlewareException {
    // Deserialize record count.
    int nRecords = (int)messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
    for(int i = 0; i < nRecords; ++i) {
      Record record = new Record();
      records.add(record);
      record.deserialize(this, messageValidator);
    }
  }

  /** 
   * Get record length.
   * @return Record length.
   */
  public int getRecordLength() {
    return fieldList.getDataLength();
  }
  
  /**
   * Get field list. 
   * @return Field list.
   */
  public FieldList getFieldList() {
    return fieldList;
  }
  
  /**
   * Reset a record so no fields are defined and the ID is reset to the default.
   * @param record Record to reset.
   * @throws MiddlewareException 
   */
  public void resetRecord(Record record) throws MiddlewareException {
    FieldList fieldList = getFieldList(); 
    fieldList.resetData(record.get());
    record.setId(-1);
  }

  /**
   * Returns the primary index number.
   * @return Primary index number.
   */
  public int getPrimaryIndexNumber() {
    return primaryIndexNo;
  }

  /**
   * Returns whether the primary index is defined.
   * @return Whether the primary index is defined.
   */
  public boolean isPrimaryIndexDefined() {
    return IndexSpecification.UNDEFINED_INDEX_NUMBER != primaryIndexNo;
  }

  /**
   * Gets an index by index number. 
   * @param indexNo Index number.
   * @return Index.
   * @throws MiddlewareException 
   */
  public IIndex getIndex(int indexNo) throws MiddlewareException {
    if(indexNo < nIndexes){
      IIndex index = indexList.get(indexNo);
      return index;
    }
    else {
      throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_INDEX);
    }
  }

  /**
   * Get the number of indexes.
   * @return Number of indexes.
   * @throws MiddlewareException 
   */
  public int getNumberOfIndexes() throws MiddlewareException {
    return nIndexes;
  }

  /**
   * Deserialize specification. 
   * @param messageValidator Message validator.
   * @param tableSpecification Table specification.
   * @param indexSpecificationList Index specification list.
   * @throws MiddlewareException 
   */
  public void deserializeSpecification(MessageValidator messageValidator, 
      TableSpecification tableSpecification, List<IndexSpecification> indexSpecificationList) throws MiddlewareException {
    // Deserialize table specification.
    tableSpecification.deserialize(messageValidator);

    // Deserialze index specifications.
    int nIndexes = (int)messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
    indexSpecificationList.clear();
    for (int i = 0; i < nIndexes; i++) {
      IndexSpecification indexSpecification = new IndexSpecification();
      indexSpecification.deserialize(messageValidator);
      indexSpecificationList.add(indexSpecification);
    }
  }
}
