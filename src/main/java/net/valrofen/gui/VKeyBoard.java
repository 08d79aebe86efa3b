/*
 * Shows an on-screen keyboard of VKey buttons for a TextField, browsed with a GameInputController
 * focus instead of touch. A show call builds a key matrix, either a numeric pad or a letter layout
 * chosen by the I18N zone, and doShow lays it out on the Stage and moves focus to the top-left
 * key. Each key edits the held field directly, and "done" calls done(), which takes the keys off
 * the stage and gives focus back to the widget passed as backto. Static members keep a map from
 * text fields to setup callbacks and a shown flag, so a context's setup runs only while the
 * keyboard is not already up.
 */
package net.valrofen.gui;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

import java.util.HashMap;
import java.util.Iterator;

import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.Browsable;
import net.valrofen.BrowsableButton;
import net.valrofen.Client;
import net.valrofen.GameInputController;

public class VKeyBoard {
  /**
   * Width of one key. Each init call sets it to the zoomed screen width divided by the column
   * count, so a full layout fills the screen. initNum leaves it unchanged, so the numeric pad
   * takes the last value set (or this density-fitted start value).
   */
  private static float WIDTH = GUI.fit2Density(100);
  /**
   * Set by setup(), cleared by done() and reset(); while true, setup() ignores further requests.
   */
  private static boolean shown;
  /**
   * Links each text field to the callback that opens a keyboard for it; filled by setContext, read
   * by setup and contexts, emptied by reset.
   */
  private static HashMap<BasicTextField, VKContext> ctxtMap = new HashMap<BasicTextField, VKContext>();
  /**
   * Only read and cleared by forceHide here.
   */
  public static VKeyBoard instance;
  /**
   * Builds the key matrix for the given zone; the extended layout adds a row
   * of symbols on top.
   */
  private VKey[][] init(I18N.Zone zone, boolean extended) {
    VKey[][] keyMatrix;
    switch (zone) {
    case EU_LATIN:
      if (extended)
        keyMatrix = new VKey[][] {
            { new VKey(":)"), new VKey("><"), new VKey(";-"), new VKey("^^"),
                new VKey("-_-"), new VKey(":/"), new VKey("?"), new VKey("!"),
                new VKey("."), new VKey(",") },
            { new VKey("0"), new VKey("1"), new VKey("2"), new VKey("3"),
                new VKey("4"), new VKey("5"), new VKey("6"), new VKey("7"),
                new VKey("8"), new VKey("9") },
            { new VKey("a"), new VKey("z"), new VKey("e"), new VKey("r"),
                new VKey("t"), new VKey("y"), new VKey("u"), new VKey("i"),
                new VKey("o"), new VKey("p") },
            { new VKey("q"), new VKey("s"), new VKey("d"), new VKey("f"),
                new VKey("g"), new VKey("h"), new VKey("j"), new VKey("k"),
                new VKey("l"), new VKey("m") },
            { new VKey("w"), new VKey("x"), new VKey("c"), new VKey("v"),
                new VKey("b"), new VKey("n"), new VKey("del", Client.del),
                new VKey("case", Client.upcase),
                new VKey("space", Client.space),
                new VKey("done", Client.enter) } };
      else
        keyMatrix = new VKey[][] {
            { new VKey("0"), new VKey("1"), new VKey("2"), new VKey("3"),
                new VKey("4"), new VKey("5"), new VKey("6"), new VKey("7"),
                new VKey("8"), new VKey("9") },
            { new VKey("a"), new VKey("z"), new VKey("e"), new VKey("r"),
                new VKey("t"), new VKey("y"), new VKey("u"), new VKey("i"),
                new VKey("o"), new VKey("p") },
            { new VKey("q"), new VKey("s"), new VKey("d"), new VKey("f"),
                new VKey("g"), new VKey("h"), new VKey("j"), new VKey("k"),
                new VKey("l"), new VKey("m") },
            { new VKey("w"), new VKey("x"), new VKey("c"), new VKey("v"),
                new VKey("b"), new VKey("n"), new VKey("del", Client.del),
                new VKey("case", Client.upcase),
                new VKey("space", Client.space),
                new VKey("done", Client.enter) } };
      break;
    case LATIN:
      if (extended)
        keyMatrix = new VKey[][] {
            { new VKey(":)"), new VKey("><"), new VKey(";-"), new VKey("^^"),
                new VKey("-_-"), new VKey(":/"), new VKey("?"), new VKey("!"),
                new VKey("."), new VKey(",") },
            { new VKey("0"), new VKey("1"), new VKey("2"), new VKey("3"),
                new VKey("4"), new VKey("5"), new VKey("6"), new VKey("7"),
                new VKey("8"), new VKey("9") },
            { new VKey("q"), new VKey("w"), new VKey("e"), new VKey("r"),
                new VKey("t"), new VKey("y"), new VKey("u"), new VKey("i"),
                new VKey("o"), new VKey("p") },
            { new VKey("a"), new VKey("s"), new VKey("d"), new VKey("f"),
                new VKey("g"), new VKey("h"), new VKey("j"), new VKey("k"),
                new VKey("l"), new VKey("case", Client.upcase) },
            { new VKey("z"), new VKey("x"), new VKey("c"), new VKey("v"),
                new VKey("b"), new VKey("n"), new VKey("m"),
                new VKey("del", Client.del), new VKey("space", Client.space),
                new VKey("done", Client.enter) },
            { new VKey("é"), new VKey("à"), new VKey("è"), new VKey("ó"),
                new VKey("ñ"), new VKey("í"), new VKey("?"), new VKey("!"),
                new VKey("."), new VKey(",") } };
      else
        keyMatrix = new VKey[][] {
            { new VKey("0"), new VKey("1"), new VKey("2"), new VKey("3"),
                new VKey("4"), new VKey("5"), new VKey("6"), new VKey("7"),
                new VKey("8"), new VKey("9") },
            { new VKey("q"), new VKey("w"), new VKey("e"), new VKey("r"),
                new VKey("t"), new VKey("y"), new VKey("u"), new VKey("i"),
                new VKey("o"), new VKey("p") },
            { new VKey("a"), new VKey("s"), new VKey("d"), new VKey("f"),
                new VKey("g"), new VKey("h"), new VKey("j"), new VKey("k"),
                new VKey("l"), new VKey("case", Client.upcase) },
            { new VKey("z"), new VKey("x"), new VKey("c"), new VKey("v"),
                new VKey("b"), new VKey("n"), new VKey("m"),
                new VKey("del", Client.del), new VKey("space", Client.space),
                new VKey("done", Client.enter) } };

      break;
    default:
      if (extended)
        keyMatrix = new VKey[][] {
            { new VKey(":)"), new VKey("><"), new VKey(";-"), new VKey("^^"),
                new VKey("-_-"), new VKey(":/"), new VKey("?"), new VKey("!"),
                new VKey("."), new VKey(",") },
            { new VKey("0"), new VKey("1"), new VKey("2"), new VKey("3"),
                new VKey("4"), new VKey("5"), new VKey("6"), new VKey("7"),
                new VKey("8"), new VKey("9") },
            { new VKey("q"), new VKey("w"), new VKey("e"), new VKey("r"),
                new VKey("t"), new VKey("y"), new VKey("u"), new VKey("i"),
                new VKey("o"), new VKey("p") },
            { new VKey("a"), new VKey("s"), new VKey("d"), new VKey("f"),
                new VKey("g"), new VKey("h"), new VKey("j"), new VKey("k"),
                new VKey("l"), new VKey("case", Client.upcase) },
            { new VKey("z"), new VKey("x"), new VKey("c"), new VKey("v"),
                new VKey("b"), new VKey("n"), new VKey("m"),
                new VKey("del", Client.del), new VKey("space", Client.space),
                new VKey("done", Client.enter) } };
      else
        keyMatrix = new VKey[][] {
            { new VKey("0"), new VKey("1"), new VKey("2"), new VKey("3"),
                new VKey("4"), new VKey("5"), new VKey("6"), new VKey("7"),
                new VKey("8"), new VKey("9") },
            { new VKey("q"), new VKey("w"), new VKey("e"), new VKey("r"),
                new VKey("t"), new VKey("y"), new VKey("u"), new VKey("i"),
                new VKey("o"), new VKey("p") },
            { new VKey("a"), new VKey("s"), new VKey("d"), new VKey("f"),
                new VKey("g"), new VKey("h"), new VKey("j"), new VKey("k"),
                new VKey("l"), new VKey("case", Client.upcase) },
            { new VKey("z"), new VKey("x"), new VKey("c"), new VKey("v"),
                new VKey("b"), new VKey("n"), new VKey("m"),
                new VKey("del", Client.del), new VKey("space", Client.space),
                new VKey("done", Client.enter) } };
    }
    // Example: a zoomed width of 1280 and 10 columns give keys 128 wide.
    WIDTH = Client.instance.getZoomWidth() / keyMatrix[0].length;
    return keyMatrix;
  }

