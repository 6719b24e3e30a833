package com.ralnotro.middleware.service;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.ISerializable;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

/**
 * Open service request format
 */
public class OpenServiceRequest
    implements ISerializable
{
    /**
     * Constructor that sets the version of this instance to "current" version
     */
    public OpenServiceRequest()
    {
        // New requests take currentVersion (1), not highestVersion (2), so by default they
        // serialize in the layout with the 16-byte proxy block.
        version = currentVersion;
    }

    /**
     * Highest version in which the this serializable type is supported
     */
    public static byte highestVersion = 2;

    /**
     * Current version of this serializable type
     */
    public static byte currentVersion = 1;

    /**
     * Version of this request (limited to 255 versions)
     */
    public byte version;

    /**
     * Target service id
     */
    public String serviceId;

    /**
     * Proxy connection parameters
     */
    public ProxyConnectionParameters proxyConnectionParameters = new ProxyConnectionParameters();

    /**
     * Addresses are held as plain ints and are not written by serialize, so they never travel in
     * the serialized request.
     */
    private int sourceEndPointAddress;
    private int returnEndPointAddress;

    /**
     * Gets return end point address
     *
     * @return
     *            Return end point address
     */
    public int getReturnEndPointAddress()
    {
        return returnEndPointAddress;
    }

    /**
     * Sets return end point address
     *
     * @param endPointAddress
     *            Return end point address that will be set
     */
    public void setReturnEndPointAddress(int endPointAddress)
    {
        this.returnEndPointAddress = endPointAddress;
    }

    /**
     * Gets source end point address
     *
     * @return
     *            Source end point address
     */
    public int getSourceEndPointAddress()
    {
        return sourceEndPointAddress;
    }

    /**
     * Sets source end point address
     *
     * @param endPointAddress
     *            Source end point address that will be set
     */
    public void setSourceEndPointAddress(int endPointAddress)
    {
        this.sourceEndPointAddress = endPointAddress;
    }

    /* (non-Javadoc)
     * @see com.ralnotro.middleware.activbase.ISerializable#serialize(com.ralnotro.middleware.activbase.MessageBuilder)
     */
    @Override
    public void serialize(MessageBuilder messageBuilder) throws MiddlewareException
    {
        // Versions above highestVersion are rejected before anything is appended, so a failed call
        // leaves the builder untouched. Because byte is signed, a value such as (byte)200 is
        // negative and passes this check.
        if (version > highestVersion)
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_VERSION);
        }

        messageBuilder.appendByte(version);
        messageBuilder.appendString(serviceId);

        // Versions 0 and 1 carry a fixed 16-byte block after the service id. Version 2 writes
        // nothing after the id, so the receiver must know which layout to expect.
        if (version <= 1)
        {
            // 16 zero bytes in place of the proxy connection parameters
            byte[] reserved = new byte[16];
            messageBuilder.appendBytes(reserved, 0, reserved.length);
        }
    }

    /* (non-Javadoc)
     * @see com.ralnotro.middleware.activbase.ISerializable#deserialize(com.ralnotro.middleware.activbase.MessageValidator)
     */
    @Override
    public void deserialize(MessageValidator messageValidator) throws MiddlewareException
    {
        // Requests are only ever built here, never read back, so deserialize always throws.
        throw new UnsupportedOperationException();
    }
}
