/*
 * Defines the char message-type codes for table requests, which are passed as the messageType to
 * ServiceApi.sendRequest and TableRequestMessage. The codes are consecutive from 0x0801 to 0x081a,
 * with one more after a gap.
 */
package com.ralnotro.middleware.service;

public class TableMessages {
    public static final char REQMT_DATABASE_ADD                         = 0x0801;
    public static final char REQMT_DATABASE_DELETE                      = 0x0802;
    /**
     * Used by TableClient.getEqual. From here to 0x0814, each single-record lookup takes an odd
     * code and its multiple-record form takes the next even one.
     */
    public static final char REQMT_DATABASE_GET_EQUAL                   = 0x0803;
    public static final char REQMT_DATABASE_GET_MULTIPLE_EQUAL          = 0x0804;
    public static final char REQMT_DATABASE_GET_FIRST                   = 0x0805;
    public static final char REQMT_DATABASE_GET_MULTIPLE_FIRST          = 0x0806;
    public static final char REQMT_DATABASE_GET_LAST                    = 0x0807;
    public static final char REQMT_DATABASE_GET_MULTIPLE_LAST           = 0x0808;
    public static final char REQMT_DATABASE_GET_NEXT                    = 0x0809;
    public static final char REQMT_DATABASE_GET_MULTIPLE_NEXT           = 0x080A;
    public static final char REQMT_DATABASE_GET_PREVIOUS                = 0x080B;
    public static final char REQMT_DATABASE_GET_MULTIPLE_PREVIOUS       = 0x080C;
    public static final char REQMT_DATABASE_GET_FIRST_PARTIAL           = 0x080D;
    public static final char REQMT_DATABASE_GET_MULTIPLE_FIRST_PARTIAL  = 0x080E;
    public static final char REQMT_DATABASE_GET_LAST_PARTIAL            = 0x080F;
    public static final char REQMT_DATABASE_GET_MULTIPLE_LAST_PARTIAL   = 0x0810;
    public static final char REQMT_DATABASE_GET_NEXT_PARTIAL            = 0x0811;
    public static final char REQMT_DATABASE_GET_MULTIPLE_NEXT_PARTIAL   = 0x0812;
    public static final char REQMT_DATABASE_GET_PREVIOUS_PARTIAL        = 0x0813;
    public static final char REQMT_DATABASE_GET_MULTIPLE_PREVIOUS_PARTIAL = 0x0814;
    /**
     * The two count queries sit between the lookup codes and the step codes.
     */
    public static final char REQMT_DATABASE_GET_NUMBER_OF_RECORDS          = 0x0815;
    public static final char REQMT_DATABASE_GET_MAX_RECORDS             = 0x0816;
    public static final char REQMT_DATABASE_STEP_FIRST                  = 0x0817;
    /**
     * Used by TableClient.stepFirst, which sends it with a start cursor and a record limit.
     */
    public static final char REQMT_DATABASE_STEP_MULTIPLE_FIRST         = 0x0818;
    public static final char REQMT_DATABASE_STEP_NEXT                   = 0x0819;
    /**
     * Used by TableClient.stepNext, following the same odd-single, even-multiple pairing as the
     * lookups.
     */
    public static final char REQMT_DATABASE_STEP_MULTIPLE_NEXT          = 0x081a;

    /**
     * Set apart from the consecutive block and not used by TableClient.
     */
    public static final char REQMT_DATABASE_ADD_MODIFIED                = 0x081b;
}
