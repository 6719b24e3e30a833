package com.ralnotro.middleware.protocols;

/**
 * Encoding protocol type identifier
 */
public enum EncodingProtocolType
{
    /**
     * BMS protocol
     */
    BMS,
    
    /**
     * AMS protocol
     */
    AMS
}
