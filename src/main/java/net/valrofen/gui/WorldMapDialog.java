/*
 * Shows a world map as a scene2d Actor: a GFrame border, a close button and the map texture with
 * place-name labels read from I18N asset entries. show toggles onShow and onHide, which add and
 * remove these actors on the GUI container and detach the underlayer while the map is open, or
 * attach it again once closed. The input-controller overload also switches menu mode and halts the
 * player while the map is up. Each draw pass lays out labels using the ".xy" coordinates of each
 * "game.map.N" entry, highlights the player's current map by making it blink, and tints maps with
 * an active challenge.
 */
package net.valrofen.gui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.MissingResourceException;

import net.ce.CEButton;
import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.GFrame;
import net.ce.gfx.GLayer;
import net.valrofen.CharacterHall;
import net.valrofen.Client;
import net.valrofen.GameInputController;
import net.valrofen.util.ClientPlayer;

public class WorldMapDialog extends Actor {
  protected ClickListener cl;
  public CEButton close;
  protected GUI container;
  protected GameInputController ic;
  public GFrame frame;
  public GLayer underlayer;
  public boolean stickUp = false;

  /**
   * The x and y given are shifted by the zoom offsets; the origin then serves as the anchor that
   * onShow centres the dialog on.
   */
  public WorldMapDialog(int x, int y, GUI container, GLayer underlayer, CEButton showMap) {
    if (GUI.hd)
      label.setFontScale(0.6f);
    x = (int) (x + GUI.getXZoomOffset());
    y = (int) (y + GUI.getYZoomOffset());
    this.showMap = showMap;
    this.container = container;
    this.underlayer = underlayer;
    setOriginX(x);
    setOriginY(y);
    setY(y);
    // Also sets h to 400, replacing the value from its field initializer, since the constructor
    // runs after initializers.
    setHeight(400);
    h = 400;

    frame = new GFrame();
  }

  public GlyphLayout  layout = new GlyphLayout();

  /**
   * Returning null means the map never takes touches, so clicks reach the close button and the
   * actors behind it.
   */
  @Override
  public Actor hit(float x, float y, boolean touchable) {
    return null;
  }

  public void show(boolean b) {
    if (b)
      onShow();
    else
      onHide();
  }

  /**
   * Hiding uses the controller stored when the dialog was shown, so show(false, ...) needs an
   * earlier show(true, ic).
   */
  public void show(boolean b, GameInputController ic) {
    show(b);
    if (b) {
      this.ic = ic;

      ic.menuMode(true);
      ic.game.ui.addActor(ic.focus);
      ClientPlayer cp = ((ClientPlayer) Client.instance.getPlayerInfo());
      if (cp.shop.open) {
      } else {
        cp.stopMove(cp.anim.x, cp.anim.z, cp.anim.y);
      }
      ic.clear();
    } else {
      this.ic.focus.widget = null;
      this.ic.menuMode(false);
      this.ic = null;
    }
  }

  /**
   * Frame height before offsetH is added; the constructor overrides this value.
   */
  protected int h = GUI.fit2Density(50);
  public float opacityRate = .6f;
  /**
   * Undoes onShow: removes the three actors and gives the underlayer back to the container.
   */
  protected void onHide() {

    remove();
    frame.remove();
    close.remove();
    underlayer.attach(container);
  }

  int     max             = Integer.MAX_VALUE;
  public short        offsetH         = 20;
  Label   label           = new Label("", GUI.skin);
  float   blinkTime;
  protected float getDlgWidth() {
    return 552;
  }
  CEButton showMap;

  /**
   * Builds a new close button on every show, placed at the frame's top-right corner.
   */
  protected void onShow() {
    float w = getDlgWidth();
    setX(getOriginX() - w / 2f);
    setWidth(w);
    close = new CEButton(Client.close);
    // The frame sits h / 2 + 20 below y and is h + offsetH tall, 420 with the constructor's
    // values.
    frame.init((int) (getX()), (int) (getY() - (h / 2) - 20),
        (int) (getWidth()), h + offsetH, true);
    close.setX(frame.getX() + frame.getWidth() - close.getWidth());
    close.setY(frame.getY() + frame.getHeight() - close.getHeight());
    // Closing puts the showMap button back on the container before hiding.
    close.addListener(new ClickListener() {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        container.addActor(showMap);
        show(false, ic);
      }
    });

