package com.ralnotro.middleware.activbase;

/**
 * ConvertedNumericType defines the numeric types with their size in bytes,
 * value range and number of decimal digits.
 */
public enum ConvertedNumericType
{
    /** Unsigned 8-bit integer */
    UnsignedByte(1, Byte.MAX_VALUE * 2L + 1L, 0, calculateDigits10(Byte.SIZE)),
    /** Unsigned 16-bit integer */
    UnsignedShort(2, Short.MAX_VALUE * 2L + 1L, 0, calculateDigits10(Short.SIZE)),
    /** Unsigned 32-bit integer */
    UnsignedInt(4, Integer.MAX_VALUE * 2L + 1L, 0, calculateDigits10(Integer.SIZE)),
    /** Unsigned 64-bit integer */
    UnsignedLong(8, Long.MAX_VALUE, 0, calculateDigits10(Long.SIZE)),
    
    /** Signed 8-bit integer */
    SignedByte(1, Byte.MAX_VALUE, Byte.MIN_VALUE, calculateDigits10(Byte.SIZE - 1)),
    /** Signed 16-bit integer */
    SignedShort(2, Short.MAX_VALUE, Short.MIN_VALUE, calculateDigits10(Short.SIZE - 1)),
    /** Signed 32-bit integer */
    SignedInt(4, Integer.MAX_VALUE, Integer.MIN_VALUE, calculateDigits10(Integer.SIZE - 1)),
    /** Signed 64-bit integer */
    SignedLong(8, Long.MAX_VALUE, Long.MIN_VALUE, calculateDigits10(Long.SIZE - 1));
    
    private int size;
    private long maxValue;
    private long minValue;
    private int digits10;
    
    /**
     * Approximates bits*log10(2) using 301/1000, rounding down. For example, 16 bits gives 4, 31
     * bits gives 9, and 64 bits gives 19.
     */
    private static int calculateDigits10(int bits)
    {	
    	//digits10 = bits*log10(2)
    	//since we are using ints we will use this hack for log10(2)
    	//301/1000 	
        return bits * 301 / 1000;
    }

    /**
     * The bounds are held in a signed long. UnsignedLong therefore uses Long.MAX_VALUE as its
     * maximum, below the true 2^64-1, while its digits10 is still computed from all 64 bits.
     */
    ConvertedNumericType(int size, long maxValue, long minValue, int digits10)
    {
        this.size = size;
        this.maxValue = maxValue;
        this.minValue = minValue;
        this.digits10 = digits10;
    }

    public long getMaxValue() { return maxValue; }
    public long getMinValue() { return minValue; }
    public int getSize() { return size; }
    public int getDigits10() { return digits10; }

}
