/*
 * Lays actors left to right along a fixed y, advancing a column cursor by each width plus the
 * spacing, and adds each to a layer. stackOnLast splits a spot with the previous actor.
 * startBorder and endBorder wrap the actors added between them in a simple frame, which goes first
 * in the layer so it draws beneath them.
 */
package net.ce.gfx;

import com.badlogic.gdx.scenes.scene2d.Actor;

import net.ce.GUI;

public class GRow {
    float x;
    float y;
    float col;
    int spacing;
    GLayer layer;
    float maxHeight;
    Actor lastactor;
    public GFrame frame;
    float startBorder;

    public GRow(float x, float y, int spacing, GLayer layer) {
        this.x = x;
        this.y = y;
        this.col = x;
        this.spacing = spacing;
        this.layer = layer;
    }

    public void add(Actor actor) {
        add(actor, 0);
    }

    public void add(Actor actor, float yOfset) {
        actor.setY(y + yOfset);
        actor.setX(col);

        // maxHeight tracks the tallest actor so far, which endBorder uses as the frame height.
        col += actor.getWidth() + spacing;
        maxHeight = Math.max(maxHeight, actor.getHeight());
        layer.addActor(actor);
        lastactor = actor;
    }

    public void stackOnLast(Actor actor) {
        stackOnLast(actor, 0);
    }

    /**
     * Raises the last actor and lowers the new one by half the new one's height, sharing one
     * column about the row line; the cursor does not advance.
     */
    public void stackOnLast(Actor actor, float yOfset) {
        actor.setY(y + yOfset + (-actor.getHeight() / 2));

        lastactor.setY(lastactor.getY() + actor.getHeight() / 2 + yOfset);
        actor.setX(lastactor.getX());
        layer.addActor(actor);
        lastactor = actor;
    }

    public void startBorder() {
        startBorder = col;
    }

    /**
     * The frame starts 5 left of the border start and is col - startBorder - 15 wide; for example
     * start 100 and cursor 300 give x 95 and width 185.
     */
    public void endBorder() {
        frame = new GFrame((int) (startBorder - 5), (int) y - GUI.fit2Density(17),
                (int) (col - startBorder - 20) + 5, (int) maxHeight, true);
        layer.addActorAtBegin(frame);
    }

    public void space() {
        col += spacing;
    }

    public void space(float l) {
        col += l;
    }

    public void add2Layer(Actor actor) {
        layer.addActor(actor);
    }

}
