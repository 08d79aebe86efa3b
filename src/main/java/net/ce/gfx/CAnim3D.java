/*
 * Loads several .bob parts, joins them into one mesh and passes it with the skeleton frames to
 * BAnim3D's mesh constructor. join appends each part's vertices in file order, shifts that part's
 * indices past the vertices already appended, and disposes each part once copied.
 */
package net.ce.gfx;

import com.badlogic.gdx.graphics.Mesh;

import java.io.File;
import java.io.IOException;

import net.ce.BobLoader;

/**
 * A bone animation made of several .bob parts (same vertex layout), joined into one mesh that the
 * skeleton frames drive together.
 */
public class CAnim3D extends BAnim3D {

	public CAnim3D(String homeDir, String[] bobFiles, float[][][][] frames, boolean flip, boolean indiced) throws IOException {
		super(join(homeDir, bobFiles, flip, indiced), frames);
	}

	private static Mesh join(String homeDir, String[] bobFiles, boolean flip, boolean indiced) throws IOException {
		Mesh[] parts = new Mesh[bobFiles.length];
		int vertexCount = 0, indexCount = 0;
		for (int i = 0; i < parts.length; i++) {
			parts[i] = BobLoader.loadBob(new File(homeDir + bobFiles[i]), flip, indiced);
			vertexCount += parts[i].getNumVertices();
			indexCount += parts[i].getNumIndices();
		}
		// Floats per vertex, taken from the first part; each part must share that layout for the
		// copy offsets to line up.
		int size = parts[0].getVertexSize() / 4;
		float[] vertices = new float[vertexCount * size];
		short[] indices = new short[indexCount];
		int v = 0, ix = 0;
		for (Mesh part : parts) {
			int n = part.getNumVertices();
			float[] pv = new float[n * size];
			part.getVertices(pv);
			System.arraycopy(pv, 0, vertices, v * size, pv.length);
			short[] pi = new short[part.getNumIndices()];
			part.getIndices(pi);
			// v counts the vertices of the earlier parts: after a 100-vertex first part, index 0
			// of the second part becomes 100.
			for (short s : pi)
				indices[ix++] = (short) (s + v);
			v += n;
			part.dispose();
		}
		Mesh mesh = new Mesh(true, vertexCount, indexCount, parts[0].getVertexAttributes());
		mesh.setVertices(vertices);
		if (indexCount > 0)
			mesh.setIndices(indices);
		return mesh;
	}
}
