package net.ce.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.MathUtils;

/**
 * A water map object: its texture sways, as waves would move it. The texture coordinates (the last two floats
 * of each vertex) are read once from the mesh and rewritten on every render.
 */
public class WaterObj3D extends Obj3D {

	private float[] v;
	private float[] uv;
	private float time;

	public WaterObj3D(Mesh clonedMesh, Texture texture) {
		super(clonedMesh, texture);
	}

	@Override
	public void render(G3DScene.ShaderCtxt shaders) {
		if (v == null) {
			v = new float[mesh.getNumVertices() * VERT_ATTR_SIZE];
			uv = new float[mesh.getNumVertices() * 2];
			mesh.getVertices(v);
			for (int i = 0, j = 0; i < v.length; i += VERT_ATTR_SIZE) {
				uv[j++] = v[i + 6];
				uv[j++] = v[i + 7];
			}
		} else
			mesh.getVertices(v);
		time += Gdx.graphics.getDeltaTime();
		float du = 0.02f * MathUtils.sin(time);
		float dv = 0.02f * MathUtils.cos(time * 0.7f);
		for (int i = 0, j = 0; i < v.length; i += VERT_ATTR_SIZE) {
			v[i + 6] = uv[j++] + du;
			v[i + 7] = uv[j++] + dv;
		}
		mesh.setVertices(v);
		super.render(shaders);
	}
}
