package net.ce;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the binary model files, big-endian as DataInputStream reads them.
 * <ul>
 * <li>.bob, a mesh: int vertexCount, byte weights (bones per vertex, 0 for a rigid mesh); per vertex
 * 8 floats (x y z, normal x y z, u v) then, per weight, a float bone index and a float weight; then
 * int indexCount and that many shorts (0 when the triangles are the vertices in order).</li>
 * <li>.banim, a skeleton animation: int animCount; per animation int frameCount and int boneCount,
 * then per frame and bone 12 floats, a 3x4 row-major matrix (3x3 rotation and scale, translation in
 * the last column) that takes a bind-pose vertex to its place in that frame.</li>
 * <li>.bmesh, a posed mesh: a .bob body followed by int boneCount and 12 floats per bone (one
 * .banim frame).</li>
 * </ul>
 */
public class BobLoader {

	/**
	 * The mesh has 8 floats per vertex plus, per weight, a generic attribute of 2 floats (bone index,
	 * weight).
	 *
	 * @param flip the texture v coordinate becomes 1 - v
	 * @param indiced the index list goes into the mesh; otherwise it is left out
	 */
	public static Mesh loadBob(File bob, boolean flip, boolean indiced) throws IOException {
		DataInputStream in = open(bob);
		try {
			return readBob(in, flip, indiced);
		} finally {
			in.close();
		}
	}

	/**
	 * Reads a .bmesh: the mesh comes back in its stored pose, as a rigid mesh of 8 floats per vertex.
	 */
	public static Mesh loadSkullMesh(File bmesh) throws IOException {
		DataInputStream in = open(bmesh);
		try {
			Mesh skinned = readBob(in, false, true);
			float[][] pose = readFrame(in, in.readInt());
			int weights = (skinned.getVertexSize() / 4 - 8) / 2;
			int n = skinned.getNumVertices();
			float[] src = new float[n * (8 + 2 * weights)];
			skinned.getVertices(src);
			short[] indices = new short[skinned.getNumIndices()];
			skinned.getIndices(indices);
			skinned.dispose();
			float[] dst = new float[n * 8];
			for (int v = 0; v < n; v++) {
				int s = v * (8 + 2 * weights), d = v * 8;
				for (int w = 0; w < Math.max(weights, 1); w++) {
					float[] m = pose[weights == 0 ? 0 : (int) src[s + 8 + 2 * w]];
					float wt = weights == 0 ? 1f : src[s + 9 + 2 * w];
					for (int k = 0; k < 3; k++) {
						dst[d + k] += wt * (m[4 * k] * src[s] + m[4 * k + 1] * src[s + 1] + m[4 * k + 2] * src[s + 2] + m[4 * k + 3]);
						dst[d + 3 + k] += wt * (m[4 * k] * src[s + 3] + m[4 * k + 1] * src[s + 4] + m[4 * k + 2] * src[s + 5]);
					}
				}
				dst[d + 6] = src[s + 6];
				dst[d + 7] = src[s + 7];
			}
			Mesh mesh = new Mesh(true, n, indices.length, VertexAttribute.Position(), VertexAttribute.Normal(),
					VertexAttribute.TexCoords(0));
			mesh.setVertices(dst);
			if (indices.length > 0)
				mesh.setIndices(indices);
			return mesh;
		} finally {
			in.close();
		}
	}

	/**
	 * @return frames as [animation][frame][bone][12 matrix values]
	 */
	public static float[][][][] loadSkullAnim(File banim) throws IOException {
		DataInputStream in = open(banim);
		try {
			float[][][][] anims = new float[in.readInt()][][][];
			for (int a = 0; a < anims.length; a++) {
				anims[a] = new float[in.readInt()][][];
				int bones = in.readInt();
				for (int f = 0; f < anims[a].length; f++)
					anims[a][f] = readFrame(in, bones);
			}
			return anims;
		} finally {
			in.close();
		}
	}

	private static DataInputStream open(File f) throws IOException {
		return new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
	}

	private static float[][] readFrame(DataInputStream in, int bones) throws IOException {
		float[][] frame = new float[bones][12];
		for (int b = 0; b < bones; b++)
			for (int k = 0; k < 12; k++)
				frame[b][k] = in.readFloat();
		return frame;
	}

	private static Mesh readBob(DataInputStream in, boolean flip, boolean indiced) throws IOException {
		int n = in.readInt();
		int weights = in.readByte();
		int size = 8 + 2 * weights;
		float[] vertices = new float[n * size];
		for (int i = 0; i < vertices.length; i++)
			vertices[i] = in.readFloat();
		if (flip)
			for (int i = 7; i < vertices.length; i += size)
				vertices[i] = 1f - vertices[i];
		short[] indices = new short[in.readInt()];
		for (int i = 0; i < indices.length; i++)
			indices[i] = in.readShort();
		if (!indiced)
			indices = new short[0];
		VertexAttribute[] attributes = new VertexAttribute[3 + weights];
		attributes[0] = VertexAttribute.Position();
		attributes[1] = VertexAttribute.Normal();
		attributes[2] = VertexAttribute.TexCoords(0);
		for (int w = 0; w < weights; w++)
			attributes[3 + w] = new VertexAttribute(VertexAttributes.Usage.Generic, 2, "a_boneWeight" + w);
		Mesh mesh = new Mesh(true, n, indices.length, attributes);
		mesh.setVertices(vertices);
		if (indices.length > 0)
			mesh.setIndices(indices);
		return mesh;
	}
}
