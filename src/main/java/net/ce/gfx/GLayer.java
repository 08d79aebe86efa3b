/*
 * Groups actors so they can be shown or hidden together on a GUI. attach adds them all and
 * remembers the GUI, and detach removes them all and forgets it. Actors added while the layer is
 * attached also go onto the GUI at once.
 */
package net.ce.gfx;

import com.badlogic.gdx.scenes.scene2d.Actor;

import net.ce.GUI;

public class GLayer {
    private GUI attachPoint;
    private Actor[] content;

    public GLayer(Actor... actors) {
        content = actors;
    }

    /**
     * Copies into an array one longer on each call, keeping insertion order.
     */
    public void addActor(Actor actor) {
        Actor[] na = new Actor[content.length + 1];
        System.arraycopy(content, 0, na, 0, content.length);
        na[content.length] = actor;
        content = na;
        if (attachPoint != null)
            attachPoint.addActor(actor);
    }

    public void replaceLast(Actor actor) {
        content[content.length - 1].remove();
        content[content.length - 1] = actor;
        attachPoint.addActor(actor);
    }

    /**
     * Puts the actor first, so a later attach adds it before the others and it draws beneath them.
     */
    public void addActorAtBegin(Actor actor) {
        Actor[] na = new Actor[content.length + 1];
        System.arraycopy(content, 0, na, 1, content.length);
        na[0] = actor;
        content = na;

        if (attachPoint != null)
            attachPoint.addActor(actor);
    }

    /**
     * Detaching from any previous GUI first stops the actors from belonging to two GUIs.
     */
    public void attach(GUI g) {
        if (attachPoint != null)
            detach(attachPoint);

        for (Actor actor : content)
            g.addActor(actor);
        attachPoint = g;
    }

    public void detach(GUI gui) {
        attachPoint = null;
        for (Actor actor : content)
            actor.remove();
    }

    public boolean isAttached() {
        return attachPoint != null;
    }

    public Actor getActor(int i) {
        return content[i];
    }
}
