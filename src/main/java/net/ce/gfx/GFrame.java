/*
 * Draws a decorative border from corner and edge textures as a scene actor that takes no touches.
 * The textures are static: the first init loads them and all frames share them. dispose clears the
 * flag so a later init loads them again. A simple frame draws one closed border. Otherwise it
 * draws an open-bottomed outer border and a smaller closed strip below it.
 */
package net.ce.gfx;

import static net.ce.GUI.ZOOM_RATIO;
import static net.ce.GUI.fit2Density;
import static net.ce.GUI.loadTexture;
import static net.ce.GUI.zoom;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;

public class GFrame extends Actor {

    /**
     * Set once the shared textures are loaded; drawing needs some frame's init to have run first.
     */
    private static boolean init;
    private static Texture borderVR, borderVL;
    private static Texture borderH;
    private static Texture cornerTL, cornerTR, cornerBL, cornerBR;
    private boolean simple;

    public GFrame(int x, int y, int width, int height) {
        init(x, y, width, height, false);
    }

    public GFrame(int x, int y, int width, int height, boolean simple) {
        init(x, y, width, height, simple);
    }

    /**
     * Leaves position, size and textures unset until init is called, as GDialog does from onShow.
     */
    public GFrame() {
    }

    public void init(int x, int y, int width, int height, boolean simple) {
        setX(x);
        setY(y);
        setHeight(height);
        setWidth(width);

        this.simple = simple;

        if (!init) {
            cornerTL = loadTexture("cornerTL");
            cornerBL = loadTexture("cornerBL");

            cornerTR = loadTexture("cornerTR");
            cornerBR = loadTexture("cornerBR");

            borderVR = loadTexture("borderVR");
            borderVL = loadTexture("borderVL");

            borderH = loadTexture("borderH");
            init = true;
        }
    }

    /**
     * The non-simple strip is inset 20 on each side and has height fit2Density(35). It is centred
     * on the outer bottom edge, shifted a further 8 down.
     */
    public void draw(Batch graph, float parentAlpha) {
        if (simple) {
            drawFrame(graph, getX(), getY(), getWidth(), getHeight(), true);
        } else {

            drawFrame(graph, getX(), getY(), getWidth(), getHeight(), false);

            float h = fit2Density(35);

            drawFrame(graph, getX() + 20, getY() - h / 2 - 8, getWidth() - 40, h,
                    true);
        }

    }

    /**
     * bottom decides whether the lower edge is drawn. The side edges start 26 above y, and the top
     * edge starts 22 in from x.
     */
    private void drawFrame(Batch graph, float x, float y, float width,
                           float height, boolean bottom) {

        // draw corners
        graph.draw(cornerTL, x - 1, y + height + 1);
        graph.draw(cornerTR, x + width + 1, y + height + 1);

        graph.draw(cornerBL, x - 1, y - 1);
        graph.draw(cornerBR, x + width + 1, y - 1);

        graph.draw(borderH, x + 22, y + height + 21, width - 22, 6);

        graph.draw(borderVL, x, y + 26, 4, height - 26);
        graph.draw(borderVR, x + width + 19, y + 26, 4, height - 26);

        if (bottom) {
            graph.draw(borderH, x + 22, y - 1, width - 22, 6);
        }
    }

    @Override
    public Actor hit(float x, float y, boolean touchable) {
        return null;
    }

    /**
     * Under zoom the half-extent is scaled by 1 + ZOOM_RATIO; for example height 100 and ratio 0.5
     * put the centre at y + 75.
     */
    public float getCenterY() {
        return (zoom) ? getY() + getHeight() * (1 + ZOOM_RATIO) / 2 : getY()
                + getHeight() / 2;
    }

    public float getCenterX() {
        return (zoom) ? getX() + getWidth() * (1 + ZOOM_RATIO) / 2 : getX()
                + getWidth() / 2;
    }

    /**
     * Only clears the flag, so the next init reloads the textures; it does not dispose them.
     */
    public static void dispose() {
        init = false;
    }

}
