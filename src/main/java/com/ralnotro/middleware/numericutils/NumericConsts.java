/*
 * Byte sizes, bit widths and value limits of Java integer types, counted with 8-bit bytes
 * (CHAR_BIT). Sizes are in bytes, and the *_CHAR_BIT values are widths in bits: 8, 16, 32 and 64.
 */
package com.ralnotro.middleware.numericutils;

public class NumericConsts {
	public static final int MAX_INT_LENGTH = 8;

	public static final int CHAR_BIT = java.lang.Byte.SIZE;

	public static final int SIZE_UNSIGNED_BYTE = 1;
	/**
	 * (1 << 8) - 1 = 255, kept in a short because a byte cannot hold it; the unsigned short limit
	 * is likewise 65535, held in a char.
	 */
	public static final short MAX_VALUE_UNSIGNED_BYTE = (short) ((1 << SIZE_UNSIGNED_BYTE * CHAR_BIT) - 1);

	public static final int SIZE_UNSIGNED_SHORT = java.lang.Short.SIZE / CHAR_BIT;
	public static final char MAX_VALUE_UNSIGNED_SHORT = (char) ((1 << SIZE_UNSIGNED_SHORT * CHAR_BIT) - 1);

	public static final int SIZE_UNSIGNED_INT = java.lang.Integer.SIZE
			/ CHAR_BIT;
	/**
	 * 1L keeps the shift in long arithmetic, giving 4294967295 instead of an int overflow.
	 */
	public static final long MAX_VALUE_UNSIGNED_INT = (1L << SIZE_UNSIGNED_INT
			* CHAR_BIT) - 1;

	public static final int SIZE_UNSIGNED_LONG = java.lang.Long.SIZE
			/ CHAR_BIT;
	/**
	 * Shifts by 63, not 64, so this equals Long.MAX_VALUE, the largest value a signed long holds.
	 */
	public static final long MAX_VALUE_UNSIGNED_LONG = (((long) 1) << ((SIZE_UNSIGNED_LONG
			* CHAR_BIT) - 1)) - 1;

	public static final int SIZE_SIGNED_BYTE = 1;
	/**
	 * Shift binds looser than * and -, so this is (1 << 7) - 1 = 127 and -(1 << 7) = -128; shorts
	 * give 32767 and -32768.
	 */
	public static final long MAX_VALUE_SIGNED_BYTE = (1 << SIZE_SIGNED_BYTE
			* CHAR_BIT - 1) - 1;
	public static final long MIN_VALUE_SIGNED_BYTE = -(1 << SIZE_SIGNED_BYTE
			* CHAR_BIT - 1);

	public static final int SIZE_SIGNED_SHORT = 2;
	public static final long MAX_VALUE_SIGNED_SHORT = (1 << SIZE_SIGNED_SHORT
			* CHAR_BIT - 1) - 1;
	public static final long MIN_VALUE_SIGNED_SHORT = -(1 << SIZE_SIGNED_SHORT
			* CHAR_BIT - 1);

	public static final int SIZE_SIGNED_INT = java.lang.Integer.SIZE / CHAR_BIT;
	/**
	 * In int arithmetic, 1 << 31 is -2147483648; subtracting 1 wraps to 2147483647, and negating
	 * leaves -2147483648, so both limits come out right.
	 */
	public static final long MAX_VALUE_SIGNED_INT = (1 << SIZE_SIGNED_INT
			* CHAR_BIT - 1) - 1;
	public static final long MIN_VALUE_SIGNED_INT = -(1 << SIZE_SIGNED_INT
			* CHAR_BIT - 1);

	public static final int SIZE_SIGNED_LONG = java.lang.Long.SIZE / CHAR_BIT;
	public static final long MAX_VALUE_SIGNED_LONG = (((long) 1) << (SIZE_SIGNED_LONG
			* CHAR_BIT - 1)) - 1;
	public static final long MIN_VALUE_SIGNED_LONG = -(1L << SIZE_SIGNED_LONG
			* CHAR_BIT - 1);

	public static final int SIZE_UNSIGNED_BYTE_CHAR_BIT = SIZE_UNSIGNED_BYTE
			* CHAR_BIT;
	public static final int SIZE_UNSIGNED_SHORT_CHAR_BIT = SIZE_UNSIGNED_SHORT
			* CHAR_BIT;
	public static final int SIZE_UNSIGNED_INT_CHAR_BIT = SIZE_UNSIGNED_INT
			* CHAR_BIT;
	public static final int SIZE_UNSIGNED_LONG_CHAR_BIT = SIZE_UNSIGNED_LONG
			* CHAR_BIT;

	public static final int SIZE_SIGNED_BYTE_CHAR_BIT = SIZE_SIGNED_BYTE
			* CHAR_BIT;
	public static final int SIZE_SIGNED_SHORT_CHAR_BIT = SIZE_SIGNED_SHORT
			* CHAR_BIT;
	public static final int SIZE_SIGNED_INT_CHAR_BIT = SIZE_SIGNED_INT
			* CHAR_BIT;
	public static final int SIZE_SIGNED_LONG_CHAR_BIT = SIZE_SIGNED_LONG
			* CHAR_BIT;

}
