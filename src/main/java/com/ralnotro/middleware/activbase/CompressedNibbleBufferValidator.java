/*
 * Reads back values packed in the layout CompressedNibbleBufferBuilder writes: the high half of
 * each byte first and the least significant nibble first. initialize sets the buffer, start offset
 * and length in bytes. Each read checks the remaining nibbles before consuming any.
 * getOffsetInBytes reports how many bytes the reads have touched, counting a half-read byte.
 */
package com.ralnotro.middleware.activbase;

import com.ralnotro.middleware.StatusCode;

public class CompressedNibbleBufferValidator
{
    private byte[] message;
    private int    offset;
    private int    nibbleLength;
    private boolean  highNibble;

    private int nibbleOffset;
    
    public void initialize(byte[] message, int offset, int byteLength)
    {
        this.message = message;
        this.offset = offset;
        // Capacity in nibbles, two per byte.
        this.nibbleLength = byteLength * 2;
        this.highNibble = true;
        this.nibbleOffset = 0;
    }
    
    public int getOffsetInBytes()
    {
        return (this.nibbleOffset + 1)/2;
    }

    public char validateUnsignedBinaryIntegralShort(int nibbleLength) throws MiddlewareException
    {
        // Zero returns 0 without reading; 3 and anything over 4 are rejected, matching the widths
        // the builder writes.
        if(0 == nibbleLength)
        {
            return 0;
        }
        else if(nibbleLength > 4 || 3 == nibbleLength)
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }
        
        return internalValidateUnsignedBinaryIntegralShort(nibbleLength);
    }

    private char internalValidateUnsignedBinaryIntegralShort(int nibbleLength) throws MiddlewareException
    {
        // Bounds are checked first, so a failed read leaves the position unchanged.
        if(this.nibbleOffset + nibbleLength > this.nibbleLength)
        {
            throw new MiddlewareException(StatusCode.STATUS_CODE_INVALID_PARAMETER);
        }
        
        char workingValue = 0;
        
        for(int i = 0; i < nibbleLength; i++)
        {
            short nibble = validateNibble();
            // Nibble i lands at bit 4 * i. Example: byte 0xA1 read as two nibbles gives A | 1 << 4
            // = 0x1A.
            workingValue |= (nibble << (i * 4));
        }

        return workingValue;
    }
    
    private short validateNibble()
    {
        short workingValue = 0;
        
        if(this.highNibble){
            // Masks before shifting so that a negative byte does not bring sign bits into the
            // value.
            workingValue = (short)((this.message[this.offset] & 0xFF) >>> 4);
        }
        else{
            workingValue = (short)(this.message[this.offset++] & 0xF);
        }
        
        this.highNibble = !this.highNibble;
        this.nibbleOffset++;
        
        return workingValue;
    }
};
