package net.ce;

import java.nio.ByteBuffer;

import net.britenix.floods.FloodsException;
import net.ce.common.HeightMapZone;

/**
 * Reads a map's .cmp part and hands it to zoneAndColisions.
 * <p>
 * Format, big-endian: one message, its body length first on getMsgSize() bytes, then
 * <ul>
 * <li>the colliders: short count, each a ClassMapper (see ClassMapper.readAll, params as
 * Map.Collider says);</li>
 * <li>byte width: cells per chunk side; byte chunks along x, byte chunks along z; per chunk (x
 * outer, z inner) a byte 1 followed by width*width cells (x outer, z inner) of two bytes, zone
 * id and collider index plus one, or a byte 0 for a chunk without ground;</li>
 * <li>the zone links: byte zone count, per zone from zone 1 a byte count and the linked zone
 * ids;</li>
 * <li>the height maps: byte count, each float x, float z, float step, byte samples along x,
 * byte samples along z and the float heights (x outer, z inner).</li>
 * </ul>
 */
public abstract class MapCmpDecoder {

	protected abstract void zoneAndColisions(ClassMapper[] colliders, int width, Chunk[][] map, byte[][] zoneLinks, HeightMapZone[] maps) throws FloodsException;

	/** Size of the body length that starts the message: 1, 2 or 4 bytes. */
	public abstract byte getMsgSize();

	public void decode(byte[] buff) throws FloodsException {
		ByteBuffer bb = body(buff, getMsgSize());
		ClassMapper[] colliders = ClassMapper.readAll(bb);
		int width = bb.get();
		Chunk[][] map = new Chunk[bb.get()][bb.get()];
		for (int cx = 0; cx < map.length; cx++)
			for (int cy = 0; cy < map[cx].length; cy++)
				if (bb.get() != 0) {
					byte[][][] cells = new byte[width][width][2];
					for (int i = 0; i < width; i++)
						for (int j = 0; j < width; j++)
							bb.get(cells[i][j]);
					map[cx][cy] = new Chunk(cells);
				}
		byte[][] zoneLinks = new byte[bb.get()][];
		for (int i = 0; i < zoneLinks.length; i++) {
			zoneLinks[i] = new byte[bb.get()];
			bb.get(zoneLinks[i]);
		}
		HeightMapZone[] maps = new HeightMapZone[bb.get()];
		for (int m = 0; m < maps.length; m++) {
			float x = bb.getFloat(), z = bb.getFloat(), step = bb.getFloat();
			float[][] heights = new float[bb.get()][bb.get()];
			for (int i = 0; i < heights.length; i++)
				for (int j = 0; j < heights[i].length; j++)
					heights[i][j] = bb.getFloat();
			maps[m] = new HeightMapZone(x, z, step, heights);
		}
		zoneAndColisions(colliders, width, map, zoneLinks, maps);
	}

	/** The message body after its length field; bytes past it are left over from earlier reads. */
	static ByteBuffer body(byte[] buff, byte msgSize) {
		ByteBuffer bb = ByteBuffer.wrap(buff);
		int length = msgSize == 1 ? bb.get() & 0xff : msgSize == 2 ? bb.getShort() & 0xffff : bb.getInt();
		return ByteBuffer.wrap(buff, msgSize, length).slice();
	}
}
