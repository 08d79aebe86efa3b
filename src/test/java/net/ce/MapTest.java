package net.ce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.Test;

import net.britenix.floods.FloodsException;
import net.ce.common.HeightMapZone;

/**
 * A 4 by 4 cell map in 2 by 2 chunks: chunk (0,0) is zone 1 on a flat collider under a deck at 10,
 * except cell (1,1) which lies over a void; chunk (1,0) zone 1 on a slope; chunk (0,1) zone 2 on a
 * height map; chunk (1,1) has no ground. Zones 1 and 2 link to each other.
 */
public class MapTest {

	private static final Map map = new Map();

	@BeforeClass
	public static void load() throws IOException, FloodsException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		float[][] colliders = { { 0, 0, 0, 0, 0, 10, -1 }, { 0, 0, .5f, 5, 0, 0, -1 }, { 0, 0, 0, 0, 0, 0, 0 }, { -8, -99, 0, 0, 0, 0, -1 } };
		out.writeShort(colliders.length);
		for (float[] p : colliders) {
			out.writeShort(3);
			out.writeBytes("col");
			out.writeByte(p.length);
			for (float f : p)
				out.writeFloat(f);
		}
		out.write(new byte[] { 2, 2, 2 });
		out.write(new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 4 });
		out.write(new byte[] { 1, 2, 3, 2, 3, 2, 3, 2, 3 });
		out.write(new byte[] { 1, 1, 2, 1, 2, 1, 2, 1, 2 });
		out.write(new byte[] { 0, 2, 1, 2, 1, 1 });
		out.writeByte(1);
		for (float f : new float[] { 0, 10, 5 })
			out.writeFloat(f);
		out.write(new byte[] { 2, 2 });
		for (float f : new float[] { 0, 2, 4, 6 })
			out.writeFloat(f);
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		new DataOutputStream(file).writeShort(body.size());
		body.writeTo(file);

		// The buffer is shared by the map parts and never cleared, so each read starts at index 0.
		ByteBuffer bb = ByteBuffer.wrap(new byte[10240]);
		byte[] longer = new byte[2000];
		java.util.Arrays.fill(longer, (byte) 99);
		Map.readMapPartFile(new ByteArrayInputStream(longer), bb);
		Map.readMapPartFile(new ByteArrayInputStream(file.toByteArray()), bb);
		new MapCmpDecoder() {
			@Override
			protected void zoneAndColisions(ClassMapper[] c, int width, Chunk[][] chunks, byte[][] zoneLinks, HeightMapZone[] maps) {
				map.loadCommon(c, width, chunks, zoneLinks, maps);
			}

			@Override
			public byte getMsgSize() {
				return 2;
			}
		}.decode(bb.array());
	}

	@Test
	public void cellsNameZonesAndColliders() {
		assertEquals(1, map.getCollider(0, 0));
		assertEquals(2, map.getCollider(12.4f, 0));
		assertEquals(3, map.getCollider(0, 12.5f));
		assertEquals(0, map.getCollider(10, 10));
		assertEquals(0, map.getCollider(-5, 0));
		assertEquals(2, map.getZone(0, 15));
		assertArrayEquals(new byte[] { 2 }, map.getLinkedZone((byte) 1));
		assertNull(map.getLinkedZone((byte) 0));
		// A quarter turn moves cell (i, j) to (3 - j, i).
		assertEquals(2, map.rotateColMatrixLeft(map.getColMatrix())[3][2]);
	}

	@Test
	public void collidersGiveTheGroundHeight() {
		assertEquals(2.5f, map.collides(1, 10, 0, 0), 1e-5);
		assertEquals(3f, map.collides(2, 2.5f, 0, 12.5f), 1e-5);
		// Under the deck the ground holds and the shade takes the actor's shadow; near the deck it
		// stands on it and casts one.
		assertEquals(0f, map.collides(0, 0, 0, 0), 0);
		assertFalse(map.colliders[0].isShadowed(0));
		assertEquals(10f, map.collides(0, 0, 8, 0), 0);
		assertTrue(map.colliders[0].isShadowed(8));
		assertEquals(4f, map.zCollides(10, 10, 4), 0);
		assertEquals(-8f, map.zCheckCollides(10, 10, 4), 0);
		assertTrue(map.isFall(5, 5));
		assertFalse(map.isFall(0, 0));
	}

	@Test
	public void straightMovesStopWhereTheGroundEnds() {
		Map.Coord c = new Map.Coord();
		map.fixEndPoint(0, 0, 0, 15, 0, c);
		assertEquals(15f, c.x, 1e-4);
		assertEquals(5f, c.z, 1e-4);
		// The diagonal enters the void cell (1,1) on its second sample.
		map.fixEndPoint(0, 0, 0, 15, 15, c);
		assertEquals(15f / 9, c.x, 1e-4);
		assertEquals(15f / 9, c.y, 1e-4);
	}
}
