package net.britenix.util.struct;

/**
 * A fixed number of slots, each an id and its type (e.g. the targets of one attack).
 */
public class SmallArray {

	final short[] ids;
	final byte[] types;

	public SmallArray(byte size) {
		ids = new short[size];
		types = new byte[size];
	}
}
