package com.ralnotro.middleware.database;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Managed field lists are designed to support sequential field access rather than random access 
 * in order to provide efficient storage. The first section of the message data includes bitmap 
 * information indicating which fields are defined (or present). The bitmap portion uses one bit per 
 * defined field. In general, a field list will contain many fields than are defined so using a bitmap 
 * minimized storage requirements. The data values follow the bitmap with no space between fields. 
 * Each defined field list also includes information about field maximum length that's used to 
 * set a default value for the field and manage the offset of the field within the field list. 
 * Internally all managed field lists include a pseudo field for the field list bitmap to simplify 
 * storage management. Message validation for managed field list data begins by copying the bitmap 
 * data. Each defined field in the field list is then deserialized in field order.
 * <p>
 * <b>Thread Safety</b><br>
 * This class is not thread-safe.
 *
 */
public class ManagedFieldList extends FieldList {
  /**
   * Bitmap field.
   */
  private Field bitmap;
  
  /**
   * Create.
   * @param fieldSpecificationList Field specification list.
   * @throws MiddlewareException 
   */
  public ManagedFieldList(List<FieldSpecification> fieldSpecificationList) throws MiddlewareException {
    bitmap = new Field(new FieldSpecification((char)0, "Bitmap", DatabaseFieldType.TYPE_BITMAP, 0));

    // Verify that we had field to work with.
    if(fieldSpecificationList.isEmpty()) {
      throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER, "empty field specification list");
    }

    // Initialize bitmap.
    int offset = 0;
    bitmap.setLengthOffset(offset);
    offset += bitmap.getLengthSize();
    bitmap.setOffset(offset);
    bitmap.setMaxLength((fieldSpecificationList.size() + 7)/8);
    offset += bitmap.getMaxLength();
    
    // Validate ID.
    Set<Integer> fieldIdList = new HashSet<Integer>();
    for(int i = 0; i < fieldSpecificationList.size(); ++i) {
      // Verify that field id is not already present.
      if(fieldIdList.contains((int)fieldSpecificationList.get(i).id)) {
        throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER, 
            String.format("repeated field id <%d> at field <%s>", Integer.valueOf(fieldSpecificationList.get(i).id), fieldSpecificationList.get(i).name));
      }
      
      // Add the field to the list and update field ids.
      fieldIdList.add((int)fieldSpecificationList.get(i).id);
      fieldList.add(new Field(fieldSpecificationList.get(i)));

      // Initialize length offset.
      fieldList.get(i).setLengthOffset(offset);
      offset += fieldList.get(i).getLengthSize();
    }
    
    // Assign offsets.
    for(int i = 0; i < fieldSpecificationList.size(); ++i) {
      fieldList.get(i).setOffset(offset);
      offset += fieldList.get(i).getMaxLength();
    }

    // Initialize
    createFieldIdLookupList(fieldSpecificationList);
    createFieldIdMap(fieldSpecificationList);
    nFields = fieldSpecificationList.size();
    dataLength = offset;
  }

  /**
   * Reset data.
   * @param data Data.
   */
  @Override
  public void resetData(byte[] data) {
    // Reset bitmap.
    for(int i = (int)bitmap.getOffset(); i < bitmap.getOffset() + bitmap.getMaxLength(); ++i) {
      data[i] = 0;
    }
  }

  /**
   * Deserialize.
   * @param messageValidator Message validator.
   * @param targetData Target data.
   * @throws MiddlewareException 
   */
  public void deserialize(MessageValidator messageValidator, byte[] targetData) throws MiddlewareException {
    // Copy bitmap so the offset and length are valid.
    messageValidator.validateBytesCopy(bitmap.getLength(targetData), targetData, (int)bitmap.getOffset());

    // Iterate through fields copying defined data fields.
    for(int i = 0; i < nFields; ++i) {
      if (isFieldDefined(i, targetData)) {
        fieldList.get(i).deserialize(messageValidator, targetData);
      }
    }
  }

  /**
   * Is field defined.
   * @param fieldNo Field number.
   * @param data Data.
   * @return Whether field is defined.
   */
  protected boolean isFieldDefined(int fieldNo, byte[] data) {
    return (0 < (data[(int)(bitmap.getOffset() + fieldNo/8)] & (0x80 >> (fieldNo % 8))));
  }

  /**
   * Defines the field in the data.
   * @param fieldNo Field number.
   * @param data Data.
   */
  protected void defineField(int fieldNo, byte[] data) {
    data[(int)bitmap.getOffset() + fieldNo/8] |= (0x80 >> (fieldNo % 8));
  }
}
