package net.ce.gfx;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.ce.Obj3DLoader;

/**
 * Loads an SAnim3D: a .sanim file over the mesh of an .obj file.
 * .sanim (big-endian, as DataInputStream reads it): byte 'S', then the layout of a .anim (see
 * AnimLoader) with shorts in thousandths instead of floats. A .anim stream (byte 'A') is read too,
 * its floats turned into thousandths (the loot template is one).
 */
public class SAnimLoader {

	static final byte KIND = 'S';

	public Anim3D loadAnim(String name, Texture texture, InputStream anim, InputStream obj, boolean flip, boolean indiced) throws IOException {
		Mesh mesh = Obj3DLoader.loadObj(obj, flip, indiced);
		DataInputStream in = new DataInputStream(new BufferedInputStream(anim));
		try {
			byte kind = in.readByte();
			if (kind != KIND && kind != AnimLoader.KIND)
				throw new IOException("not a .sanim stream: " + name);
			int count = in.readInt();
			short[][][] frames = new short[count + 1][][];
			float[] speeds = new float[count + 1];
			for (int i = 0; i < count; i++) {
				speeds[i] = in.readFloat();
				frames[i] = new short[in.readInt()][in.readInt()];
				for (short[] frame : frames[i])
					for (int k = 0; k < frame.length; k++)
						frame[k] = kind == KIND ? in.readShort() : (short) Math.round(in.readFloat() * 1000f);
			}
			// the spare slot that SAnim3D.rewind points at another animation's first frame
			frames[count] = new short[][]{frames[0][0]};
			SAnim3D a = new SAnim3D(mesh, texture, frames, speeds);
			a.name = name;
			return a;
		} finally {
			in.close();
		}
	}
}
