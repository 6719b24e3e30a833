package com.ralnotro.middleware.service;

/**
 * Static strings needed for configuring Bonjour string from a properties objects
 */
public class BonjourConfiguration
{
    /**
     * DOMAIN property name
     */
    public static final String DOMAIN = "domain";


}
