/*
 * Lists the operating systems a platform may report, each tied to a fixed integer id from 0 to 5;
 * getId gives a constant's id and fromId turns an id back into its constant.
 */
package com.ralnotro.middleware.service;

/**
 * PlatformType indicates the operating system the platform is running on.
 */
public enum PlatformType
{
    PLATFORM_TYPE_UNKNOWN(0),
    PLATFORM_TYPE_LINUX(1),
    PLATFORM_TYPE_WINDOWS(2),
    PLATFORM_TYPE_BSD(3),
    PLATFORM_TYPE_DARWIN(4),
    PLATFORM_TYPE_SOLARIS(5);

    private final int id;

    private PlatformType(int id)
    {
        this.id = id;
    }
    
    /**
     * Compares the id against each constant in turn, so fromId(4) returns PLATFORM_TYPE_DARWIN,
     * while any id outside 0 to 5, such as 6 or -1, returns null and callers must check for it.
     */
    public static PlatformType fromId(int id)
    {
        if (id == PLATFORM_TYPE_UNKNOWN.id)
        {
            return PLATFORM_TYPE_UNKNOWN;
        }
        if ( id == PLATFORM_TYPE_LINUX.id)
        {
            return PLATFORM_TYPE_LINUX;
        }
        if ( id == PLATFORM_TYPE_WINDOWS.id)
        {
            return PLATFORM_TYPE_WINDOWS;
        }
        if ( id == PLATFORM_TYPE_BSD.id)
        {
            return PLATFORM_TYPE_BSD;
        }
        if ( id == PLATFORM_TYPE_DARWIN.id)
        {
            return PLATFORM_TYPE_DARWIN;
        }
        if ( id == PLATFORM_TYPE_SOLARIS.id)
        {
            return PLATFORM_TYPE_SOLARIS;
        }

        // Unknown platform ids yield null rather than an exception
        return null;
    }
    
    public int getId()
    {
        return id;
    }
}
