package com.ralnotro.middleware.service;

/**
 * Indicates the transport protocol to request from the server.
 */
public enum RouterServiceType
{
    /**
     *  Transmission Control Protocol
     */
    TCP, 
    
    /**
     *  User Datagram Protocol
     */
    UDP;
}
