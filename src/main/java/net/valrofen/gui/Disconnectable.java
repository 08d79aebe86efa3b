package net.valrofen.gui;

/**
 * A screen told when the game server connection drops.
 */
public interface Disconnectable {

	public void disconnected();
}
