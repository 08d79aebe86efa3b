package net.ce;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads a Wavefront .obj text mesh: "v x y z", "vt u v", "vn x y z" and "f" faces whose corners are
 * "v/vt/vn" (1-based); a face of more than three corners is cut into a fan. Other lines are
 * skipped. The mesh holds 8 floats per vertex: position, normal, texture coordinates.
 * Not indiced, every face corner is its own vertex, in file order. Indiced, each distinct
 * "v/vt/vn" corner is one vertex, numbered in order of first use, and faces become indices.
 * Vertex animations (.anim, .sanim) give their values in that same vertex order.
 */
public class Obj3DLoader {

	/**
	 * @param flip the texture v coordinate becomes 1 - v (the .obj origin is at the bottom)
	 */
	public static Mesh loadObj(InputStream in, boolean flip, boolean indiced) throws IOException {
		List<float[]> pos = new ArrayList<float[]>();
		List<float[]> uvs = new ArrayList<float[]>();
		List<float[]> nors = new ArrayList<float[]>();
		List<String> corners = new ArrayList<String>();
		BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			String line;
			while ((line = r.readLine()) != null) {
				String[] t = line.trim().split("\\s+");
				if (t[0].equals("v")) {
					pos.add(new float[]{Float.parseFloat(t[1]), Float.parseFloat(t[2]), Float.parseFloat(t[3])});
				} else if (t[0].equals("vt")) {
					float v = Float.parseFloat(t[2]);
					uvs.add(new float[]{Float.parseFloat(t[1]), flip ? 1f - v : v});
				} else if (t[0].equals("vn")) {
					nors.add(new float[]{Float.parseFloat(t[1]), Float.parseFloat(t[2]), Float.parseFloat(t[3])});
				} else if (t[0].equals("f")) {
					for (int i = 2; i < t.length - 1; i++) {
						corners.add(t[1]);
						corners.add(t[i]);
						corners.add(t[i + 1]);
					}
				}
			}
		} finally {
			r.close();
		}
		List<String> vertexCorners = new ArrayList<String>();
		short[] indices;
		if (indiced) {
			HashMap<String, Integer> seen = new HashMap<String, Integer>();
			indices = new short[corners.size()];
			for (int i = 0; i < indices.length; i++) {
				Integer idx = seen.get(corners.get(i));
				if (idx == null) {
					idx = vertexCorners.size();
					seen.put(corners.get(i), idx);
					vertexCorners.add(corners.get(i));
				}
				indices[i] = (short) (int) idx;
			}
		} else {
			indices = new short[0];
			vertexCorners = corners;
		}
		float[] vertices = new float[vertexCorners.size() * 8];
		int o = 0;
		for (String c : vertexCorners) {
			String[] p = c.split("/");
			System.arraycopy(pos.get(Integer.parseInt(p[0]) - 1), 0, vertices, o, 3);
			if (p.length > 2 && !p[2].isEmpty())
				System.arraycopy(nors.get(Integer.parseInt(p[2]) - 1), 0, vertices, o + 3, 3);
			if (p.length > 1 && !p[1].isEmpty())
				System.arraycopy(uvs.get(Integer.parseInt(p[1]) - 1), 0, vertices, o + 6, 2);
			o += 8;
		}
		Mesh mesh = new Mesh(true, vertexCorners.size(), indices.length, VertexAttribute.Position(),
				VertexAttribute.Normal(), VertexAttribute.TexCoords(0));
		mesh.setVertices(vertices);
		if (indices.length > 0)
			mesh.setIndices(indices);
		return mesh;
	}
}
