/*
 * Packs unsigned values into a byte array as 1, 2 or 4 four-bit nibbles, least significant nibble
 * first, filling each byte's high half before its low half.
 */
package com.ralnotro.middleware.activbase;

public class CompressedNibbleBufferBuilder
{
    private byte[] message;
    private int    offset;
    private int    length;
    private boolean  highNibble;
    
    public void initialize(byte[] message, int offset)
    {
        this.message = message;
        this.offset = offset;
        this.length = 0;
        this.highNibble = true;
    }

    public int appendUnsignedShort(int value)
    {
        int size;
        // Up to 15 takes one nibble, up to 255 takes two, and anything larger takes four, which
        // drops bits above the sixteenth. Example: 0x1A writes A then 1, giving byte 0xA1.
        if(value <= 0x0F)
        {
            size = 1;
        }
        else if(value <= 0xFF)
        {
            size = 2;
        }
        else
        {
            size = 4;
        }
        
        for(int i=0; i<size; i++)
        {
            appendNibble((short)(value & 0xF));
            value >>>= 4;
        }
        
        return size;
    }

    private void appendNibble(short value)
    {
        if(this.highNibble){
            // Writing the high half overwrites the whole byte, which clears stale low bits before
            // the later OR.
            this.message[this.offset] = (byte)(value << 4);
        }
        else{
            this.message[this.offset++] |= value;
        }
        
        this.highNibble = !this.highNibble;
        length++;
    }

    public int getLengthInBytes()
    {
        // Rounds up so that a half-filled final byte is counted.
        return (length + 1) / 2;
    }
};
