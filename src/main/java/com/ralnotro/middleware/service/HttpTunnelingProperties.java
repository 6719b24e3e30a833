package com.ralnotro.middleware.service;

/**
 * Contains protocol properties strings for HTTP tunneling
 */
public class HttpTunnelingProperties
{
    /**
     * Protocol id for HTTP tunneling
     */
    public static final String HTTP_TUNNEL_PROTOCOL_DUAL = "t2";

    /**
     * Protocol id for HTTPS tunneling
     */
    public static final String HTTPS_TUNNEL_PROTOCOL_DUAL = "t2s";
}
