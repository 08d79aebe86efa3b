/*
 * Builds a modal message box with one or two text buttons. The constructors create the label, the
 * buttons and the frame. show(true) measures the text, centres the box on its origin, lays out the
 * buttons and wires a click listener. It then adds everything to the container and detaches the
 * underlying layer so only the dialog is shown. show(false) removes the same actors and reattaches
 * the layer, and subclasses supply each button's action through do1stChoice, do2ndChoice and
 * optionally doOthers.
 */
package net.ce.gfx;

import static net.ce.GUI.ZOOM_RATIO;
import static net.ce.GUI.fit2Density;
import static net.ce.GUI.getXZoomOffset;
import static net.ce.GUI.getYZoomOffset;
import static net.ce.GUI.hd;
import static net.ce.GUI.skin;
import static net.ce.GUI.zoom;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import net.ce.GUI;
import net.ce.I18N;

public abstract class GDialog extends Actor {

    /**
     * Background shared by every dialog and drawn behind the frame; when it is null, draw paints
     * nothing.
     */
    public static Texture bg;
    /**
     * Listener installed by the latest onShow, kept so the next onShow can detach it before
     * installing a fresh one.
     */
    protected ClickListener cl;
    BitmapFont font;
    public boolean stickUp = false;
    public GlyphLayout layout = new GlyphLayout();
    protected GUI container;
    /**
     * Vertical gap between the message and the buttons; it is also the frame height before offsetH
     * is added.
     */
    protected int h = fit2Density(50);
    public float opacityRate = 0.6f;
    public GLayer underlayer;
    /**
     * True for the one-button form; choice2 is then never created, so the show and hide steps
     * guard their uses of it with this flag.
     */
    public boolean monoChoice;
    public short offsetH = 20;
    protected Label msg;
    public TextButton choice1;
    public GFrame frame;
    public TextButton choice2;

    protected abstract void do1stChoice();

    protected abstract void do2ndChoice();

    public GDialog() {
        super();
    }

    /**
     * x and y are shifted by the zoom offsets and stored as the origin, and x becomes the
     * horizontal centre of the box because onShow derives the left edge from it. setupButtons runs
     * last because it needs both buttons built.
     */
    public GDialog(int x, int y, GUI container, GLayer underlayer, String l1, String l2, String msg) {
        x += getXZoomOffset();
        y += getYZoomOffset();

        this.container = container;
        this.underlayer = underlayer;

        this.msg = new Label(msg, skin.get(Label.LabelStyle.class));

        layout.setText(this.msg.getStyle().font, this.msg.getText());
        setOriginX(x);
        setOriginY(y);
        setY(y);
        setHeight(40);

        choice1 = new TextButton(l1, skin);
        frame = new GFrame();

        choice2 = new TextButton(l2, skin);

        setupButtons();
    }

    /**
     * One-button form: sets monoChoice and gives choice1 a localized close label, with no second
     * button.
     */
    public GDialog(int x, int y, GUI container, GLayer underlayer, String msg) {
        x += getXZoomOffset();
        y += getYZoomOffset();
        monoChoice = true;

        this.container = container;
        this.underlayer = underlayer;

        this.msg = new Label(msg, skin.get(Label.LabelStyle.class));
        setOriginX(x);
        setOriginY(y);
        setY(y);
        setHeight(40);

        choice1 = new TextButton(I18N.getGUILabel("gui.button.close"), skin);
        frame = new GFrame();
    }

    public void setMsg(String txt) {
        layout.setText(msg.getStyle().font, msg.getText());
        msg.setText(txt);
    }

    /**
     * Gives both buttons the width of the wider one so the pair matches; for example widths 80 and
     * 120 both become 120.
     */
    protected void setupButtons() {
        int maxButtonWidth = (int) Math.max(choice1.getWidth(), choice2.getWidth());

        choice1.setWidth(maxButtonWidth);
        choice2.setWidth(maxButtonWidth);
    }

    /**
     * Returning null keeps the dialog body from claiming touches, so input reaches the buttons and
     * other actors.
     */
    @Override
    public Actor hit(float x, float y, boolean touchable) {
        return null;
    }

    public void show(boolean show) {
        if (show) {
            onShow();
        } else
            onHide();
    }

    /**
     * Removes each actor onShow added (choice2 only in the two-button form), then puts the hidden
     * layer back on the container.
     */
    protected void onHide() {
        this.remove();
        msg.remove();
        choice1.remove();
        if (!monoChoice)
            choice2.remove();
        frame.remove();
        underlayer.attach(container);
    }

