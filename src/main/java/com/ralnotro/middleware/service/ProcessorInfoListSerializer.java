package com.ralnotro.middleware.service;

import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

import java.util.List;

/**
 * Utility class used for serialization/deserialization of ProcessorInfoList extensions
 */
public class ProcessorInfoListSerializer
{
    /**
     * Deserializes a processor identifier list from given messageValidator (unsigned int (LE) followed by strings)
     * 
     * @param messageValidator
     *            MessageValidator to deserialize the list from
     * @param processorIdentifiersList
     *            List to which the deserialized processor identifiers are added
     * @param clearResponseBlockList
     *            If this parameter is set to true, the list is cleared before the identifiers are added
     *            
     * @throws
     *            MiddlewareException If error occurs during deserialization
     */
    public static void deserialize(MessageValidator messageValidator, List<String> processorIdentifiersList, boolean clearResponseBlockList)
        throws MiddlewareException
    {
        // The count is read as an unsigned 32-bit value into a long before the list is touched, so
        // a read failure leaves the list unchanged even when clearing is requested.
        long processorsCount = messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
    
        if (clearResponseBlockList)
        {
            // Clearing happens only after the count is read successfully. With false, new
            // identifiers are appended to the existing ones, and duplicates are kept.
            processorIdentifiersList.clear();
        }
    
        // The loop compares an int index against a long count. A string that fails validation part
        // way through leaves the identifiers read so far in the list.
        for (int i=0; i<processorsCount; i++)
        {
            String processorIdentifier = messageValidator.validateString();
            processorIdentifiersList.add(processorIdentifier);
        }
    }
    
    /**
     * Serializes ProcessorInfoList in given MessageBuilder
     *
     * @param messageBuilder
     *            MessageBuilder that will be used for value construction
     * @param processorIdentifierList
     *            List containing identifiers of all processors in target service
     * 
     * @throws
     *            MiddlewareException If error occurs during serialization
     */
    public static void serialize(MessageBuilder messageBuilder, List<String> processorIdentifierList) throws MiddlewareException
    {            
        // The size is written as a little-endian unsigned count, matching the format deserialize
        // reads, followed by one string per entry in list order.
        messageBuilder.appendUInt(processorIdentifierList.size(), MessageHandler.Endian.ENDIAN_LITTLE);
    
        for (String s : processorIdentifierList)
        {
            messageBuilder.appendString(s);
        }
    }
}
