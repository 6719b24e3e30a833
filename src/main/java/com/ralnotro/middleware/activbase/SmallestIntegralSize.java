package com.ralnotro.middleware.activbase;

/*
 * Calculate smallest integral field that can hold a value
 */
public class SmallestIntegralSize {
    /**
     * Returns 1, 2, 4 or 8 bytes. Negative values yield 1.
     */
    public static int getSmallestIntegralSize(long value) {
        if (value <= 255L) {
            return 1;
        } else if (value <= 65535L) {
            return 2;
        } else if (value <= 0xFFFFFFFFL) {
            return 4;
        }
        return 8;
    }
}
