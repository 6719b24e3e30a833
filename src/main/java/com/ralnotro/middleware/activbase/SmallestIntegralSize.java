package com.ralnotro.middleware.activbase;

/*
 * Calculate smallest integral field that can hold a value
 */
public class SmallestIntegralSize {
    /**
     * Returns 1, 2, 4 or 8 bytes. The value is read as unsigned, so a negative one needs 8.
     */
    public static int getSmallestIntegralSize(long value) {
        if (Long.compareUnsigned(value, 255L) <= 0) {
            return 1;
        } else if (Long.compareUnsigned(value, 65535L) <= 0) {
            return 2;
        } else if (Long.compareUnsigned(value, 0xFFFFFFFFL) <= 0) {
            return 4;
        }
        return 8;
    }
}
