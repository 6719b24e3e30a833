package com.ralnotro.middleware.genericmessage;

import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

class BoolSerializeHelper {
    public static void validateUnknown(MessageValidator messageValidator, byte fieldHeader) throws MiddlewareException {
        // A boolean has no body: its value travels in the header length bits, so nothing is consumed.
    }
}
