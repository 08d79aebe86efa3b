/*
 * A message box that keeps a fixed number of Labels as a scrolling history, with the newest
 * message at index 0, and draws only its own translucent background. The labels are not children
 * of this actor. showMax and showMin add them to the container GUI, and showNone removes them.
 * Each of these also resizes the actor to match the number of visible lines. The box hangs below
 * the top y given to the constructor.
 */
package net.ce.gfx;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import net.ce.GUI;

public class GTelex extends Actor{
	
	public static final Label.LabelStyle style = GUI.skin.get("small", Label.LabelStyle.class);
	
	BitmapFont font;
	protected float OPACITY = 0.7f;
	GUI container;
	
	/**
	 * Stored as a byte, so a minNumOfLine above 127 wraps around.
	 */
	protected byte min;
	
	protected Label[] msg;
	
	/**
	 * Top anchor from the constructor; the actor's own y is the bottom edge, which is recomputed
	 * from Y whenever the height changes.
	 */
	protected float Y;
	
	public GTelex(float x, float y, float w, int maxNumOfLine, int minNumOfLine, GUI container){
		this.container = container;
		msg = new Label[maxNumOfLine];
		min = (byte) minNumOfLine;
		
		setX(x);
		Y = y;
		setHeight(GUI.getSFSize() * maxNumOfLine);
		setWidth(w);
		// For 4 lines the height is 4 * getSFSize() and the bottom is y - 4 * getSFSize() -
		// getFLFSize().
		setY(y - getHeight() - GUI.getFLFSize());
		
		// The first label sits fit2Density(5) below the top of the box and each later label one
		// line lower, so msg[0] is the top line.
		float ly = getY() + GUI.getSFSize() * maxNumOfLine - GUI.fit2Density(5);
		for(int i = 0; i < msg.length; i++) {
			msg[i] = new Label("", style);
			msg[i].setX(getX());
			msg[i].setY(ly);
			ly -= GUI.getSFSize();
		}
	}
	
	public void add(String text, String from){
		// Copies from the end downwards, so each text is moved before it is overwritten; the
		// oldest line falls off the last slot.
		for(int i = msg.length - 1; i > 0; i--){
			msg[i].setText(msg[i - 1].getText());
		}
		msg[0].setText(from + ":" + text);
	}
	
	public void showNone(){
		// A zero height makes draw paint an empty background; calling remove on labels that have
		// no parent does nothing.
		setHeight(0);
		for(int i = 0; i < msg.length; i++) {
			msg[i].remove();
		}
	}
	
	public void showMax(){
		showNone();
		setHeight(GUI.getSFSize() * msg.length);
		setY(Y - getHeight() - GUI.getFLFSize());
		for(int i = 0; i < msg.length; i++) {
			container.addActor(msg[i]);
		}
	}
	
	public void showMin(){
		showNone();
		setHeight(GUI.getSFSize() * min);
		setY(Y - getHeight() - GUI.getFLFSize());
		// Shows only the newest min lines, so min must not exceed msg.length.
		for(int i = 0; i < min; i++) {
			container.addActor(msg[i]);
		}
	}

	/**
	 * The background comes from the shared GDialog.bg texture and is skipped while that is null.
	 * parentAlpha is ignored.
	 */
	@Override
	public void draw(Batch batch, float parentAlpha) {
		if(GDialog.bg != null) {
			batch.setColor(1, 1, 1, OPACITY);
			batch.draw(GDialog.bg, getX(), getY(), getWidth(), getHeight());
			// The batch is reset to opaque white so later draws are not tinted.
			batch.setColor(1, 1, 1, 1);
		}
	}
}
