package net.valrofen.gui;

import net.ce.GUI;
import net.ce.gfx.G3DScene;

/**
 * A 3D screen of the client (the hall, the game) with its SGUI.
 */
public abstract class S3DScene extends G3DScene {

	/**
	 * Milliseconds since the player's last input, as of the last frame.
	 */
	public long idleTime;

	/**
	 * The player's height as of the last frame.
	 */
	public float playerHeight;

	protected abstract SGUI getUI();

	@Override
	public GUI getGUI() {
		return getUI();
	}

	/**
	 * Nothing to check by default.
	 */
	@Override
	public void checkAlive(long time) {
	}
}
