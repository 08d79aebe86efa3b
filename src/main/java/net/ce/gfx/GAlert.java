/*
 * Shows a one-button message box on a GUI container: show(true) sizes the box to the message text
 * centred on the origin x, places label, button and frame, adds them to the container and detaches
 * the layer beneath; show(false) removes them and reattaches that layer. Subclasses define the
 * button's action through doButton.
 */
package net.ce.gfx;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import net.ce.GUI;

public abstract class GAlert extends Actor{
	BitmapFont font;
	protected Label msg;
	public GFrame frame;
	private ClickListener cl;
	protected void onHide () {
		remove();
		msg.remove();
		button.remove();
		frame.remove();
		underlayer.attach(container);
	}
	protected void onShow () {
		// Width follows the rendered text: with origin x 200 and text width 100, the alert starts
		// at x 150, the label at 158, and the button is centred under the text.
		GlyphLayout layout = new GlyphLayout();
		layout.setText(msg.getStyle().font, msg.getText());
		float w = layout.width;
		setX (getOriginX ( ) - w / 2);
		msg.setX(getX()  + 8);
		msg.setY(getY() + getHeight() / 2 - 3);
		setWidth(w);
		int h = GUI.fit2Density(50);
		int bOffset = GUI.fit2Density(10);
		button.setX(msg.getX()  + w / 2 - button.getWidth() / 2);
		button.setY(msg.getY() - h + bOffset);
		frame.init((int) getX(), (int) getY() - h / 2 - 20, (int) getWidth(), h + 20, true);
		// The previous listener is removed first, so showing the alert again does not make one
		// click run doButton twice.
		if (cl != null) button.removeListener(cl);
		cl = new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				doButton();
			}
		};
		button.addListener(cl);
		container.addActor(this);
		container.addActor(msg);
		container.addActor (button);
		container.addActor(frame);
		underlayer.detach(container);
	};
	public void show(boolean show){
		if (show) onShow();
		else onHide();
	}
	protected GUI container;
	public TextButton button;
	public GLayer underlayer;
	/**
	 * textCenter becomes the origin x that onShow centres the text on; textTop sets both origin y
	 * and y.
	 */
	public GAlert(int textCenter, int textTop, GUI superContainer, GLayer under, String buttonString, String message){
		container = superContainer;
		underlayer = under;
		msg = new Label(message, GUI.skin.get(Label.LabelStyle.class));
		setOriginX(textCenter);
		setOriginY(textTop);
		setY(textTop);
		setHeight(40);
		button = new TextButton(buttonString, GUI.skin);
		frame = new GFrame();
	}
	public GAlert(){}
	@Override
	public Actor hit (float x, float y, boolean touchable) { return this; }
	@Override 
	public void draw (Batch batch, float parentAlpha) {
		// Draws only the shared dialog background, stretched slightly past the frame; without it
		// nothing is drawn.
		if (GDialog.bg != null)
		    batch.draw(GDialog.bg, frame.getX() + 8, frame.getY()+7, frame.getWidth()+5, frame.getHeight()+10);
	}
	abstract protected void doButton();
}
