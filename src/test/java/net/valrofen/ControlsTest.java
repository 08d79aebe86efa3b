package net.valrofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import net.ce.CE;
import net.valrofen.util.Conf;
import net.valrofen.util.InputManager;

/**
 * Keys reaching the current screen's controller (its key codes read from the configuration).
 */
public class ControlsTest {

	@BeforeClass
	public static void init() throws Exception {
		new HeadlessApplication(new ApplicationAdapter() {});
		// Textures need a GL; this one answers every call with zero.
		Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] { GL20.class }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method m, Object[] args) {
				Class<?> t = m.getReturnType();
				return t == int.class ? (Object) 0 : t == boolean.class ? (Object) false : t == float.class ? (Object) 0f : null;
			}
		});
		// A fresh home has no cfg.properties, so the defaults in ui/ are read.
		CE.setHome(Files.createTempDirectory("home").toString());
		Conf.load();
	}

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
		InputManager.remove(mp, current);
		assertEquals(0, mp.size());
		assertEquals(null, InputManager.proc);
	}
}
