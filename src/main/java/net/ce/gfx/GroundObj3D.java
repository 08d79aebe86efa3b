package net.ce.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;

/**
 * A ground map object: its depth is pushed back a little, so what lies flat on it (shadows,
 * circles, loot decals) does not flicker through it.
 */
public class GroundObj3D extends Obj3D {

	public GroundObj3D(Mesh clonedMesh, Texture texture) {
		super(clonedMesh, texture);
	}

	@Override
	public void render(G3DScene.ShaderCtxt shaders) {
		Gdx.gl.glEnable(GL20.GL_POLYGON_OFFSET_FILL);
		Gdx.gl.glPolygonOffset(1f, 1f);
		super.render(shaders);
		Gdx.gl.glDisable(GL20.GL_POLYGON_OFFSET_FILL);
	}
}