    container.addActor(this);
    container.addActor(close);
    container.addActor(frame);
    underlayer.detach(container);
  }


  BitmapFont font;
  @Override
  public void draw(Batch batch, float parentAlpha) {
    batch.setColor(1, 1, 1, 1);
    // The texture is stretched slightly past the frame on each side.
    batch.draw(CharacterHall.worldMap, 8 + frame.getX(), 7 + frame.getY(),
        5 + frame.getWidth(), 10 + frame.getHeight());
    String curLbl = I18N.getAssetLabel("game.map."
        + (int) Client.instance.currentGame.info.i18nMap);
    String[] pos = I18N.getAssetLabel(
        "game.map." + (int) Client.instance.currentGame.info.i18nMap + ".xy").trim()
        .split(",");
    // A current map whose ".xy" starts with "@" borrows the name of the map numbered in its second
    // field.
    if ("@".equals(pos[0])) {
      curLbl = I18N.getAssetLabel("game.map." + pos[1]);
    }
    // labels are numbered from 1; the first missing one marks the end
    for (int idx = 1; idx < max; idx++) {
      try {
        setMapLabel(batch, parentAlpha, idx, curLbl);
      } catch (MissingResourceException e) {
        // Caches the first missing index, so later frames stop before it without raising the
        // exception again; if entries 1 to 12 exist, max becomes 13.
        max = idx;
        break;
      }
    }

    batch.setColor(1, 1, 1, 1);
  }

  private void setMapLabel(Batch batch, float parentAlpha, int idx,
      String curLbl) {
    String lbl = I18N.getAssetLabel("game.map." + idx);
    // A name ending in " 1" loses that suffix, so "Forest 1" becomes "Forest" and matches the
    // current label "Forest 2" through startsWith below.
    if (lbl.trim().endsWith(" 1")) {
      lbl = lbl.substring(0, lbl.length() - 2);
    }

    String[] pos = I18N.getAssetLabel("game.map." + idx + ".xy").trim()
        .split(",");
    // Entries whose x is "@" or "0" have no place on the map and are skipped.
    if ("@".equals(pos[0]) || "0".equals(pos[0]))
      return;
    // x runs from the frame's left edge and y down from its top edge.
    label.setX(frame.getX() + Integer.parseInt(pos[0]));
    label.setY(frame.getY() + frame.getHeight() - Integer.parseInt(pos[1]));
    label.setText(lbl);
    layout.setText(label.getStyle().font,label.getText());

    batch.setColor(1, 1, 1, .7f);
    if (curLbl.startsWith(lbl)) {
      // The current map's label shows for the first half second and hides until one second has
      // passed, when the timer restarts.
      blinkTime += Gdx.graphics.getDeltaTime();
      if (blinkTime < .5f) {
        batch.setColor(1, 1, 1, 1);
        drawMapLabel(batch, (short) idx);
      } else if (blinkTime > 1) {
        blinkTime = 0;
      }
    } else
      drawMapLabel(batch, (short) idx);
  }

  private void drawMapLabel(Batch batch, short mapIdx) {
    // Cyan marks maps where the character has a current challenge, white the rest.
    if (Client.instance.character.getCurrentChallenge4Game(mapIdx) != -1) {
      label.setColor(Color.CYAN);
    } else {
      label.setColor(Color.WHITE);
    }
    // A background box is drawn behind the text, sized from the measured layout width; in HD mode,
    // where the label font is scaled to 0.6, the box is half as wide and shorter.
    if (GUI.hd) {

      batch.draw(Client.bg, label.getX(), label.getY() - 7, (int) ((layout.width + 3) * .5f), 13);
    } else {

      batch.draw(Client.bg, label.getX(), label.getY()- 10,
          3   + layout.width, 18);
    }
    label.draw(batch, 1);
  }
}
