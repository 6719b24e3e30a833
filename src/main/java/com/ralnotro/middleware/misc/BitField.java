/*
 * Describes a run of length bits starting at offset: the mask is computed once, getShifted
 * extracts the field as a number, getUnshifted keeps it in place, and set ORs a value into
 * position.
 */
package com.ralnotro.middleware.misc;

public class BitField {
	private final int offset;
	private final int length;
	private final long mask;
	private final long maxValue;

	
	
	
	
	public BitField(int offset, int length) {
		this.offset = offset;
		this.length = length;
		// Example: offset 4 and length 3 give (1 << 3) - 1 = 7 shifted to 0x70, so getShifted on a
		// bitmap of 0xDA yields 0x50 >>> 4 = 5.
		this.mask =((1 << this.length) - 1) << this.offset;
		this.maxValue = (1 << this.length) - 1;
	}
	
	
	public long getMask() {
		return mask;
	}	

	public byte getShifted(byte bitmap) {
		return (byte)((bitmap & mask) >>> offset);
	}

	public byte getUnshifted(byte bitmap) {
		return (byte)(bitmap & mask);
	}

	public char getShifted(char bitmap) {
		return (char)((bitmap & mask) >>> offset);
	}

	public long getShifted(long bitmap) {
		return (bitmap & mask) >>> offset;
	}

	public char getUnshifted(char bitmap) {
		return (char)(bitmap & mask);
	}

	public void set(byte[] buffer, int idx, byte value) {
		// set only ORs, so the field's bits must already be clear and the value must fit in length
		// bits.
		buffer[idx] |= (value << offset);
	}

	public byte set(byte bitmap, int value) {
		return bitmap |= (value << offset);
	}

	public char set(char bitmap, int value) {
		return bitmap |= (value << offset);
	}

	public long set(long bitmap, long value) {
		return bitmap |= (value << offset);
	}

	public int getLength() {
		return length;
	}

	public int getOffset() {
		return offset;
	}

	public int getOffsetPlusLength() {
		return offset + length;
	}
	
	public int getMaxValue() {
		return (1 << length) - 1;
	}
}
