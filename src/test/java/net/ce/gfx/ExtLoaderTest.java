/*
 * Writes small .ext texts to temporary files, loads them with ExtLoader and uses a recording
 * ExtRegister to check which callbacks registerIfNeeded fires for a mesh id, and in what order.
 * Each callback appends a line to calls. The emitter callbacks also check the class of the
 * effect's animation template, and registerSound checks that the source is the mesh. A later load
 * replaces what an earlier one read.
 */
package net.ce.gfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.files.FileHandle;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import net.ce.CE;

/**
 * A small .ext part read through ExtLoader into a register that records its calls; the assets
 * it names come from stubs/assets as the home.
 */
public class ExtLoaderTest {

	@BeforeClass
	public static void headless() throws Exception {
		new HeadlessApplication(new ApplicationAdapter() {
		});
		Gdx.gl = Gdx.gl20 = BrowsableTest.mockGL();
		Gdx.graphics = new MockGraphics();
		CE.setHome(new File("stubs/assets").getAbsolutePath());
		Anim3D.initAnimCtx();
	}

	final List<String> calls = new ArrayList<>();
	final Obj3D mesh = new Obj3D();

	final ExtLoader.ExtRegister recorder = new ExtLoader.ExtRegister() {
		Obj3D obj;

		// Shared by the three emitter callbacks; anim is the class the effect's template must be
		// an instance of.
		void emitter(String kind, Fx3D fx, byte n, float delay, float antropy, Class<?> anim) {
			assertTrue(anim.isInstance(fx.animTemplate));
			calls.add(kind + " " + n + " " + delay + " " + antropy);
		}

		public void registerEmitter(Fx3D fx, byte n, float delay, float antropy) {
			emitter("emitter", fx, n, delay, antropy, Anim3D.class);
		}

		public void registerFireEmitter(Fx3D fx, byte n, float delay, float antropy) {
			emitter("fire", fx, n, delay, antropy, Anim3D.class);
		}

		public void registerBoneEmitter(Fx3D fx, byte n, float delay, float antropy) {
			emitter("bone", fx, n, delay, antropy, BAnim3D.class);
		}

		public void registerAnim(Anim3D anim, boolean useBone) {
			assertEquals(useBone, anim instanceof BAnim3D);
			calls.add("anim " + useBone);
		}

		public Obj3D getObj() {
			return obj;
		}

		public void setObj(Obj3D obj) {
			this.obj = obj;
		}

		public void registerAmbiance(byte type, float x, float y, float z) {
			calls.add("light " + type + " " + x + " " + y + " " + z);
		}

		public void registerSound(Obj3D src, String name, float r) {
			assertSame(mesh, src);
			calls.add("sound " + name + " " + r);
		}

		public void setYoffset(float y) {
			calls.add("yoffset " + y);
		}

		public void registerDynaSound(String name, byte id) {
			calls.add("dyna " + name + " " + id);
		}
	};

	/**
	 * The file is deleted when the JVM exits, and writeString with false overwrites rather than
	 * appends.
	 */
	private static FileHandle ext(String text) throws Exception {
		File f = File.createTempFile("map", ".ext");
		f.deleteOnExit();
		FileHandle fh = new FileHandle(f);
		fh.writeString(text, false);
		return fh;
	}

	@Test
	public void eachLineReachesItsCallbackInFileOrder() throws Exception {
		// load returns the number on the first line, 3 here. The comment and blank lines add no
		// call, and each other line begins with the mesh id it belongs to.
		assertEquals(3, ExtLoader.load(ext("3\n# a comment\n\n"
				+ "2 yoffset 1.5\n2 emitter rain 4 0.5 2\n2 fire wave 1 0 0\n2 bone comet 2 1 0\n"
				+ "2 anim comet\n2 sanim mob1\n2 light 4 1 2 3\n2 sound river 40\n2 dyna 7 bell\n"
				+ "5 light 1 0 0 0\n")));
		mesh.x = 10;
		mesh.y = 20;
		mesh.z = 30;
		recorder.setObj(mesh);
		// Only the lines for id 2 fire; the light for id 5 does not.
		ExtLoader.registerIfNeeded(mesh, recorder, 2);
		// Light coordinates are offset by the mesh position, so 1, 2, 3 plus 10, 20, 30 gives 11,
		// 22, 33. The dyna line's id and name come back as name then id, and the sanim line
		// registers an anim without bones.
		assertEquals(Arrays.asList("yoffset 1.5", "emitter 4 0.5 2.0", "fire 1 0.0 0.0", "bone 2 1.0 0.0", "anim true",
				"anim false", "light 4 11.0 22.0 33.0", "sound river 40.0", "dyna bell 7"), calls);

		// id 0 is no extension, an id without lines none either
		calls.clear();
		ExtLoader.registerIfNeeded(mesh, recorder, 0);
		ExtLoader.registerIfNeeded(mesh, recorder, 9);
		assertEquals(0, calls.size());
	}

	@Test
	public void aMissingAssetThrowsAndANewMapReplacesTheOld() throws Exception {
		// An emitter naming a missing effect loads without error and throws FileNotFoundException
		// only when registered.
		ExtLoader.load(ext("0\n1 emitter nosuchfx 1 0 0\n"));
		try {
			ExtLoader.registerIfNeeded(mesh, recorder, 1);
			fail();
		} catch (FileNotFoundException e) {
		}
		// The new map has no line for id 1, so nothing from the failed map is registered.
		ExtLoader.load(ext("0\n2 light 0 0 0 0\n"));
		ExtLoader.registerIfNeeded(mesh, recorder, 1);
		assertEquals(0, calls.size());
	}
}
