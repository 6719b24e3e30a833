package com.ralnotro.middleware.service;

/**
 * The ProxyAutoConfigure enumeration specifies proxy auto-configuration options
 * to be used by Middleware.
 */
public enum ProxyAutoConfigure
{
    /**
     * No proxy auto-configure
     */
    PROXY_AUTO_CONFIGURE_NONE,

    /**
     *  Use system default setup for proxy auto-configure
     */
    PROXY_AUTO_CONFIGURE_DEFAULT
}
