/*
 * Places actors one after another into a layer, starting at a fixed x and a running offset along
 * y. An optional frame can enclose the actors added between startBorder and endBorder.
 */
package net.ce.gfx;

import com.badlogic.gdx.scenes.scene2d.Actor;

import net.ce.GUI;

public class GCol {

	float startBorder;
	float col;

	public float y;

	int spacing;

	public float x;

	GLayer layer;

	GFrame frame;

	public GCol(final float x, final float y, final int spacing, final GLayer layer) {
		this.x = x;
		this.y = y;
		col = y;
		this.spacing = spacing;
		this.layer = layer;
	}

	Actor lastactor;

	float maxWidth;

	public void add(final Actor actor) {
		add(actor, 0);
	}

	public void add(final Actor actor, final float xOffset) {
		actor.setX(x + xOffset);
		actor.setY(col);
		// The running offset advances by the actor's width plus the spacing, e.g. a 40-wide actor
		// with spacing 5 moves it by 45.
		col += actor.getWidth() + spacing;
		maxWidth = Math.max(maxWidth, actor.getWidth());
		layer.addActor(actor);
		lastactor = actor;
	}

	public void stackOnLast(Actor actor) {
		stackOnLast(actor, 0);
	}

	public void stackOnLast(Actor actor, float xOffset) {
		// Puts the new actor on the same row as the last one, shifting the last one right by half
		// the new width plus xOffset.
		actor.setX(x + xOffset + -actor.getWidth() / 2);
		lastactor.setX(lastactor.getX() + actor.getWidth() / 2 + xOffset);
		actor.setY(lastactor.getY());
		layer.addActor(actor);
		lastactor = actor;
	}

	public void startBorder() {
		startBorder = col;
	}

	public void endBorder() {
		// The frame is built from the span covered since startBorder and the widest actor so far,
		// then handed to the layer with addActorAtBegin.
		frame = new GFrame((int) (startBorder - 5), (int) y - GUI.fit2Density(17),
				(int) (col - startBorder - 20) + 5, (int) maxWidth, true);
		layer.addActorAtBegin(frame);
	}

	public void space() {
		col += spacing;
	}

	public void space(float l) {
		col += l;
	}

}
