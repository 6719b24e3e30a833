/*
 * Wraps a byte array that starts empty; get returns that array itself.
 */
package com.ralnotro.middleware.system;

public class Subject {

	public static final byte MAX_LENGTH = 48;

	private byte[] bytes = new byte[0];

	public byte[] get(){

		return bytes;
	}

	public int getLength(){

		return bytes.length;
	}
}
