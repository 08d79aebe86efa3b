package net.valrofen.util;

import com.badlogic.gdx.InputMultiplexer;

import net.valrofen.GameInputController;

/**
 * Keeps the current screen's input controller in the input multiplexer. proc is that controller:
 * the Android launcher hands it the key events libGDX does not deliver.
 */
public class InputManager {

	public static GameInputController proc;

	public static void add(InputMultiplexer mp, GameInputController ctrl) {
		mp.addProcessor(ctrl);
		proc = ctrl;
	}

	public static void remove(InputMultiplexer mp, GameInputController ctrl) {
		mp.removeProcessor(ctrl);
		if (proc == ctrl)
			proc = null;
	}

	public static void clear(InputMultiplexer mp) {
		mp.clear();
		proc = null;
	}
}
