package net.ce.gfx;

import com.badlogic.gdx.math.Rectangle;

/**
 * A widget the keys or the pad can browse: each move returns the widget that takes the focus
 * next (often itself), and the two actions stand for the attack and cast keys.
 */
public interface Browsable {

	public Browsable goUp();

	public Browsable goDown();

	public Browsable goLeft();

	public Browsable goRight();

	public void action1();

	public void action2();

	public void selection();

	public void chat();

	/**
	 * Fills dim with the area the focus frame is drawn on and returns it.
	 */
	public Rectangle getBounds(Rectangle dim);
}
