package net.valrofen;

import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.GL20;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.BindException;
import java.net.InetAddress;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.GameServer;
import standin.Gateway;

/**
 * The desktop client started headless, as Desktop.main starts it, against the stand-in gateway
 * and game server on a loopback address, with a fresh home folder.
 */
class HeadlessRun {
	final HeadlessApplication app;
	final Client client;
	final String address;
	final String userHome = System.getProperty("user.home");
	final GameServer server;

	HeadlessRun() throws Exception {
		// The stand-ins take the first loopback address from 127.0.0.2 on where their ports are
		// free, and the served server list names it.
		File assets = Files.createTempDirectory("assets").toFile();
		for (File f : new File("stubs/assets").listFiles())
			Files.copy(f.toPath(), new File(assets, f.getName()).toPath());
		String address;
		server = new GameServer(assets);
		for (int i = 2;; i++) {
			address = "127.0.0." + i;
			try {
				new Gateway(assets).start(InetAddress.getByName(address), 80, 443, null, null);
				server.start(InetAddress.getByName(address), 6969);
				break;
			} catch (BindException e) {
				assertTrue(i < 250);
			}
		}
		Files.write(new File(assets, "server.dat").toPath(), ("server.default=0\nserver.social.domain.0=" + address
				+ "\nserver.social.port.0=9090\nserver.game.domain.0=" + address + "\nserver.game.port.0=6969\n").getBytes());
		// The first update asks the compiled host name.
		SPLUG.ASSET_SERV = address;
		this.address = address;
		File home = Files.createTempDirectory("user").toFile();
		System.setProperty("user.home", home.getPath());
		// Without ~/window.mode the desktop start is full screen.
		new File(home, "window.mode").createNewFile();
		Gdx.gl = Gdx.gl20 = gl();
		client = new Client(1024, 768);
		app = new HeadlessApplication(client);
	}

	/** A client of the stand-ins that another process runs at address (a second player). */
	HeadlessRun(String address) throws Exception {
		server = null;
		SPLUG.ASSET_SERV = this.address = address;
		File home = Files.createTempDirectory("user").toFile();
		System.setProperty("user.home", home.getPath());
		new File(home, "window.mode").createNewFile();
		Gdx.gl = Gdx.gl20 = gl();
		client = new Client(1024, 768);
		app = new HeadlessApplication(client);
	}

	/** A GL that does nothing: new ids are 1, status queries answer success, and there is no error. */
	static GL20 gl() {
		return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] { GL20.class }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method m, Object[] args) {
				String n = m.getName();
				if (n.equals("glGetShaderiv") || n.equals("glGetProgramiv"))
					((IntBuffer) args[2]).put(0, args[1].equals(GL20.GL_COMPILE_STATUS) || args[1].equals(GL20.GL_LINK_STATUS) ? 1 : 0);
				else if (n.equals("glGetIntegerv"))
					((IntBuffer) args[1]).put(0, 16);
				else if (n.equals("glCheckFramebufferStatus"))
					return GL20.GL_FRAMEBUFFER_COMPLETE;
				else if (n.equals("glGetError"))
					return GL20.GL_NO_ERROR;
				Class<?> t = m.getReturnType();
				return t == int.class ? (Object) 1 : t == boolean.class ? (Object) false : t == float.class ? (Object) 0f : t == String.class ? "" : null;
			}
		});
	}

	/** Ends the client, waits for its loop to stop, and gives the test JVM its home back. */
	void stop() throws Exception {
		app.exit();
		Field loop = HeadlessApplication.class.getDeclaredField("mainLoopThread");
		loop.setAccessible(true);
		((Thread) loop.get(app)).join(10000);
		System.setProperty("user.home", userHome);
	}

	/** Runs c on the render thread and returns its result. */
	<T> T onRender(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<T>(c);
		app.postRunnable(task);
		return task.get(20, TimeUnit.SECONDS);
	}

	/** Waits up to seconds for the condition, checked on the render thread. */
	void await(String what, int seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!onRender(condition)) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	/** Whether the game server has the account's player in a zone (read from its session). */
	boolean inZone(String user) throws Exception {
		Method byName = GameServer.class.getDeclaredMethod("byName", String.class);
		byName.setAccessible(true);
		Object session = byName.invoke(server, user);
		if (session == null)
			return false;
		Field zone = session.getClass().getDeclaredField("zone");
		zone.setAccessible(true);
		return zone.get(session) != null;
	}
}
