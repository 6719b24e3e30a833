package com.ralnotro.middleware.service;

/**
 * Proxy connection parameters
 */
public class ProxyConnectionParameters
{
    /**
     * Proxy server host
     */
    public String proxyHost;

    /**
     * Proxy server port
     */
    public int proxyPort;

    /**
     * Proxy authorization header
     */
    public String proxyAuthorization ;

     /**
     * Proxy user for basic authentication
     */
    public String proxyUser;

    /**
     *Proxy password for basic authentication
     */
    public String proxyPassword;

    /**
     * Proxy auto configure option
     */
    public ProxyAutoConfigure proxyAutoConfigure = ProxyAutoConfigure.PROXY_AUTO_CONFIGURE_NONE;
}
