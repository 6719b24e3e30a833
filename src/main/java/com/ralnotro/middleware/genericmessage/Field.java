package com.ralnotro.middleware.genericmessage;

/**
 * The {@code Field} class contains static information about fields, including Field Id and field traits.  Dynamic information is represented by
 * the nested {@link Reference} class.
 */
public class Field<T> {
    /**
     * This class contains a field and the dynamic content associated with the
     * field.
     *
     * @param <T> The type of the field, such as Integer or String.
     */
    public static class Reference<T> extends FieldContainer<T> {

        /**
         * Constructs a Reference object.
         * @param field The field.
         * @param value The field value.
         */
        public Reference(Field<T> field, T value) {
            super(field, value);
        }

        /**
         * Constructs a Reference object.
         * @param field The field.
         */
        public Reference(Field<T> field) {
            // The value starts as null until it is set or deserialized.
            super(field, null);
        }
    }

    /**
     * serializeFieldIdHeaderBody writes this id as a single unsigned byte.
     */
    private final short fieldId;
    private final FieldTraits traits;
    private final ContentTypeHelper<T> contentTypeHelper;

    /**
     * Each helper is typed by its own value class, such as Long for INT32 or Boolean for BOOLEAN,
     * and not by T. The caller must choose a T that matches fieldType. A mismatch shows up only as
     * a ClassCastException when the value is used.
     */
    @SuppressWarnings("unchecked")
    public Field(short fieldId, FieldType fieldType, FieldTraits traits) {
        this.fieldId = fieldId;
        this.traits = traits;

        switch (fieldType) {
        case UINT8:
            this.contentTypeHelper = (ContentTypeHelper) new UInt8ContentTypeHelper<T>();
            break;

        case UINT16:
            this.contentTypeHelper = (ContentTypeHelper) new UInt16ContentTypeHelper<T>();
            break;

        case UINT32:
            this.contentTypeHelper = (ContentTypeHelper) new UInt32ContentTypeHelper<T>();
            break;
            
        case UINT64:
            this.contentTypeHelper = (ContentTypeHelper) new UInt64ContentTypeHelper<T>();
            break;
        
        case INT32:
            this.contentTypeHelper = (ContentTypeHelper) new Int32ContentTypeHelper<T>();
            break;

        case BOOLEAN:
            this.contentTypeHelper = (ContentTypeHelper) new BooleanContentTypeHelper<T>();
            break;
            
        case STRING:
            this.contentTypeHelper = (ContentTypeHelper) new StringContentTypeHelper<T>();
            break;            
            
        case UUID:
            this.contentTypeHelper = (ContentTypeHelper) new UuidContentTypeHelper<T>();
            break;
            
        case ADDRESS:
            this.contentTypeHelper = (ContentTypeHelper) new AddressContentTypeHelper<T>();
            break;
        
        case DATE_TIME:
            this.contentTypeHelper = (ContentTypeHelper) new DateTimeContentTypeHelper<T>();
            break;
            
        case UINT:
            this.contentTypeHelper = (ContentTypeHelper) new UIntContentTypeHelper<T>();
            break;

        case DATE:
            this.contentTypeHelper = (ContentTypeHelper) new DateContentTypeHelper<T>();
            break;
            
        case BINARY_STRING:
            this.contentTypeHelper = (ContentTypeHelper) new BinaryStringContentTypeHelper<T>();
            break;

        // Reached only by a FieldType constant with no case above. The helper is then null, and
        // serializing or deserializing such a field throws NullPointerException.
        default:
            this.contentTypeHelper = null;
            break;
        }
    }
    
    /**
     * Use this constructor for helpers that a FieldType constant cannot describe, such as the
     * associative sequence helper.
     */
    public Field(short fieldId, ContentTypeHelper<T> contentTypeHelper, FieldTraits traits) {
        this.fieldId = fieldId;
        this.traits = traits;
        this.contentTypeHelper = contentTypeHelper;
    }

    /**
     * Returns the field ID for this field.
     * @return The field ID for this field.
     */
    public short getFieldId() {
        return fieldId;
    }

    /**
     * Returns the traits for this field.
     * @return The traits for this field.
     */
    public FieldTraits getTraits() {
        return traits;
    }

    /**
     * Returns the content type helper for this field.
     * @return The content type helper for this field.
     */
    public ContentTypeHelper<T> getContentTypeHelper() {
        return contentTypeHelper;
    }
}
