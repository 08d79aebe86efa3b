/*
 * Shows a modal help box built from a message whose lines are separated by '#'. The constructor
 * turns each part into a Label. onShow measures those labels, centres the box on its origin and
 * puts a justified TextLine actor on the shared GUI container for each label, together with the
 * button and the frame. show(true) and show(false) route to onShow and onHide, which add and
 * remove the same actors and detach or re-attach the underlayer, so a hide belongs between two
 * shows. Subclasses supply doButton, which the button click and both choice callbacks reach.
 */
package net.valrofen.util;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.ArrayList;
import java.util.List;

import net.ce.GUI;
import net.ce.gfx.GDialog;
import net.ce.gfx.GFrame;
import net.ce.gfx.GLayer;
import net.valrofen.BrowsableDialog;

public abstract class GHelp extends BrowsableDialog {


  BitmapFont font;

  protected List<TextLine> textLines = new ArrayList<GHelp.TextLine>();
  /**
   * Shared by the constructor and draw method of every TextLine as well as the dialog; each width
   * is read straight after its own setText call, before the layout is reused.
   */
  GlyphLayout layoutLine = new GlyphLayout();
  BitmapFont helpFont = GUI.skin.getFont("default-font");
  /**
   * Minimum gap put between two words of a TextLine, before the justification surplus is added.
   */
  float minSpace = GUI.hd ? 8 : 3;

  protected GUI container;
  public GLayer underlayer;
  /**
   * These Labels are never added to the container; they only carry the text and the Y positions
   * that justify copies into the TextLine actors.
   */
  protected Label[] lines;
  public GFrame frame;

  public GHelp(int x, int y,
               GUI gui, GLayer underlayer, String title, String msg) {
    super(x, y, gui, underlayer, "");
    monoChoice = true;
    // "A#B#C" gives three parts; a message without '#' gives a single line.
    String[] msg0 = msg.split("#");
    container = gui;
    this.underlayer = underlayer;
    lines = new Label[msg0.length];
    int k = 0;
    // lines are stored bottom-up
    for (int i = lines.length - 1; i >= 0; i--) {
      // With "A#B#C", lines[2] is "A" and lines[0] is "C", so the first part of the message ends
      // up at the highest index.
      lines[i] = new Label(msg0[k], GUI.skin);
      k++;
    }
    setOriginX(x);
    setOriginY(y);
    setY(y);
    // Height grows by one 20-unit step per line; under zoom each step is scaled by 1 + ZOOM_RATIO.
    if (GUI.zoom) {
      setHeight(GUI.fit2Density(50) + GUI.fit2Density(20) * lines.length * (1 + GUI.ZOOM_RATIO));
    } else {
      setHeight(GUI.fit2Density(50) + GUI.fit2Density(20) * lines.length);
    }
    currentButton = choice1;
    frame = new GFrame();
  }

  @Override
  protected void do1stChoice() {
    doButton();
  }

  @Override
  protected void do2ndChoice() {
    doButton();
  }

  @Override
  public void show(boolean visible) {
    if (visible) {
      onShow();
    } else {
      onHide();
    }
  }

  // hide the dialog on overlay
  @Override
  protected void onHide() {
    remove();
    for (TextLine tl : textLines) {
      tl.remove();
    }
    choice1.remove();
    frame.remove();
    underlayer.attach(container);
  }

  /**
   * Builds one TextLine per label, each stretched toward maxw, and records it in textLines so
   * onHide can remove it; the hd shift of 12 is taken back in TextLine.draw.
   */
  private void justify(float maxw, float leftX) {
    if (GUI.hd) {
      leftX += 12f;
    }
    for (int i = 0; i < lines.length; i++) {
      TextLine textLine = new TextLine(lines[i].getText().toString(), maxw);
      // Text is drawn 15 above the Y that onShow gave the matching label.
      int step = 15;
      textLine.setY(lines[i].getY() + step);
      textLine.setX(leftX);
      container.addActor(textLine);
      textLines.add(textLine);
    }
  }

