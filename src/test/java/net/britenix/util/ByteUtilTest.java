/*
 * Checks that an int written at offset 0 reads back unchanged, four bytes each way.
 */
package net.britenix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteUtilTest {

	@Test
	public void intRoundTripsThroughFourBytes() {
		byte[] b = new byte[4];
		assertEquals(4, ByteUtil.addInt2ByteArray(473, b, 0));
		Cursor cur = new Cursor(0);
		assertEquals(473, ByteUtil.getIntFromByteArray(b, cur));
		// The cursor ends past the four bytes read.
		assertEquals(4, cur.idx);
	}
}
