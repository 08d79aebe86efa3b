package net.ce;

import java.nio.ByteBuffer;

/**
 * Reads a map's .clt part and hands it to meshes.
 * <p>
 * Format, big-endian, framed as the .cmp part (see MapCmpDecoder): the meshes as ClassMapper
 * entries (see ClassMapper.readAll) with the params x, y (depth), z (height), scale, rotation,
 * selectable and alpha; then byte zone count and, per zone from zone 1, a short count and the
 * short indices of its meshes.
 */
public abstract class MapCltDecoder {

	protected abstract void meshes(ClassMapper[] meshes, short[][] meshZone);

	/** Size of the body length that starts the message: 1, 2 or 4 bytes. */
	public abstract byte getMsgSize();

	public void decode(byte[] buff) {
		ByteBuffer bb = MapCmpDecoder.body(buff, getMsgSize());
		ClassMapper[] meshes = ClassMapper.readAll(bb);
		short[][] meshZone = new short[bb.get()][];
		for (int i = 0; i < meshZone.length; i++) {
			meshZone[i] = new short[bb.getShort()];
			for (int j = 0; j < meshZone[i].length; j++)
				meshZone[i][j] = bb.getShort();
		}
		meshes(meshes, meshZone);
	}
}
