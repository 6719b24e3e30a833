package com.ralnotro.middleware.database;

import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

import java.util.ArrayList;
import java.util.List;

/**
 * Remote table.
 * <p>
 * <b>Thread Safety</b><br>
 * This class is not thread-safe.
 * Use of the RemoteTable methods in other threads will invalidate the instance.
 */
public class RemoteTable extends Table {
  /**
   * Whether the table is managed.
   */
  public boolean isManaged;

  /**
   * Create.
   * @param messageValidator Message validator.
   * @throws MiddlewareException 
   */
  public void create(MessageValidator messageValidator) throws MiddlewareException {
    // Deserialize specification.
    TableSpecification tableSpecification = new TableSpecification();
    List<IndexSpecification> indexSpecificationList = new ArrayList<IndexSpecification>();
    deserializeSpecification(messageValidator, tableSpecification, indexSpecificationList);

    // Set table specification properties.
    name = tableSpecification.name;
    isManaged = tableSpecification.isManaged;
    properties = tableSpecification.properties;
    initialMaxRecords = tableSpecification.initialMaxRecords;
    nGrowRecords = tableSpecification.nGrowRecords;
    cacheSize = tableSpecification.cacheSize;
    fieldList = isManaged ? 
        ManagedFieldListFactory.getInstance().create(tableSpecification.fieldSpecificationList) : 
          UnmanagedFieldListFactory.getInstance().create(
              tableSpecification.fieldSpecificationList, 
              (int)tableSpecification.recordLength);

    // Iterate through the index specification and create the indexes.
    for (IndexSpecification indexSpecification : indexSpecificationList) {
      Index index = isManaged ? 
          new Index(indexSpecification, fieldList, ManagedFieldListFactory.getInstance()) : 
            new Index(indexSpecification, fieldList, UnmanagedFieldListFactory.getInstance());
          indexList.add(index);
          ++nIndexes;
          if(index.isPrimaryUnique() || !isPrimaryIndexDefined() && index.isUnique()) {
            primaryIndexNo = index.getNumber();
          }
    }
  }
}
