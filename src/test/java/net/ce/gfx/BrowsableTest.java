/*
 * Drives a two-button BrowsableDialog through its focus-moving and action calls, checking which
 * button holds focus and which choice callback runs. The headless backend has no GL, so a proxy
 * GL20 built here replaces it, and the other graphics tests reuse it.
 */
package net.ce.gfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Rectangle;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import org.junit.BeforeClass;
import org.junit.Test;

import net.ce.GUI;
import net.valrofen.BrowsableDialog;

/**
 * Key navigation through Browsable on a two-button dialog, under the headless backend.
 */
public class BrowsableTest {

	@BeforeClass
	public static void headless() {
		new HeadlessApplication(new ApplicationAdapter() {
		});
		Gdx.gl = Gdx.gl20 = mockGL();
	}

	/**
	 * The headless backend has no GL: this one does nothing, and reports every shader compiled
	 * and linked, without uniforms or attributes.
	 */
	public static GL20 mockGL() {
		// Shader and program creation return handle 1. Status queries write 1 into the buffer,
		// except the active uniform and attribute counts, which read 0, so compile and link checks
		// pass with nothing to bind.
		return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] { GL20.class }, (proxy, m, args) -> {
			String n = m.getName();
			if (n.equals("glCreateShader") || n.equals("glCreateProgram"))
				return 1;
			if (n.equals("glGetShaderiv") || n.equals("glGetProgramiv")) {
				int pname = (Integer) args[1];
				((IntBuffer) args[2]).put(0, pname == GL20.GL_ACTIVE_UNIFORMS || pname == GL20.GL_ACTIVE_ATTRIBUTES ? 0 : 1);
				return null;
			}
			// Strings come back empty, booleans false, ints 0, and any other call null.
			if (m.getReturnType() == String.class)
				return "";
			if (m.getReturnType() == boolean.class)
				return false;
			if (m.getReturnType() == int.class)
				return 0;
			return null;
		});
	}

	int first, second;

	@Test
	public void navigatesAndActsOnTheFocusedButton() {
		GUI gui = new GUI(480, 320, false) {
			@Override
			public void create() {
			}
		};
		BrowsableDialog dlg = new BrowsableDialog(240, 160, gui, new GLayer(), "yes", "no", "sure?") {
			@Override
			protected void do1stChoice() {
				first++;
			}

			@Override
			protected void do2ndChoice() {
				second++;
			}
		};
		dlg.show(true);
		Rectangle dim = new Rectangle();

		// With a single row, up and down keep the dialog, and focus stays on the first button.
		assertSame(dlg, dlg.goUp());
		assertSame(dlg, dlg.goDown());
		assertEquals(dlg.choice1.getX(), dlg.getBounds(dim).x, 0);

		// goLeft moves focus to choice2, and action1 then runs that button's choice, do2ndChoice.
		assertSame(dlg, dlg.goLeft());
		assertSame(dim, dlg.getBounds(dim));
		assertEquals(dlg.choice2.getX(), dim.x, 0);
		dlg.action1();
		assertEquals(1, second);

		// goRight returns focus to choice1, and action2 likewise runs the focused button's choice,
		// here do1stChoice.
		dlg.goRight();
		assertEquals(dlg.choice1.getX(), dlg.getBounds(dim).x, 0);
		dlg.action2();
		assertEquals(1, first);
		assertEquals(1, second);

		// Shown again, each button keeps a single listener, so a click runs its choice once.
		int listeners = dlg.choice1.getListeners().size;
		dlg.show(false);
		dlg.show(true);
		assertEquals(listeners, dlg.choice1.getListeners().size);
	}
}
