package net.ce;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A map entry of a given class with its parameters, as read from the map parts: a mesh (the
 * class names its .3da up to the first dot) or a collider (see Map.Collider).
 */
public class ClassMapper {

	public String clazz;
	public float[] params;

	/**
	 * Reads a short count, then per entry the class (short byte length, UTF-8 bytes), a byte
	 * param count and the float params.
	 */
	static ClassMapper[] readAll(ByteBuffer bb) {
		ClassMapper[] all = new ClassMapper[bb.getShort()];
		for (int i = 0; i < all.length; i++) {
			ClassMapper cm = all[i] = new ClassMapper();
			byte[] name = new byte[bb.getShort()];
			bb.get(name);
			cm.clazz = new String(name, StandardCharsets.UTF_8);
			cm.params = new float[bb.get()];
			for (int j = 0; j < cm.params.length; j++)
				cm.params[j] = bb.getFloat();
		}
		return all;
	}
}
