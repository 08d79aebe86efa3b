package net.ce.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.BufferUtils;

import java.nio.IntBuffer;

/**
 * Glow post-process: capture() sends the drawing into frameBuffer, render() blurs its bright parts
 * in two small buffers and puts the frame with the glow added on the screen. The buffers are built
 * on the first capture; where they cannot be built (no frame buffer support, a headless backend)
 * the bloom stays off and the frame is drawn straight to the screen.
 */
public class Bloom {

	/**
	 * The captured frame, screen sized, with depth.
	 */
	public FrameBuffer frameBuffer;

	private final int fboWidth, fboHeight;
	private final boolean blending;
	private FrameBuffer pass1, pass2;
	private ShaderProgram blur, combine;
	private Mesh quad;
	private boolean off, capturing;
	private final IntBuffer viewport = BufferUtils.newIntBuffer(16);

	/**
	 * @param fboWidth width of the blur buffers
	 * @param fboHeight height of the blur buffers
	 * @param blending true blends the result over what the screen holds, false replaces it
	 */
	public Bloom(int fboWidth, int fboHeight, boolean blending) {
		this.fboWidth = fboWidth;
		this.fboHeight = fboHeight;
		this.blending = blending;
	}

	public void capture() {
		if (frameBuffer == null && !off)
			build();
		if (off)
			return;
		capturing = true;
		// The frame is drawn in the same viewport as on the screen, so it maps one to one.
		Gdx.gl.glGetIntegerv(GL20.GL_VIEWPORT, viewport);
		frameBuffer.begin();
		Gdx.gl.glViewport(viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3));
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
	}

	public void render() {
		if (!capturing)
			return;
		capturing = false;
		frameBuffer.end();
		Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
		Gdx.gl.glDisable(GL20.GL_BLEND);
		// bright parts, blurred across, then blurred down
		blurPass(frameBuffer, pass1, 1f / fboWidth, 0, 0.7f);
		blurPass(pass1, pass2, 0, 1f / fboHeight, 0);
		if (blending) {
			Gdx.gl.glEnable(GL20.GL_BLEND);
			Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		}
		Gdx.gl.glViewport(0, 0, Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
		pass2.getColorBufferTexture().bind(1);
		frameBuffer.getColorBufferTexture().bind(0);
		combine.bind();
		combine.setUniformi("u_texture", 0);
		combine.setUniformi("u_glow", 1);
		quad.render(combine, GL20.GL_TRIANGLE_FAN, 0, 4);
		Gdx.gl.glDisable(GL20.GL_BLEND);
		Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
		Gdx.gl.glViewport(viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3));
	}

	private void blurPass(FrameBuffer from, FrameBuffer to, float dx, float dy, float threshold) {
		to.begin();
		from.getColorBufferTexture().bind(0);
		blur.bind();
		blur.setUniformi("u_texture", 0);
		blur.setUniformf("u_dir", dx, dy);
		blur.setUniformf("u_threshold", threshold);
		quad.render(blur, GL20.GL_TRIANGLE_FAN, 0, 4);
		to.end();
	}

	private void build() {
		try {
			frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);
			pass1 = new FrameBuffer(Pixmap.Format.RGBA8888, fboWidth, fboHeight, false);
			pass2 = new FrameBuffer(Pixmap.Format.RGBA8888, fboWidth, fboHeight, false);
		} catch (RuntimeException e) {
			Gdx.app.error("Bloom", "No frame buffers, bloom off", e);
			frameBuffer = null;
			off = true;
			return;
		}
		blur = G3DScene.ShaderCtxt.load("screen", "bloom-blur");
		combine = G3DScene.ShaderCtxt.load("screen", "bloom-combine");
		quad = new Mesh(true, 4, 0, new VertexAttribute(Usage.Position, 2, "a_position"),
				new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord0"));
		quad.setVertices(new float[] { -1, -1, 0, 0, 1, -1, 1, 0, 1, 1, 1, 1, -1, 1, 0, 1 });
	}
}