  // display the dialog on overlay
  @Override
  protected void onShow() {
    float maxw = 0;
    // Only the references are dropped here; the actors of the previous show must already have been
    // taken off the container by onHide.
    textLines.clear();
    GlyphLayout layout = new GlyphLayout();
    for (int i = 0; i < lines.length; i++) {
      layout.setText(helpFont, lines[i].getText());
      float w = layout.width;
      // This per-line X is temporary; the final X is set from the widest line after the loop.
      setX(getOriginX() - w / 2);
      lines[i].setX(getX() + 8);
      if (GUI.zoom) {
        if (GUI.ZOOM_RATIO < 0) {
          lines[i].setY(getY() + GUI.fit2Density(20) * i * 1.1f - GUI.fit2Density(25) * 1.1f);
        } else {
          lines[i].setY(getY() + GUI.fit2Density(20) * i * (GUI.ZOOM_RATIO + 1) - GUI.fit2Density(25) * (GUI.ZOOM_RATIO + 1));
        }
      } else {
        // Higher indexes sit higher: line i is placed i steps of fit2Density(20) above one step of
        // fit2Density(25) below the dialog Y, so lines[length-1], the first message part, is the
        // top line.
        lines[i].setY(getY() + GUI.fit2Density(20) * i - GUI.fit2Density(25));
      }
      maxw = Math.max(maxw, w);
    }
    // Example: maxw 200 and origin X 400 give width 240 and X 280, so the text starts at 280 + 20
    // + 15 = 315.
    setWidth(40 + maxw);
    setX(getOriginX() - maxw / 2 - 20);
    justify(maxw, getX() + (getWidth() - maxw) / 2 + 15);
    int h;
    if (GUI.zoom) {
      if (GUI.ZOOM_RATIO < 0) {
        h = GUI.fit2Density((int) ((lines.length * 20 + 20) * 1.1f));
      } else {
        h = (int) (GUI.fit2Density(lines.length * 20 + 20) * (GUI.ZOOM_RATIO + 1));
      }
    } else {
      h = GUI.fit2Density(lines.length * 20 + 20);
    }
    // The button is centred horizontally and placed h below the top line, 5 lower still when not
    // hd.
    choice1.setX(getX() + getWidth() / 2 - choice1.getWidth() / 2);
    if (GUI.hd) {
      choice1.setY(lines[lines.length - 1].getY() - h);
    } else {
      choice1.setY(lines[lines.length - 1].getY() - h - 5);
    }
    // The frame is centred on the dialog Y: it starts h/2 + 20 below it and is h + 30 tall.
    frame.init((int) (getX()),
        (int) (getY()) - h / 2 - 20, (int) getWidth(), h + 30, true);
    // The old listener is removed first so repeated shows leave one click listener on choice1, not
    // one per show.
    if (cl != null) {
      choice1.removeListener(cl);
    }
    cl = new ClickListener() {


      public void clicked(InputEvent event, float x, float y) {
        doButton();
      }
    };
    choice1.addListener(cl);
    container.addActor(this);
    container.addActor(choice1);
    container.addActor(frame);
    underlayer.detach(container);
  }

  @Override
  public void draw(Batch batch, float parentAlpha) {
    // Only the shared background image is painted, with blending off, stretched slightly past the
    // frame bounds; nothing is drawn when it is null.
    if (GDialog.bg != null) {
      batch.disableBlending();
      batch.draw(GDialog.bg, 8 + frame.getX(), 7 + frame.getY(), 5 + frame.getWidth(), 10 + frame.getHeight());
      batch.enableBlending();
    }
  }

  protected abstract void doButton();

  /**
   * One justified line of help text, drawn word by word with a widened gap instead of the font's
   * space.
   */
  public class TextLine extends Actor {

    String[] words;
    float spaceSize;

    public TextLine(String t, float justifiedWidth) {
      words = t.split(" ");
      layoutLine.setText(helpFont, t);
      float extra = justifiedWidth - layoutLine.width;
      // Example: 3 words, justifiedWidth 200 and a measured width of 180 give a gap of minSpace +
      // 10; with a single word the division yields a non-finite gap, but it is only added after
      // the one word is drawn.
      spaceSize = minSpace + extra / (words.length - 1);
    }


    public void draw(Batch batch, float parentAlpha) {
      // The 4 offset and the hd offset of 12 undo part of the X set in justify.
      float curX = getX() - 4;
      if (GUI.hd) {
        curX -= 12;
      }
      float maxExtent = -1;
      setZIndex(500);
      for (String word : words) {
        helpFont.draw(batch, word, curX, getY());
        layoutLine.setText(helpFont, word);
        // The next word starts after this word's measured width plus the computed gap.
        curX += layoutLine.width + spaceSize;
        maxExtent = Math.max(maxExtent, curX - getX());
      }
    }
  }
}
