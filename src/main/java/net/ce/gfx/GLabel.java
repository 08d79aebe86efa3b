/*
 * Label that starts empty and draws exactly as the base label; the colour passed in is not stored.
 */
package net.ce.gfx;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

public class GLabel extends Label {


    public GLabel(LabelStyle style,Color bgColor) {
        super("", style);
    }

    @Override
    public void draw(Batch graph, float parentAlpha) {
        super.draw(graph, parentAlpha);
    }
}