  /**
   * A 4x3 phone-style pad whose bottom row holds del, 0 and done; key width comes from WIDTH as it
   * stands.
   */
  private VKey[][] initNum() {
    VKey[][] kb = new VKey[][] {
        { new VKey("7"), new VKey("8"), new VKey("9") },
        { new VKey("4"), new VKey("5"), new VKey("6") },
        { new VKey("1"), new VKey("2"), new VKey("3") },
        { new VKey("del", Client.del), new VKey("0"),
            new VKey("done", Client.enter) } };
    return kb;
  }

  /**
   * Numeric variant; the extended overload below builds a letter layout for the current zone.
   */
  public Browsable show(Stage s, TextField holder, GameInputController uikc,
      Browsable backto) {
    this.matrix = initNum();
    return doShow(s, holder, uikc, backto);
  }

  /**
   * Loops every row over matrix[0].length, so it relies on all rows having the same length, which
   * every layout built here has.
   */
  public void done() {
    for (int i = 0; i < matrix.length; i++)
      for (int j = 0; j < matrix[0].length; j++)
        matrix[i][j].remove();
    uikc.focus.widget = backto;
    shown = false;
  }

  public Browsable show(Stage s, TextField holder, GameInputController uikc,
      boolean extended, Browsable backto) {
    this.matrix = init(I18N.getZone(), extended);
    return doShow(s, holder, uikc, backto);
  }

