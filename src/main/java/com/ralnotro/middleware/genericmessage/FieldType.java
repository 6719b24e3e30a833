/*
 * Names the value kinds from which Field's constructor picks a ContentTypeHelper; each constant
 * has its own helper.
 */
package com.ralnotro.middleware.genericmessage;

public enum FieldType {
    UINT8, UINT16, UINT32, INT32, UINT64, BOOLEAN, STRING, UUID, ADDRESS, DATE_TIME, UINT, DATE, BINARY_STRING
}
