package net.ce.gfx;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.ce.Obj3DLoader;

/**
 * Loads a vertex animation: a .anim file over the mesh of an .obj file.
 * .anim (big-endian, as DataInputStream reads it): byte 'A', int animCount; per animation float
 * speed (frames per second), int frameCount, int valueCount (6 per mesh vertex, in the vertex order
 * of Obj3DLoader), then frameCount times valueCount floats: x, y, z, normal x, y, z per vertex.
 */
public class AnimLoader {

	static final byte KIND = 'A';

	public static Anim3D loadAnim(Texture texture, InputStream anim, InputStream obj, boolean flip, boolean indiced) throws IOException {
		Mesh mesh = Obj3DLoader.loadObj(obj, flip, indiced);
		DataInputStream in = new DataInputStream(new BufferedInputStream(anim));
		try {
			if (in.readByte() != KIND)
				throw new IOException("not a .anim stream");
			Anim3D a = new Anim3D(mesh, texture);
			int count = in.readInt();
			a.animFrames = new float[count + 1][][];
			a.speeds = new float[count + 1];
			for (int i = 0; i < count; i++) {
				a.speeds[i] = in.readFloat();
				a.animFrames[i] = new float[in.readInt()][in.readInt()];
				for (float[] frame : a.animFrames[i])
					for (int k = 0; k < frame.length; k++)
						frame[k] = in.readFloat();
			}
			a.animFrames[count] = new float[][]{a.animFrames[0][0]};
			a.lastFrame = a.animFrames[0][0];
			return a;
		} finally {
			in.close();
		}
	}
}
