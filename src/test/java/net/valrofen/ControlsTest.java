package net.valrofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.backends.headless.HeadlessApplication;

import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import net.ce.CE;
import net.ce.GUI;
import net.ce.gfx.Browsable;
import net.ce.gfx.BrowsableTest;
import net.valrofen.util.Conf;
import net.valrofen.util.InputManager;

/**
 * Keys reaching the current screen's controller (its key codes read from the configuration).
 */
public class ControlsTest {

	@BeforeClass
	public static void init() throws Exception {
		new HeadlessApplication(new ApplicationAdapter() {});
		Gdx.gl = Gdx.gl20 = BrowsableTest.mockGL();
		// A fresh home has no cfg.properties, so the defaults in ui/ are read.
		CE.setHome(Files.createTempDirectory("home").toString());
		Conf.load();
		// Builds the shared skin.
		new GUI(480, 320, false) {
			@Override
			public void create() {
			}
		};
	}

	/** A widget whose goUp and goDown give up and down, and whose other calls do nothing. */
	static Browsable widget(Browsable up, Browsable down) {
		return (Browsable) Proxy.newProxyInstance(Browsable.class.getClassLoader(), new Class<?>[] { Browsable.class },
				(proxy, m, args) -> m.getName().equals("goUp") ? up : m.getName().equals("goDown") ? down : null);
	}

	int acts;

	@Test
	public void keysGoToTheCurrentSpotController() {
		InputMultiplexer mp = new InputMultiplexer();
		GameInputController left = new GameInputController();
		InputManager.add(mp, left);
		// A spot change clears the input, then the new spot registers its controller.
		InputManager.clear(mp);
		GameInputController current = new GameInputController();
		InputManager.add(mp, current);
		assertSame(current, InputManager.proc);
		// In menu mode the first key only shows the focus frame.
		mp.keyDown(current.downKey);
		assertTrue(current.focusEnabled);
		assertFalse(left.focusEnabled);
		// Then the up and down keys move the focus to the widget above or below.
		Browsable above = widget(null, null), below = widget(null, null);
		current.focus.widget = widget(above, below);
		mp.keyDown(current.downKey);
		assertSame(below, current.focus.widget);
		current.focus.widget = widget(above, below);
		mp.keyDown(current.upKey);
		assertSame(above, current.focus.widget);
		// The attack key acts on the focused label of a clickable label.
		BrowsableClickableLabel clickable = new BrowsableClickableLabel("Controls", GUI.skin) {
			public Browsable goUp() { return this; }
			public Browsable goDown() { return this; }
			public Browsable goLeft() { return this; }
			public Browsable goRight() { return this; }
			public void action1() { acts++; }
			public void action2() { acts++; }
		};
		current.focus.widget = clickable.label;
		mp.keyDown(current.attack);
		assertEquals(1, acts);
		InputManager.remove(mp, current);
		assertEquals(0, mp.size());
		assertEquals(null, InputManager.proc);
	}
}
