/*
 * Serializes a whole message from field containers. The header carrying the container count comes
 * first, then each container writes its own id, header and body in argument order.
 */
package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MiddlewareException;

public class MessageReference {

    public static void serialize(MessageBuilder messageBuilder, FieldContainer... fieldContainers) throws MiddlewareException {

        // The array length becomes the count byte, so it must equal the number of fields that
        // follow or the reader's loop will go out of step.
        MessageBase.serializeMessageHeader(messageBuilder, (short)fieldContainers.length);

        for(FieldContainer fieldContainer : fieldContainers) {

            serializeField(messageBuilder, fieldContainer);
        }
    }

    private static void serializeField(MessageBuilder messageBuilder, FieldContainer fieldContainer) throws MiddlewareException {

        fieldContainer.serializeFieldIdHeaderBody(messageBuilder);
    }
}