    /**
     * The width is the larger of the message width and the buttons' combined width plus 50 of
     * padding. The text is measured here so layout.width is current when onShow centres the
     * message. For example, text 300 wide and two 120-wide buttons give max(300, 290) = 300.
     */
    protected float getDlgWidth() {
        layout.setText(msg.getStyle().font, msg.getText());
        return Math.max(layout.width,
                choice1.getWidth() + (monoChoice ? 0 : choice2.getWidth()) + 30 + 20);
    }

    protected void onShow() {
        // The box is centred on the origin: with origin 400 and width 300 the left edge lands at
        // 250.
        float w = getDlgWidth();
        setX(getOriginX() - w / 2);

        // Centres the text inside the box, shifted 8 right to match the inset used for the buttons
        // and the background.
        msg.setX(getX() + (w - layout.width) / 2 + 8);
        msg.setY(getY() + getHeight() / 2 - 3);

        setWidth(w);

        //position buttons
        if (!monoChoice) {
            //position second choice
            choice2.setY(msg.getY() - h + fit2Density(8));
            if (hd && !zoom)
                choice2.setY(choice2.getY() + 10);

            // The two buttons sit fit2Density(50) on either side of the box centre; under zoom
            // that distance is scaled by ZOOM_RATIO + 1.
            if (!zoom)
                choice2.setX(getX() + 8 + w / 2 + fit2Density(50)
                        - choice2.getWidth() / 2);
            else
                choice2.setX(getX() + 8 + w / 2 + fit2Density(50)
                        * (ZOOM_RATIO + 1) - choice2.getWidth() / 2);
            //position first choice
            if (!zoom)
                choice1.setX(getX() + 8 + w / 2 - fit2Density(50)
                        - choice1.getWidth() / 2);
            else
                choice1.setX(getX() + 8 + w / 2 - fit2Density(50)
                        * (ZOOM_RATIO + 1) - choice1.getWidth() / 2);
        } else {
            //place button in the middle
            if (zoom)
                choice1.setX(getX() + (ZOOM_RATIO + 1) * 8 + w / 2 - choice1.getWidth() / 2);
            else
                choice1.setX(getX() + 8 + w / 2 - choice1.getWidth() / 2);
        }
        // Applies in both modes, so choice1 shares the vertical position computed for choice2.
        choice1.setY(msg.getY() - h + fit2Density(8));

        if (hd && !zoom)
            choice1.setY(choice1.getY() + 10);

        // The frame starts h / 2 + 20 below the box's y and is offsetH taller than h.
        frame.init((int) getX(), (int) (getY()) - h / 2 - 20, (int) getWidth(),
                h + offsetH, true);
        // Dropping the previous listener keeps repeated shows from stacking listeners; otherwise
        // one click would run a choice once per earlier show.
        if (cl != null) {
            choice1.removeListener(cl);
            if (!monoChoice)
                choice2.removeListener(cl);
        }
        cl = new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                // Both the button and its inner label are checked because either can be reported
                // as the click target.
                if (event.getTarget() == choice1.getLabel() || event.getTarget() == choice1)
                    do1stChoice();
                else if (event.getTarget() == choice2.getLabel() || event.getTarget() == choice2)
                    do2ndChoice();
                else doOthers(event.getTarget());
            }
        };
        choice1.addListener(cl);
        if (!monoChoice)
            choice2.addListener(cl);

        // Order of addition sets draw order: the dialog background first, then the text and
        // buttons, with the frame last on top.
        container.addActor(this);
        container.addActor(msg);
        container.addActor(choice1);
        if (!monoChoice)
            container.addActor(choice2);
        container.addActor(frame);

        // Detaching removes the layer's actors from the container, hiding the screen behind the
        // dialog.
        underlayer.detach(container);
        // With stickUp the message is raised by one text line. Under zoom the text then drops 8,
        // and when not hd the buttons also drop 9.
        if (stickUp) {
            msg.setY(getY() + getHeight() / 2 - 3 + layout.height);

            if (zoom) {
                if (!hd) {
                    choice1.setY(choice1.getY() - 9);
                    choice2.setY(choice2.getY() - 9);
                }
                msg.setY(msg.getY() - 8);
            }
        }
    }


    protected void doOthers(Actor target) {
    }

    /**
     * Draws only the background texture, sized from the frame with small fixed offsets; the frame,
     * text and buttons draw themselves as separate actors.
     */
    @Override
    public void draw(Batch batch, float parentAlpha) {
        if (bg != null) {
            batch.setColor(1, 1, 1, 1);

            batch.draw(bg, 8 + frame.getX(), 7 + frame.getY(), 5
                    + frame.getWidth(), 10 + frame.getHeight());

            batch.setColor(1, 1, 1, 1);
        }
    }
}
