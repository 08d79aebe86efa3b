package net.valrofen.gui;

import net.britenix.CallBack;
import net.ce.GUI;
import net.valrofen.Client;

/**
 * The GUI of every screen. The network thread sets a forward on it (startGame); the next render
 * takes it on the render thread: the callback runs, then the GUI leaves to the forward's screen.
 */
public abstract class ForwardGUI extends GUI {

	private volatile CallBack forward;
	private volatile Client.Spot forwardSpot;
	private boolean forwarded;

	public ForwardGUI(float width, float height, boolean stretch) {
		super(width, height, stretch);
	}

	public void setForward(CallBack cb, Client.Spot spot) {
		forwardSpot = spot;
		forward = cb;
	}

	/**
	 * True from setForward on: the screen is about to leave, or has left.
	 */
	public boolean isForwarding() {
		return forward != null;
	}

	/**
	 * Takes a pending forward, and tells whether this GUI has left its screen.
	 */
	protected boolean doForward() {
		if (forward != null && !forwarded) {
			forwarded = true;
			forward.doWhenEnded();
			leave(forwardSpot);
		}
		return forwarded;
	}

	public void leave(Client.Spot spot) {
		Client.instance.goSpot(spot);
	}

	/**
	 * A ready server forward and a pending forward are taken before drawing; once the GUI has left
	 * its screen it is not drawn.
	 */
	@Override
	public void render() {
		Client.instance.checkForward();
		if (!doForward())
			super.render();
	}
}
