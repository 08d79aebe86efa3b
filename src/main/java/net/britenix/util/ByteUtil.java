/*
 * Packs and unpacks primitives and strings into byte arrays in big-endian order, most significant
 * byte first. Readers take a Cursor and advance its idx past the bytes they consume, so successive
 * calls walk a buffer field by field. Writers take a start index and return the index just past
 * what they wrote, so the next write can chain from it. Strings use Latin-1, one byte per
 * character, and the SIZE constants give the byte width of each encoded type.
 */
package net.britenix.util;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class ByteUtil {

	public static final int INT_SIZE = 4;
	public static final int DOUBLE_SIZE = 8;
	public static final int LONG_SIZE = 8;
	public static final int FLOAT_SIZE = 4;
	public static final int SHORT_SIZE = 2;
	public static final int BYTE_SIZE = 1;
	public static final int CHAR_SIZE = 2;
	public static final int BOOLEAN_SIZE = 1;

	/**
	 * Latin-1 maps each encodable char to exactly one byte, so the byte count equals the string
	 * length.
	 */
	private static final Charset CHARSET = Charset.forName("latin1");

	/**
	 * Copies the first limit() bytes of the buffer's backing array starting at array index 0,
	 * ignoring position, so the buffer must be array-backed.
	 */
	public static byte[] shrink(ByteBuffer b) {
		byte[] msg = new byte[b.limit()];
		System.arraycopy(b.array(), 0, msg, 0, b.limit());
		return msg;
	}

	/**
	 * Reads a one-byte length prefix, then that many Latin-1 bytes; the prefix is a signed byte,
	 * so only lengths 0 to 127 decode.
	 */
	public static String getStringFromByteArray(byte b[], Cursor cur) {
		byte size = b[cur.idx++];
		String str = null;
		str = new String(b, cur.idx, size, CHARSET);
		cur.idx += size * BYTE_SIZE;
		return str;
	}

	/**
	 * Writes the raw bytes with no length prefix, so a caller pairing this with
	 * getStringFromByteArray must write the length byte first.
	 */
	public static int addString2ByteArray(String str, byte b[], int idx) {
		byte[] buff = str.getBytes(CHARSET);
		System.arraycopy(buff, 0, b, idx, buff.length);
		return buff.length + idx;
	}

	public static short getShortFromByteArray(byte[] b, Cursor cur) {
		// Operands are evaluated left to right, so the high byte is read first; the high byte
		// keeps its sign and the low byte is masked, e.g. 0xFF, 0x10 gives -240 (0xFF10).
		return (short) ((b[cur.idx++] << 8) + (b[cur.idx++] & 0xFF));
	}

	public static short getShortFromByte(byte b1, byte b2) {
		return (short) ((b1 << 8) + (b2 & 0xFF));
	}

	/**
	 * Always writes b[0] to b[3], so b needs at least four elements.
	 */
	public static void setIntToLeadBytes(int i, byte b[]) {
		// B[0] is lead
		b[0] = (byte) ((i >> 24) & 0xFF);
		b[1] = (byte) ((i >> 16) & 0xFF);
		b[2] = (byte) ((i >> 8) & 0xFF);
		b[3] = (byte) (i & 0xFF);
	}

	public static void setShortToLeadBytes(short i, byte b[]) {
		// The short is promoted to int before masking with 0xFF00, so a negative short still
		// yields only bits 8 to 15.
		b[0] = (byte) ((i & 0xFF00) >> 8);
		b[1] = (byte) (i & 0xFF);
	}

	public static byte[] getShortAsByteArray(short s) {
		byte[] ret = new byte[2];
		setShortToLeadBytes(s, ret);
		return ret;
	}

	public static int addShort2ByteArray(short s, byte b[], int idx) {
		int ret = idx;
		b[ret++] = (byte) ((s >> 8) & 0xFF);
		b[ret++] = (byte) ((s >> 0) & 0xFF);
		return ret;
	}

	public static int getIntFromByte(byte b1, byte b2, byte b3, byte b4) {
		// Each byte is masked before shifting so sign extension cannot spill into higher bits,
		// e.g. 0x00, 0x00, 0x01, 0xD9 gives 473.
		return ((b1 & 0xFF) << 24) | ((b2 & 0xFF) << 16) | ((b3 & 0xFF) << 8) | (b4 & 0xFF);
	}

	public static int getIntFromByteArray(byte[] b, Cursor cur) {
		int ret = (((int) b[cur.idx++] & 0xFF) << 24) | (((int) b[cur.idx++] & 0xFF) << 16) | (((int) b[cur.idx++] & 0xFF) << 8)
				| ((int) b[cur.idx++] & 0xFF);
		return ret;
	}

	public static int addInt2ByteArray(int s, byte b[], int idx) {
		int ret = idx;
		b[ret++] = (byte) ((s >> 24) & 0xFF);
		b[ret++] = (byte) ((s >> 16) & 0xFF);
		b[ret++] = (byte) ((s >> 8) & 0xFF);
		b[ret++] = (byte) ((s) & 0xFF);

		return ret;
	}

	/**
	 * Round-trips 473 through four bytes and prints 473.
	 */
	public static void main(String[] args) {
		byte b[] = new byte[4];
		addInt2ByteArray(473, b, 0);
		System.out.println(getIntFromByteArray(b, new Cursor(0)));
	}

	public static long getLongFromByteArray(byte[] b, Cursor cur) {
		// Each byte is widened to long before shifting, because an int shift distance is taken mod
		// 32 and a shift of 56 would wrap.
		return (((long) b[cur.idx++] & 0xFF) << 56) | (((long) b[cur.idx++] & 0xFF) << 48) | (((long) b[cur.idx++] & 0xFF) << 40)
				| (((long) b[cur.idx++] & 0xFF) << 32) | (((long) b[cur.idx++] & 0xFF) << 24) | (((long) b[cur.idx++] & 0xFF) << 16) | (((long) b[cur.idx++] & 0xFF) << 8)
				| ((long) b[cur.idx++] & 0xFF);
	}

	/**
	 * Reads fixed positions 0 to 7 with no cursor, so b needs at least eight bytes.
	 */
	public static long getLongFromByteArray(byte[] b) {
		return (((long) b[0] & 0xFF) << 56) | (((long) b[1] & 0xFF) << 48) | (((long) b[2] & 0xFF) << 40) | (((long) b[3] & 0xFF) << 32)
				| (((long) b[4] & 0xFF) << 24) | (((long) b[5] & 0xFF) << 16) | (((long) b[6] & 0xFF) << 8) | ((long) b[7] & 0xFF);
	}

	public static int addLong2ByteArray(long s, byte b[], int idx) {
		int ret = idx;
		b[ret++] = (byte) ((s >> 56) & 0xFF);
		b[ret++] = (byte) ((s >> 48) & 0xFF);
		b[ret++] = (byte) ((s >> 40) & 0xFF);
		b[ret++] = (byte) ((s >> 32) & 0xFF);
		b[ret++] = (byte) ((s >> 24) & 0xFF);
		b[ret++] = (byte) ((s >> 16) & 0xFF);
		b[ret++] = (byte) ((s >> 8) & 0xFF);
		b[ret++] = (byte) ((s >> 0) & 0xFF);

		return ret;
	}

	public static double getDoubleFromByteArray(byte[] b, Cursor cur) {
		// Reinterprets the 64-bit pattern written by addDouble2ByteArray, so values such as -0.0
		// and infinities come back exactly.
		return Double.longBitsToDouble(ByteUtil.getLongFromByteArray(b, cur));
	}

	public static int addDouble2ByteArray(double s, byte b[], int idx) {
		return ByteUtil.addLong2ByteArray(Double.doubleToLongBits(s), b, idx);
	}

	public static byte getByteFromByteArray(byte[] b, Cursor cur) {
		return b[cur.idx++];
	}

	public static int addByte2ByteArray(byte s, byte b[], int idx) {
		b[idx++] = s;
		return idx;
	}

	public static boolean getBooleanFromByteArray(byte[] b, Cursor cur) {
		// Any nonzero byte reads as true, while the writer only ever emits 1 or 0.
		return (b[cur.idx++] != (byte) 0);
	}

	public static int addBoolean2ByteArray(boolean s, byte b[], int idx) {
		b[idx++] = (byte) (s ? 1 : 0);
		return idx;
	}

	public static char getCharFromByteArray(byte b[], Cursor cur) {
		// Both bytes are masked because char is unsigned, so 0xFF, 0xFF gives 65535 rather than a
		// negative value.
		char c = (char) (((b[cur.idx++] & 0xFF) << 8) + (b[cur.idx++] & 0xFF));
		return c;
	}

	public static int addChar2ByteArray(char c, byte b[], int idx) {
		b[idx++] = (byte) ((c & 0xFF00) >> 8);
		b[idx++] = (byte) (c & 0xFF);
		return idx;
	}

	public static float getFloatFromByteArray(byte b[], Cursor cur) {
		int i = ((b[cur.idx++] & 0xFF) << 24) | ((b[cur.idx++] & 0xFF) << 16) | ((b[cur.idx++] & 0xFF) << 8) | ((b[cur.idx++] & 0xFF));
		return Float.intBitsToFloat(i);
	}

	public static float getFloatFromByte(byte b1, byte b2, byte b3, byte b4) {
		int i = ((b1 & 0xFF) << 24) | ((b2 & 0xFF) << 16) | ((b3 & 0xFF) << 8) | ((b4 & 0xFF));
		return Float.intBitsToFloat(i);
	}

	public static int addFloat2ByteArray(float s, byte b[], int idx) {
		int ret = idx;
		int data = Float.floatToIntBits(s);
		// The cast to byte keeps only the low eight bits, so no 0xFF mask is needed after each
		// unsigned shift.
		b[ret++] = (byte) (data >>> 24);
		b[ret++] = (byte) (data >>> 16);
		b[ret++] = (byte) (data >>> 8);
		b[ret++] = (byte) (data >>> 0);
		return ret;
	}

	/**
	 * E.g. (byte) 0xF0, which is -16, becomes 240.
	 */
	public static int unsignedByteToInt(byte b) {
		return (int) b & 0xFF;
	}

	public static float getFloatFromByteArray(byte b[]) {
		int i = ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | ((b[3] & 0xFF));
		return Float.intBitsToFloat(i);
	}

}