  /**
   * Expects matrix to be set just before and to have at least two rows and two columns, because
   * key [1][1] gives the reference height.
   */
  private Browsable doShow(Stage s, TextField holder, GameInputController uikc,
      Browsable backto) {
    this.holder = holder;
    this.uikc = uikc;
    this.backto = backto;
    // Equals (rows - 1) * key height, so row 0 sits highest and the last row rests at y = 0; with
    // 4 rows of height 60, rows land at 180, 120, 60 and 0.
    float oy = matrix.length * matrix[1][1].getHeight()
        - matrix[1][1].getHeight();
    // Centres the block horizontally; a full layout gives 0, while the 3-column pad with 128-wide
    // keys on a 1280 screen starts at 640 - 192 = 448.
    float ox = Client.instance.getZoomWidth() / 2.f - (matrix[0].length * WIDTH)
        / 2.f;
    for (int i = 0; i < matrix.length; i++)
      for (int j = 0; j < matrix[0].length; j++) {
        s.addActor(matrix[i][j]);
        float o = 0;
        // Icon keys are built without a height, so they take the height of a plain key.
        if (matrix[i][j].icon != null) {
          matrix[i][j].setHeight(matrix[1][1].getHeight());
        }
        matrix[i][j].setX(j * WIDTH + ox + o);
        matrix[i][j].setY(oy - i * matrix[i][j].getHeight());
        matrix[i][j].setWidth(WIDTH);
      }
    // The focus actor is removed and added again after the keys so that it is drawn above them.
    uikc.focus.remove();
    uikc.focus.widget = matrix[0][0];
    uikc.menuMode(true);
    s.addActor(uikc.focus);
    return matrix[0][0];
  }

  private VKey[][] matrix;
  /**
   * Row (X) and column (Y) of the focused key, shared by every key, so any key's move methods step
   * from the same position.
   */
  private int X, Y;
  private TextField holder;
  /**
   * Length limit that space and character keys respect when appending; the limit is tested before
   * the append.
   */
  public byte maxLength = Byte.MAX_VALUE;
  private Browsable backto;
  private GameInputController uikc;

  /**
   * A keyboard button whose label text decides what pressing it does, and which navigates the
   * outer matrix with wrap-around.
   */
  private class VKey extends BrowsableButton {
    Texture icon;

    @Override
    public void draw(Batch batch, float parentAlpha) {
      if (icon == null) {
        super.draw(batch, parentAlpha);
      } else {
        // Icon keys draw their texture over the full key bounds, nudged 3 pixels right on denser
        // screens and slightly down, instead of the skin's text button.
        float off = 0;
        if (!GUI.isLowDensity()) {
          off = 3;
        }
        batch.draw(icon, getX() + off, getY() - GUI.fit2Density(2), getWidth(),
            getHeight());
      }
    }

