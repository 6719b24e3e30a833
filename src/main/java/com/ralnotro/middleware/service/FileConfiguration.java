package com.ralnotro.middleware.service;

/**
 * Static strings needed for configuring ConnectionList object from a properties file
 */
public class FileConfiguration
{
    // Property names
    
    /**
     * FILE_LOCATION property name
     */
    public static final String FILE_LOCATION = "file_location";

    // Element names

    /**
     * ELEMENT_SERVICE element name
     */
    public static final String ELEMENT_SERVICE = "service";

    // Attribute names

    /**
     * ATTRIBUTE_SERVICE_ID attribite name
     */
    public static final String ATTRIBUTE_SERVICE_ID = "serviceId";

    /**
     * ATTRIBUTE_SERVICE_URL attribite name
     */
    public static final String ATTRIBUTE_SERVICE_URL = "url";

    /**
     * ATTRIBUTE_ID attribite name
     */
    public static final String ATTRIBUTE_ID = "id";
}
