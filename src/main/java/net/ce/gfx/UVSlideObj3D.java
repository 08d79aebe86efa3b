/*
 * Scrolls one texture coordinate of a mesh on every render so the texture appears to slide. On the
 * first render it reads the vertices and ties each one to one of two shared bounds by its starting
 * coordinate. Each render then moves both bounds, writes them back into the vertices and uploads
 * them before drawing, under the hard alpha shader when hard is set.
 */
package net.ce.gfx;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

public class UVSlideObj3D extends Obj3D {
	public boolean hard;
	UVBound uvBounds[];
	float[] v;
	private float uvOffset = 1;
	private final UVBound uvA = new UVBound();
	private final UVBound uvB = new UVBound();

	public UVSlideObj3D(Mesh clonedMesh, Texture texture) {
		super(clonedMesh, texture);
	}

	@Override
	public void render(G3DScene.ShaderCtxt shader) {
		if (uvBounds == null) {
			v = new float[mesh.getMaxVertices() * VERT_ATTR_SIZE];
			uvBounds = new UVBound[mesh.getMaxVertices()];
			mesh.getVertices(v);
			int boundIdx = 0;
			// Offset 7 in each vertex holds the coordinate being scrolled; values below 0.75
			// follow uvA, the rest follow uvB.
			for (int i = 7; i < v.length; i += VERT_ATTR_SIZE) {
				uvBounds[boundIdx++] = v[i] - 0.5 < .25 ? uvA : uvB;
			}
		}
		else {
			mesh.getVertices(v);
		}

		// The offset falls by 0.005 per frame and wraps within [0.5, 1), so 0.498 becomes 0.998;
		// uvA thus runs over [0, 0.5) while uvB stays half a unit ahead.
		uvOffset -= 0.005f;
		if (uvOffset < 0.5) {
			uvOffset += 0.5f;
		}

		uvA.uv = uvOffset - 0.5f;
		uvB.uv = uvOffset;

		int boundIdx = 0;
		// Six vertices are written per pass, so the vertices are taken in groups of six.
		for (int i = 7; i < v.length; i += VERT_ATTR_SIZE) {
			v[i] = uvBounds[boundIdx++].uv;
			i += VERT_ATTR_SIZE;
			v[i] = uvBounds[boundIdx++].uv;
			i += VERT_ATTR_SIZE;
			v[i] = uvBounds[boundIdx++].uv;
			i += VERT_ATTR_SIZE;
			v[i] = uvBounds[boundIdx++].uv;
			i += VERT_ATTR_SIZE;
			v[i] = uvBounds[boundIdx++].uv;
			i += VERT_ATTR_SIZE;
			v[i] = uvBounds[boundIdx++].uv;
		}
		mesh.setVertices(v);
		if (hard) {
			// The active shader is ended before switching and begun again afterwards so later
			// draws keep it.
			ShaderProgram previous = shader.current;
			shader.current.end();
			shader.begin(shader.alphaNLHardShader);
			super.render(shader);
			shader.current.end();
			shader.begin(previous);
		}
		else {
			super.render(shader);
		}
	}

	private final class UVBound {
		float uv;
	}
}
