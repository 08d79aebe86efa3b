/*
 * Small test runner that opens a desktop window and runs a test subclass's @UnitTest methods, one
 * per rendered frame. test launches the application with a wrapper listener whose constructor
 * stores the subclass instance statically. create gathers the annotated methods by reflection, and
 * render invokes them in turn, tallying passes and errors and exiting the JVM once all have run. A
 * method returning false keeps the window showing the GUI and is invoked again next frame, so
 * visual tests stay on screen.
 */
package net.ce.tool;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.ce.GUI;
import net.ce.gfx.G3DScene;

public class CETest implements ApplicationListener {

	private static CETest instance;
	protected static GUI ui;
	private static int HEIGHT = 100, WIDTH = 200;
	private static List<Method> methods = new ArrayList<>();
	/**
	 * True while a test is being shown repeatedly, so its name is not printed every frame.
	 */
	protected static boolean inRendering = false;

	private short error, ok;
	Class[] NOPARAM = new Class[0];

	private int idx = 0;

	public CETest() {
	}

	/**
	 * The wrapper itself is the listener; the constructed test object is only kept in the static
	 * instance.
	 */
	public CETest(CETest newInstance) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		instance = newInstance;
	}

	protected void doBefore() {
	}

	public static void test(Class<? extends CETest> clazz, int w, int h) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		LwjglApplicationConfiguration cfg = new LwjglApplicationConfiguration();
		cfg.title = "Valrofen";
		System.out.println("Launching test on " + clazz.getName() + "\n");
		cfg.resizable = false;
		WIDTH = w;
		HEIGHT = h;
		cfg.width = WIDTH;
		cfg.height = HEIGHT;
		cfg.samples = 2;
		cfg.depth = 16;
		cfg.stencil = 8;
		new LwjglApplication(new CETest(clazz.newInstance()), cfg);
	}

	/**
	 * Collects all the methods annotated with @UnitTest
	 */
	@Override
	public void create() {
		ui = new GUI(WIDTH, HEIGHT, false) {
			@Override
			public void create() {
			}
		};
		// getMethods returns public methods only, inherited ones included, in no particular order.
		Method[] methods = instance.getClass().getMethods();
		for (Method m : methods) {
			if (m.getAnnotation(UnitTest.class) != null) {
				CETest.methods.add(m);
			}
		}
	}

	@Override
	public void dispose() {
	}

	@Override
	public void pause() {
	}

	@Override
	public void render() {
		if (idx == methods.size()) {
			System.out.println("\nTerminated : " + ok + " sucess(es) and " + error + " error(s)");
			System.exit(0);
		}
		boolean goNext = true;
		Method m = methods.get(idx);
		try {
			if (!inRendering) {
				System.out.print("Testing : " + m.getName());
			}
			// Each test must return a Boolean: true moves on, false keeps it displayed.
			goNext = (Boolean) m.invoke(instance, NOPARAM);
			if (goNext) {
				System.out.println(" [OK]");
				ok++;
			}
			else if (!inRendering) {
				System.out.println(" [DISPLAYED]");
			}
		}
		catch (Exception e) {
			// invoke wraps what the test throws, so the cause tells a failed assertion from other
			// errors; goNext is still true here, so the runner moves to the next test.
			if (e.getCause() instanceof AssertionError) {
				System.out.println(" [FAILED]");
			}
			else {
				System.out.println(" [ERROR]");
			}
			if (e instanceof InvocationTargetException) {
				e.getCause().printStackTrace(System.out);
			}
			else {
				e.printStackTrace(System.out);
			}
			error++;
		}
		finally {
			if (goNext) {
				inRendering = false;
				idx++;
			}
			else {
				inRendering = true;
				G3DScene.clearScreen(0, 0, 0, 1);
				ui.render();
			}
		}
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void resume() {
	}

	public void assertEquals(Object expected, Object value) {
		try {
			// Java assert only fires when the JVM runs with assertions enabled; without them
			// neither helper ever fails. A null expected throws NullPointerException instead.
			assert (expected.equals(value));
		}
		catch (AssertionError e) {
			throw new AssertionError("Assertion failed : expected=" + expected + " value=" + value);
		}
	}

	public void assertTrue(boolean condition) {
		assert condition;
	}
}
