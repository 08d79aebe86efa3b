/*
 * A label that sends pointer clicks and both Browsable actions to one abstract clicked();
 * selection and chat do nothing. getBounds measures the text itself, so the reported width ends
 * where the text ends rather than at the label's width.
 */
package net.valrofen.gui;

import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import net.ce.gfx.Browsable;

/**
 * A label that a click, and both navigation actions, send to clicked().
 */
public abstract class ClickableLabel extends Label implements Browsable {

	/**
	 * Reused by every getBounds call, so measuring allocates nothing.
	 */
	private final GlyphLayout layout = new GlyphLayout();

	public ClickableLabel(CharSequence text, Skin skin) {
		super(text, skin);
		addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				// The qualifier is needed because inside the anonymous ClickListener the name
				// clicked finds only its three-argument method, and a call with no arguments would
				// not compile.
				ClickableLabel.this.clicked();
			}
		});
	}

	protected abstract void clicked();

	@Override
	public void action1() {
		clicked();
	}

	@Override
	public void action2() {
		clicked();
	}

	@Override
	public void selection() {}

	@Override
	public void chat() {}

	@Override
	public Rectangle getBounds(Rectangle dim) {
		dim.x = getX();
		dim.y = getY();
		// Width comes from the text laid out in the style's font, while height stays the label's
		// own.
		layout.setText(getStyle().font, getText());
		dim.width = layout.width;
		dim.height = getHeight();
		// Fills and returns the caller's Rectangle, so the caller owns it and can reuse it.
		return dim;
	}
}
