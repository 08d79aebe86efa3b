package net.ce.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.MathUtils;

/**
 * A map object whose brightness pulses, once a second.
 */
public class PulsedObj3D extends Obj3D {

	private float time;

	public PulsedObj3D(Mesh clonedMesh, Texture texture) {
		super(clonedMesh, texture);
	}

	/**
	 * The scene sets brightness back after every object, so the pulse stays on this one.
	 */
	@Override
	public void render(G3DScene.ShaderCtxt shaders) {
		time += Gdx.graphics.getDeltaTime();
		shaders.current.setUniformf("brightness", 2f + 0.6f * MathUtils.sin(time * MathUtils.PI2));
		super.render(shaders);
	}
}
