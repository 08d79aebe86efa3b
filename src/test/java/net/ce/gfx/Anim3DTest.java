/*
 * Loads a bone-posed character and a frame-blended mob from asset files under the headless libGDX
 * backend, then compares their transformed mesh vertices with values computed from the loaded
 * data. Setup installs a no-op GL and mock graphics before initAnimCtx, so meshes can be built
 * without a display.
 */
package net.ce.gfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.graphics.Mesh;

import java.io.File;
import java.io.FileInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import net.ce.CE;
import net.ce.tool.FSQLoader;

/**
 * The model data of stubs/assets through the loaders, headless: a character posed by its bones,
 * a mob blended between two frames. Time stands still (MockGraphics gives a delta of 0), so the
 * point reached is set through Anim3D.delta.
 */
public class Anim3DTest {

	private static final String ASSETS = "stubs/assets/";

	@BeforeClass
	public static void headless() throws Exception {
		new HeadlessApplication(new ApplicationAdapter() {
		});
		Gdx.gl = Gdx.gl20 = BrowsableTest.mockGL();
		Gdx.graphics = new MockGraphics();
		CE.setHome(new File(ASSETS).getAbsolutePath());
		Anim3D.initAnimCtx();
	}

	private static float[] vertices(Mesh m) {
		// getVertexSize is in bytes, so dividing by 4 gives floats per vertex, times the vertex
		// count.
		float[] v = new float[m.getNumVertices() * m.getVertexSize() / 4];
		m.getVertices(v);
		return v;
	}

	@Test
	public void fsqCharacterTakesAPoseAndLeavesItOnRun() throws Exception {
		BAnim3D anim = (BAnim3D) FSQLoader.load(ASSETS + "char1.fsq");
		float[] bind = vertices(anim.getMesh());
		int stride = bind.length / anim.getMesh().getNumVertices();
		float[][] pose = BAnim3D.getPoseFromFile(new File(ASSETS + "afk_0_0.banim"));
		anim.x = 10;
		anim.setPose(pose);
		anim.animateAndTransform();
		float[] posed = vertices(anim.getMesh());
		for (int i = 0; i < posed.length; i += stride) {
			// The float at offset 8 of each vertex is taken as its bone index. That pose entry
			// acts as a row-major 3x4 matrix on the bind position, and x is also shifted by anim.x
			// = 10.
			float[] m = pose[(int) bind[i + 8]];
			assertEquals(m[0] * bind[i] + m[1] * bind[i + 1] + m[2] * bind[i + 2] + m[3] + 10, posed[i], 1e-4f);
			assertEquals(m[4] * bind[i] + m[5] * bind[i + 1] + m[6] * bind[i + 2] + m[7], posed[i + 1], 1e-4f);
		}
		assertTrue(anim.isPosed());
		assertEquals(1f, anim.shadow.scale, 0f);
		// Starting an animation with run clears the pose.
		anim.run(0, true);
		assertFalse(anim.isPosed());
	}

	@Test
	public void sanimMobBlendsBetweenTwoFrames() throws Exception {
		SAnim3D mob = (SAnim3D) SAnim3D.loader.loadAnim("mob1", null, new FileInputStream(ASSETS + "mob1.sanim"),
				new FileInputStream(ASSETS + "mob1.obj"), true, false);
		mob.y = 3;
		mob.run(1, true);
		// Half a frame's time at speed index 1 puts the mesh midway between frames 0 and 1. The
		// stored shorts are scaled by 1/1000, so y is their mean divided by 1000 plus mob.y = 3.
		mob.delta = 0.5f / mob.speeds[1];
		mob.animateAndTransform();
		float[] v = vertices(mob.getMesh());
		short[] a = mob.animSFrames[1][0], b = mob.animSFrames[1][1];
		assertEquals((a[1] + b[1]) / 2000f + 3, v[1], 1e-3f);
		assertEquals(1, mob.nextFrameIdx);
		// A full frame's time advances to frame 1, and the next index wraps back to 0.
		mob.delta = 1f / mob.speeds[1];
		mob.animateAndTransform();
		assertEquals(1, mob.frameIdx);
		assertEquals(0, mob.nextFrameIdx);
	}
}
