/*
 * Encodes and decodes a collection as a sequence field: a little-endian element count, then each
 * element with its own header and body. Elements use either a fixed FieldType or a nested
 * ContentTypeHelper, depending on which constructor was used. A null element is written as a bare
 * null-pointer header. Once a run of nulls reaches maxNumberOfConsecutiveNullElements, a UINT16
 * field holding the index of the next non-null element is written and the rest of the run is left
 * out. deserialize and SequenceSerializeHelper.validateUnknown both read this layout.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ContentType;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.activbase.SmallestIntegralSize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SequenceContentTypeHelper<T> implements ContentTypeHelper<Collection<T>> {
    /**
     * Exactly one of these two fields is non-null, set by the constructor; each element path tests
     * fieldType first.
     */
    private final FieldType fieldType;
    private final ContentTypeHelper<T> contentTypeHelper;

    /**
     * The null-run length at which the next-non-null index is written. SequenceSerializeHelper
     * uses it too, so the writer and both readers agree.
     */
    static final int maxNumberOfConsecutiveNullElements = 2;

    public SequenceContentTypeHelper(FieldType fieldType) {
        this.fieldType = fieldType;
        this.contentTypeHelper = null;
    }

    public SequenceContentTypeHelper(ContentTypeHelper<T> contentTypeHelper) {
        this.fieldType = null;
        this.contentTypeHelper = contentTypeHelper;
    }

    @Override
    public ContentType getContentType(Collection value) {
        return ContentType.CONTENT_TYPE_SEQUENCE;
    }

    @Override
    public int getLengthLength(Collection<T> value) {
        // The prefix holds the element count, so its width depends on size() and not on the sizes
        // of the elements.
        return SmallestIntegralSize.getSmallestIntegralSize(value.size());
    }

    @Override
    public void serialize(MessageBuilder messageBuilder, int lengthLength, Collection<T> value) throws MiddlewareException {
        messageBuilder.appendUIntegral(value.size(), lengthLength, MessageHandler.Endian.ENDIAN_LITTLE);
        // Copying into a list gives the indexed access needed to scan ahead and to jump i past a
        // run of nulls.
        List<T> elements = new ArrayList<T>(value);
        int numberOfConsecutiveNullElements = 0;
        for (int i = 0; i < elements.size(); i++) {
            T element = elements.get(i);
            if (element == null) {
                // Only a header byte with the null-pointer content type is written; a null element
                // has no body.
                messageBuilder.appendUByte((short)FieldHeader.contentType.set((byte)0, ContentType.CONTENT_TYPE_NULL_POINTER.getId()));

                // A run of nulls is followed by the index of the next non-null element
                if (++numberOfConsecutiveNullElements >= maxNumberOfConsecutiveNullElements) {
                    // Example: for [a, null, null, null, b], the null at i = 2 reaches the limit.
                    // The scan stops at index 4, 4 is written, and i is set to 3 so the loop
                    // resumes at b. The wire then holds a, null, null, 4, b while the count prefix
                    // still says 5.
                    int nextNonNullElementIndex = i + 1;
                    while (nextNonNullElementIndex < elements.size() && elements.get(nextNonNullElementIndex) == null) {
                        nextNonNullElementIndex++;
                    }
                    (new Field.Reference<Character>(new Field((short)0, FieldType.UINT16, FieldTraits.MandatoryTraits), (char)nextNonNullElementIndex)).serializeFieldHeaderBody(messageBuilder);
                    // Minus one because the for loop increments i. If the run reaches the end, the
                    // index equals the size and the loop stops.
                    i = nextNonNullElementIndex - 1;
                }
                continue;
            }
            // Any non-null element ends the current run.
            numberOfConsecutiveNullElements = 0;
            if(this.fieldType != null) {
                (new Field.Reference(new Field((short)0, fieldType, FieldTraits.MandatoryTraits), element)).serializeFieldHeaderBody(messageBuilder);
            } else {
                (new Field.Reference(new Field((short)0, contentTypeHelper, FieldTraits.MandatoryTraits), element)).serializeFieldHeaderBody(messageBuilder);
            }
        }
    }

    /**
     * Reads the index of the next non-null element, which follows a run of nulls.
     */
    static int validateNextNonNullElementIndex(MessageValidator messageValidator) throws MiddlewareException {
        // The index is read as a whole UINT16 field, header included, matching what serialize
        // writes after a run.
        Field.Reference<Character> nextNonNullElementIndexField = new Field.Reference<Character>(new Field((short)0, FieldType.UINT16, FieldTraits.MandatoryTraits), null);
        nextNonNullElementIndexField.deserializeFieldHeaderBody(messageValidator);
        return nextNonNullElementIndexField.getValue().charValue();
    }

    /**
     * Each deserialize call starts from this fresh empty list.
     */
    public Collection<T> createContainer() {
        return new ArrayList<T>();
    }

    @Override
    public Collection<T> deserialize(MessageValidator messageValidator, ContentType contentType, int lengthLength) throws MiddlewareException {

        Collection<T> value = createContainer();

        if (ContentType.CONTENT_TYPE_SEQUENCE == contentType) {

            int numberOfItems = (int) messageValidator.validateUnsignedBinaryIntegral(lengthLength, MessageHandler.Endian.ENDIAN_LITTLE);

            int numberOfConsecutiveNullElements = 0;
            int nextNonNullElementIndex = 0;
            for (int i = 0; i < numberOfItems; i++) {

                if (i >= nextNonNullElementIndex) {
                    Field.Reference<T> field;
                    if(this.fieldType != null) {
                        field = new Field.Reference<T>(new Field((short)0, fieldType, FieldTraits.MandatoryTraits), null);
                    } else {
                        field = new Field.Reference<T>(new Field((short)0, contentTypeHelper, FieldTraits.MandatoryTraits), null);
                    }
                    // The returned content type is checked for a null pointer to count the run;
                    // the reference's value is appended in either case.
                    ContentType fieldContentType = field.deserializeFieldHeaderBody(messageValidator);
                    value.add(field.getValue());

                    if (fieldContentType != ContentType.CONTENT_TYPE_NULL_POINTER) {
                        numberOfConsecutiveNullElements = 0;
                    } else {
                        numberOfConsecutiveNullElements++;

                        // A run of nulls is followed by the index of the next non-null element
                        if (numberOfConsecutiveNullElements >= maxNumberOfConsecutiveNullElements) {
                            nextNonNullElementIndex = validateNextNonNullElementIndex(messageValidator);
                        }
                    }

                } else {
                    // Pads with nulls up to index i, standing in for the null elements that were
                    // not written.
                    while(value.size() <= i) {
                        value.add(null);
                    }
                }
            }
        } else {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_FIELD_TYPE);
        }
        return value;
    }
}
