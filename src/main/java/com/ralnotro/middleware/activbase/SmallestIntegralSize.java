package com.ralnotro.middleware.activbase;

/*
 * Calculate smallest integral field that can hold a value
 */
public class SmallestIntegralSize {
    /**
     * Returns 1, 2 or 4 bytes. Negative values yield 1, and values above 32 bits still yield 4.
     */
    public static int getSmallestIntegralSize(long value) {
        if (value <= 255L) {
            return 1;
        } else if (value <= 65535L) {
            return 2;
        }
        return 4;
    }
}
