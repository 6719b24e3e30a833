package com.ralnotro.middleware.service;

/**
 * Class used for defining access point to a service, which can be described with URL and ID parameters.
 */
public class ServiceAccessPoint
{
    /**
     * Service URL
     */
    public String url;

    /**
     * Service ID
     */
    public String id;
    
    /**
     * Default constructor for ServiceAccessPoint
     */
    public ServiceAccessPoint()
    {
    }

    
    /**
     * Constructor that takes URL and ID parameters
     */
    public ServiceAccessPoint(String url, String id)
    {
        // The id stays null unless it is set here, and toString then prints "id=null".
        this.id = id;
        this.url = url;
    }

    /**
     * Constructor that takes only URL parameter
     */
    public ServiceAccessPoint(String url)
    {
        // The one-argument form leaves id null.
        this.url = url;
    }    
    
    @Override
    public String toString()
    {
        // Null fields are printed as "null" rather than throwing. For example, "url=x, id=null".
        return String.format("url=%s, id=%s", url, id);
    }
}
