package net.britenix.util;

/**
 * Read position in a byte array; each ByteUtil get...FromByteArray reads at idx and moves it past
 * what it read.
 */
public class Cursor {

	public int idx;

	public Cursor(int idx) {
		this.idx = idx;
	}
}