    public VKey(String l) {
      super(l, GUI.skin);
      // One twelfth of the zoomed screen height; at 720 a key is 60 high.
      setHeight(Client.instance.getZoomHeight() / 3f / 4f);
    }

    public VKey(String l, Texture icon) {
      super(l, GUI.skin);
      this.icon = icon;
    }

    /**
     * The four move methods change the shared index by one and wrap at the edge; moving up from
     * row 0 of a 4-row pad lands on row 3.
     */
    @Override
    public Browsable goUp() {
      X--;
      if (X == -1)
        X = matrix.length - 1;
      return matrix[X][Y];
    }

    @Override
    public Browsable goDown() {
      X++;
      if (X == matrix.length)
        X = 0;
      return matrix[X][Y];
    }

    @Override
    public Browsable goLeft() {
      Y--;
      if (Y == -1)
        Y = matrix[0].length - 1;
      return matrix[X][Y];
    }

    @Override
    public Browsable goRight() {
      Y++;
      if (Y == matrix[0].length)
        Y = 0;
      return matrix[X][Y];
    }

    /**
     * Appends a space without checking maxLength.
     */
    @Override
    public void chat() {
      holder.setText(holder.getText() + " ");
    }

    /**
     * Deletes the last character, or does nothing on an empty field.
     */
    @Override
    public void selection() {
      if (holder.getText().length() > 0)
        holder.setText(holder.getText().substring(0,
            holder.getText().length() - 1));
    }

    @Override
    public void action1() {
      action();
    }

    @Override
    public void action2() {
      VKeyBoard.this.done();
    }

    /**
     * Dispatches on the current label text. Pressing "case" upper-cases every key's label, so it
     * turns into "CASE" while del, space and done become "DEL", "SPACE" and "DONE"; pressing
     * "CASE" lowers them all again. That is why those three checks ignore case, while the two case
     * checks compare exactly. Any other key appends its label, as typed in its current case, while
     * the field is shorter than maxLength.
     */
    @Override
    public void action() {
      CharSequence t = getText();
      if (t.toString().equalsIgnoreCase("SPACE")
          && holder.getText().length() < maxLength)
        holder.setText(holder.getText() + " ");
      else if (t.toString().equals("CASE")) {
        for (int i = 0; i < matrix.length; i++)
          for (int j = 0; j < matrix[0].length; j++)
            matrix[i][j].setText(matrix[i][j].getText().toString()
                .toLowerCase());
      } else if (t.toString().equals("case")) {
        for (int i = 0; i < matrix.length; i++)
          for (int j = 0; j < matrix[0].length; j++)
            matrix[i][j].setText(matrix[i][j].getText().toString()
                .toUpperCase());
      } else if (t.toString().equalsIgnoreCase("del")) {
        // Removes the last character when there is one.
        if (holder.getText().length() > 0) {
          holder.setText(holder.getText().substring(0,
              holder.getText().length() - 1));
        } else {
          gm++;
          if (gm > 10)
            holder.setText(".S.");
        }
      } else if (t.toString().equalsIgnoreCase("done")) {
        // Resets the counter that del increments on an empty field.
        gm = 0;
        VKeyBoard.this.done();
      } else if (holder.getText().length() < maxLength)
        holder.setText(holder.getText() + t);
    }
  }

  short gm = 0;
  /**
   * Callback that opens a keyboard for a field, registered per field with setContext.
   */
  public interface VKContext {
    void setup();
  }

  /**
   * A later call for the same field replaces its earlier context.
   */
  public static void setContext(VKContext ctxt, BasicTextField tf) {
    ctxtMap.put(tf, ctxt);
  }

  /**
   * Clears both the shown flag and every registered context.
   */
  public static void reset() {
    shown = false;
    ctxtMap.clear();
  }

  /**
   * The field must have been registered with setContext; otherwise the map lookup returns null and
   * calling setup on it throws a NullPointerException.
   */
  public static void setup(BasicTextField basicTextField) {
    if (!shown) {
      shown = true;
      ctxtMap.get(basicTextField).setup();
    }
  }

  /**
   * Iterates the registered fields straight from the map's key set.
   */
  public static Iterator<BasicTextField> contexts() {
    return ctxtMap.keySet().iterator();
  }

  /**
   * Runs done() on the stored keyboard, if any, and then drops the reference.
   */
  public static void forceHide() {
    if(instance!=null){
      instance.done();
    }
    instance=null;
  }
}
