package com.ralnotro.middleware.service;

/**
 * Contains predefined proxy connection properties string names.
 */
public class ProxyConnectionProperties
{
    /**
     * Property which is used to indicate host for proxy server 
     */
    public static final String PROXY_HOST_PROPERTY_NAME = "activ.proxyHost";
    
    /**
     * Property which is used to indicate port on proxy server 
     */
    public static final String PROXY_PORT_PROPERTY_NAME = "activ.proxyPort";
    
    /**
     * Property which is used to indicate authorization type on proxy server 
     */
    public static final String PROXY_AUTHORIZATION_PROPERTY_NAME = "activ.proxyAuthorization";
    
    /**
     * Property which is used to indicate user on proxy server 
     */
    public static final String PROXY_USER_PROPERTY_NAME = "activ.proxyUser";

    /**
     * Property which is used to indicate password on proxy server 
     */
    public static final String PROXY_PASSWORD_PROPERTY_NAME = "activ.proxyPassword";
}
