package com.ralnotro.middleware.service;

/**
 * Contains predefined protocol properties string.
 */
public class ProtocolProperties
{
    /**
     * Property which is used to indicate to which protocol to connect 
     */
    public static final String PROTOCOL_PROPERY = "activ.protocol";
}
