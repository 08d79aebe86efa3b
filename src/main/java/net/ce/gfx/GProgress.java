/*
 * Draws a label with a horizontal progress bar and bracket glyphs beneath it; progress is the
 * filled fraction that scales the bar width. The texture and font are static. The x, y constructor
 * loads them when null, and dispose releases them. Each draw recentres the text on the origin x
 * before painting.
 */
package net.ce.gfx;

import static net.ce.GUI.fit2Density;
import static net.ce.GUI.loadTexture;
import static net.ce.GUI.skin;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

public class GProgress extends Label {
    protected static Texture progressSkin;
    public static BitmapFont font;
    GlyphLayout layout = new GlyphLayout();
    public float progress = 0;

    public GProgress(int x, int y) {
        super("", skin);

        if (progressSkin == null) {
            progressSkin = loadTexture("progress");
        }
        if (font == null) {
            font = new BitmapFont();
        }
        init(x, y);
    }

    /**
     * Loads no shared resources and sets no position, so the bar texture and font must already
     * exist before drawing.
     */
    public GProgress(Skin skin) {
        super("", skin);
    }

    protected void init(int x, int y) {
        setY(y);
        setX(x);
        setOriginX(x);
        setHeight(16);
    }

    @Override
    public void draw(Batch graph, float parentAlpha) {
        layout.setText(getStyle().font, getText());
        float len = layout.width;

        // Centres the text on the origin, nudged 5 right.
        setX(getOriginX() - (len) / 2 + 5);

        super.draw(graph, parentAlpha);
        // The bar spans 1.25 text widths on each side of centre. With text 80 wide the full span
        // is 200, and progress 0.5 fills 100 of it from the left.
        float barHalfLength = len * 1.25f;
        graph.draw(progressSkin, getOriginX() - barHalfLength, getY() - 16
                - fit2Density(8), progress * (barHalfLength * 2), getHeight());
        font.draw(graph, "[", getOriginX() - barHalfLength - 5,
                getY() - fit2Density(8));
        font.draw(graph, "]", getOriginX() + barHalfLength + 3,
                getY() - fit2Density(8));

    }

    public void draw(SpriteBatch graph) {
        super.draw(graph, 1);
    }

    /**
     * Disposes and nulls the shared resources so the next x, y construction loads them again.
     */
    public static void dispose() {
        if (progressSkin != null) {
            progressSkin.dispose();
        }
        progressSkin = null;
        if (font != null) {
            font.dispose();
        }
        font = null;
    }

}
