package net.ce.gfx;

import java.io.IOException;

import net.ce.GUI;

/**
 * A screen of the client.
 */
public interface GScene {

	/**
	 * Polled every frame until it returns exactly 1; a lower value is the loading progress.
	 */
	public float create() throws IOException;

	public void render();

	public void dispose();

	/**
	 * The screen's GUI, or null while it has none.
	 */
	public GUI getGUI();

	/**
	 * Called from the network heartbeat with the current time in milliseconds.
	 */
	public void checkAlive(long time);
}
