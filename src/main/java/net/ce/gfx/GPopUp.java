/*
 * Shows a one-line notice with a close button and an optional image over a GUI, hiding an
 * underlying layer while open. The close and link textures are loaded once and shared, and dispose
 * releases them. show(true) copies txt into the label, sizes the box around it and adds the
 * actors. Pressing close calls show(false), which removes them and reattaches the layer. When
 * quitOnClose is set, the app exit is requested first.
 */
package net.ce.gfx;

import static net.ce.GUI.fit2Density;
import static net.ce.GUI.loadTexture;
import static net.ce.GUI.skin;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import net.ce.CEButton;
import net.ce.GUI;

public class GPopUp extends Actor {

    private static Texture closeSkin;
    private static Texture linkSkin;
    private static Texture closedSkin;
    BitmapFont font;
    /**
     * Guards the one-time texture load; dispose resets it.
     */
    private static boolean init;
    public Button  close;
    GlyphLayout layout = new GlyphLayout();
    public boolean show;
    public String txt;
    protected GUI container;
    public GLayer underlayer;
    protected Label msg;
    protected Texture img;
    private boolean quitOnClose;

    public GPopUp(int x, int y, GUI container, GLayer underlayer) {
        init(x, y, container, underlayer, null);
    }

    public GPopUp(int x, int y, GUI container, GLayer underlayer,Texture img) {
        init(x, y, container, underlayer,img);
    }

    /**
     * The origin keeps x and y, and the close button is placed above it by a density-scaled height
     * of 40.
     */
    private void init(int x, int y, GUI container, GLayer underlayer,Texture img) {
        this.img=img;
        this.container = container;
        this.underlayer = underlayer;
        if (!init) {
            closeSkin = loadTexture("close");
            closedSkin = loadTexture("closeBD");
            linkSkin = loadTexture("closeLink");
            font = new BitmapFont();

            init = true;
        }
        close = new CEButton(closeSkin, closedSkin);
        msg = new Label("", skin.get(Label.LabelStyle.class));

        setOrigin(x, y);
        setY(y);
        setHeight(40);

        close.setY(getOriginY() + fit2Density((int) getHeight()));

        // One listener serves the popup for its whole life, unlike GDialog, which rebuilds its
        // listener on each show.
        ClickListener cl = new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {

                // The exit is only requested here, so the hide below still runs during this click.
                if(quitOnClose)
                    Gdx.app.exit();

                show(false);

            }
        };
        close.addListener(cl);
    }



    /**
     * The image is drawn left of and below the message, offset by a third of its width and a
     * quarter of its height.
     */
    @Override
    public void draw(Batch graph, float parentAlpha) {
        if(img != null)
        graph.draw(img, msg.getX()-img.getWidth()/3, msg.getY()-img.getHeight()/4  );

        graph.draw(linkSkin, close.getX() - fit2Density(10),  getY() + 14 );

    }

    /**
     * Claims every touch test that reaches it, whatever the coordinates. Actors added to the
     * container before the popup are therefore not hit, while the label and close button, added
     * after it, still are.
     */
    @Override
    public Actor hit(float x, float y, boolean touchable) {
        return this;
    }

    public void show(boolean show) {
        this.show = show;
        if (show) {
            onShow();
        } else {
            onHide();
        }
    }

    protected void onHide() {
        this.remove();
        msg.remove();
        close.remove();
        underlayer.attach(container);
    }

    /**
     * The width is the text width plus 32, centred on the origin, and close sits at the right end.
     * For example, text 200 wide at origin 400 gives width 232 and left edge 284.
     */
    protected void onShow() {
        msg.setText(txt);
        layout.setText(msg.getStyle().font, msg.getText());

        float w = layout.width + 32;
        setX(getOriginX() - w / 2);
        close.setX(getOriginX() + w / 2 - 20 + fit2Density(10));

        msg.setX(getX() + 8);

        msg.setY(getY() + getHeight() / 2 - 3);

        setWidth(w);

        container.addActor(this);
        container.addActor(msg);
        container.addActor(close);

        underlayer.detach(container);

    }

    /**
     * Also stores txt, because onShow resets the label from txt and would otherwise drop this
     * text.
     */
    public void setMsg(String txt2) {
        txt = txt2;
        msg.setText(txt2);
    }

    /**
     * Releases the close textures and clears the flag, forcing a reload on the next construction.
     */
    public static void dispose() {
        if (init) {
            closeSkin.dispose();
            closedSkin.dispose();
            linkSkin.dispose();
        }
        init = false;
    }

    public void quitOnClose(boolean quit){
        quitOnClose=quit;
    }

}
