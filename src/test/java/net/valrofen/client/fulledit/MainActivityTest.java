package net.valrofen.client.fulledit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.badlogic.gdx.utils.GdxNativesLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import net.ce.CE;
import net.ce.GUI;
import net.valrofen.Client;
import net.valrofen.GameInputController;
import net.valrofen.util.InputManager;

import sun.misc.Unsafe;

/**
 * Starts the Android launcher under Robolectric, on a screen big enough for the consent request to
 * run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = MainActivityTest.ShadowAndroidGraphics.class)
public class MainActivityTest {

	/**
	 * Robolectric has no EGL (the platform's EGL classes are native and load outside its sandbox),
	 * so libGDX's backend cannot ask it for OpenGL ES 2.0 before it builds its view; here the check
	 * answers yes. No surface is made, so the GL thread never starts drawing.
	 */
	@Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
	public static class ShadowAndroidGraphics {
		@Implementation
		protected boolean checkGL20() {
			return true;
		}
	}

	/** Records the keys the activity hands on. */
	public static class KeyLog extends GameInputController {
		List<Integer> down;
		List<Integer> up;

		@Override
		public boolean onKeyDown(int key) {
			down.add(key);
			return true;
		}

		@Override
		public boolean onKeyUp(int key) {
			up.add(key);
			return true;
		}
	}

	/**
	 * The controller's constructor loads a texture, which needs a GL context; no GL thread runs
	 * here, so the log is made without running a constructor.
	 */
	static KeyLog keyLog() throws Exception {
		Field f = Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		KeyLog log = (KeyLog) ((Unsafe) f.get(null)).allocateInstance(KeyLog.class);
		log.down = new ArrayList<Integer>();
		log.up = new ArrayList<Integer>();
		return log;
	}

	static MotionEvent triggers(float left, float right) {
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
		coords[0].setAxisValue(MotionEvent.AXIS_LTRIGGER, left);
		coords[0].setAxisValue(MotionEvent.AXIS_RTRIGGER, right);
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void startsThroughItsLifeCycle() throws Exception {
		// The backend loads libGDX's native library as it starts. Here that would be the desktop
		// build, which other tests in this JVM may hold already; nothing here draws, so none is loaded.
		GdxNativesLoader.disableNativesLoading = true;
		// Robolectric reads no manifest without a linked resource package, so the launcher entry
		// the restart looks up is declared here as AndroidManifest.xml declares it.
		Context context = RuntimeEnvironment.getApplication();
		ComponentName main = new ComponentName(context, MainActivity.class);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		MainActivity activity = controller.get();

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		assertEquals(metrics.widthPixels, Client.instance.width);
		assertEquals(metrics.heightPixels, Client.instance.height);
		assertTrue(GUI.android);
		assertEquals(activity.getFilesDir().getAbsolutePath(), CE.getHome());

		KeyLog log = keyLog();
		InputManager.proc = log;
		activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, null);
		activity.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, null);
		activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_L2, null);
		activity.onGenericMotionEvent(triggers(1, 0));
		activity.onGenericMotionEvent(triggers(1, 1));
		activity.onGenericMotionEvent(triggers(0, 0));
		activity.onGenericMotionEvent(triggers(1, 0));
		assertEquals(Arrays.asList(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R2,
				KeyEvent.KEYCODE_BUTTON_L2), log.down);
		assertEquals(Arrays.asList(KeyEvent.KEYCODE_BUTTON_A), log.up);
		InputManager.proc = null;

		assertTrue(Client.intentPermissionAudio.doWhenEnded());
		assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);

		Client.instance.user = "ada";
		Client.instance.pass = "secret";
		Client.adCB.doWhenEnded();
		assertTrue(Client.selfAd);
		assertEquals("ada", Client.adUSR);
		assertEquals("secret", Client.adPASS);

		Client.rewardKind = Client.GIFT_REWARD;
		activity.onRewarded(null);
		assertEquals(Client.GIFT_REWARD, Client.reward);
		assertEquals(Client.CREDIT_REWARD, Client.rewardKind);
		assertTrue(Client.resume);
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertNotNull(restart);
		assertEquals(main, restart.getComponent());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		controller.pause().stop().destroy();
		// the restart creates the activity again in the same process: the release names the edit once
		String release = Client.release;
		Robolectric.buildActivity(MainActivity.class).create().destroy();
		assertEquals(release, Client.release);
	}
}
