/*
 * Holds the static layout state for a 2D stage built on a 480 by 320 virtual screen. Scaling
 * ratios, the HiDPI flag, overscan and zoom margins, and the shared skin all live here.
 * initDensity decides hd and should run before the first GUI is built, because loading the skin,
 * textures and size helpers all read it. initZoomAndOverscan then picks margins from the screen
 * size through setOverscan. Subclasses supply create, which the constructor calls last, and
 * disposeShared releases the shared resources so the next construction reloads them.
 */
package net.ce;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.viewport.FitViewport;

import java.io.File;

import net.ce.gfx.Fx3D;
import net.ce.gfx.GFrame;
import net.ce.gfx.GPopUp;
import net.ce.gfx.GProgress;

public abstract class GUI extends Stage {

  public static final double TWO_PI = Math.PI * 2.0;
  public static final double HALF_PI = Math.PI / 2.0;
  public static final double QUARTER_PI = Math.PI / 4.0;
  public static final double THREE_QUARTER_PI = 3 * Math.PI / 4.0;
  /**
   * About 57.2958 degrees per radian.
   */
  public static final double RAD_TO_DEG = 360.0 / TWO_PI;

  /**
   * Screen size over the 480 by 320 virtual layout, reset on every construction.
   */
  public static float xRatio;
  public static float yRatio;

  /**
   * Set only by the first GUI built, since the constructor skips them while scaling is nonzero.
   */
  public static float cropY;
  public static float cropRatio;
  public static float aspectRatio;
  public static float scaling;

  public static boolean android;
  public static boolean fakeAndro = false;

  public static boolean ouya;

  public static boolean tv;

  public static Skin skin;

  public static final float DENSITY_THRESOLD = 1.0f;
  public static float density;
  // HiDPI
  public static boolean hd;

  public static boolean wr;

  private static float xZoomOffset;
  private static float yZoomOffset;

  private static float leftOverscan;
  private static float rightOverscan;
  private static float topOverscan;
  private static float bottomOverscan;

  public static boolean zoom;
  public static float xOverscanMargin;
  public static float yOverscanMargin;

  // share of the screen size used as zoom margin
  public static float ZOOM_RATIO = 0.35f;

  /**
   * Computed during class initialization, while hd is still false, so each constant equals its
   * argument.
   */
  public static final float FIT2DENSITY_7_5 = fit2Density(7.5f);
  public static final float FIT2DENSITY_5 = fit2Density(5);
  public static final float FIT2DENSITY_10 = fit2Density(10);
  public static final float FIT2DENSITY_15 = fit2Density(15);
  public static final float FIT2DENSITY_17 = fit2Density(17);
  public static final float FIT2DENSITY_20 = fit2Density(20);
  public static final float FIT2DENSITY_25 = fit2Density(25);
  public static final float FIT2DENSITY_30 = fit2Density(30);
  public static final float FIT2DENSITY_35 = fit2Density(35);
  public static final float FIT2DENSITY_50 = fit2Density(50);
  public static final float FIT2DENSITY_70 = fit2Density(70);
  public static final float FIT2DENSITY_40 = fit2Density(40);
  public static final float FIT2DENSITY_45 = fit2Density(45);
  public static final float FIT2DENSITY_60 = fit2Density(60);
  public static final float FIT2DENSITY_100 = fit2Density(100);

  /**
   * The font is enlarged only when both the request and zoom mode are on.
   */
  public static void setZoomFont(boolean b) {
    if (b && zoom)
      skin.getFont("default-font").getData().setScale(1.5f);
    else
      skin.getFont("default-font").getData().setScale(1.0f);
  }

  public static float getXZoomOffset() {
    return xZoomOffset;
  }

  public static float getYZoomOffset() {
    return yZoomOffset;
  }

  /**
   * In zoom mode, right and top get negative margins that shrink the usable area, and the zoom
   * offsets are half of those. Otherwise each side gets 2.5% of the size.
   */
  public static void setOverscan(boolean tv, boolean zoom, float horiz, float vert) {

    GUI.zoom = zoom;

    if (zoom) {
      float zoomMarginX = horiz * ZOOM_RATIO;
      float zoomMarginY = vert * ZOOM_RATIO;

      if (tv) {
        // Only a TV request resets the margins to 2.5%; otherwise the earlier values carry over.
        xOverscanMargin = horiz * 0.025f;
        yOverscanMargin = vert * 0.025f;
      }

      leftOverscan = xOverscanMargin;
      bottomOverscan = yOverscanMargin;
      // With width 1000, ratio 0.35 and a TV margin of 25, rightOverscan is -375 and xZoomOffset
      // is -187.5.
      rightOverscan = -zoomMarginX - xOverscanMargin;
      topOverscan = -zoomMarginY - yOverscanMargin;

      xZoomOffset = rightOverscan / 2.0f;
      yZoomOffset = topOverscan / 2.0f;

    } else {

      // A 1280-wide screen gets 32 on each side.
      float xOverscan = horiz * 0.025f;
      float yOverscan = vert * 0.025f;

      leftOverscan = xOverscan;
      bottomOverscan = yOverscan;
      rightOverscan = -xOverscan;
      topOverscan = -yOverscan;

    }

  }

  public static float getLeftOverScan() {
    return leftOverscan;
  }

  public static float getRightOverScan() {
    return rightOverscan;
  }

  public static float getTopOverScan() {
    return topOverscan;
  }

  public static float getBottomOverScan() {
    return bottomOverscan;
  }

  /**
   * Must be built after initDensity, because the skin choice depends on hd; create runs once all
   * fields are set.
   */
  public GUI(float width, float height, boolean stretch) {
    super(new FitViewport(width, height));

    xRatio = width / 480f;
    yRatio = height / 320f;

    skin = loadSkin("uiskin");

    if (scaling == 0) {

      scaling = Math.min(width / 480.0f, height / 320.0f);
      aspectRatio = height / width;
      cropY = height - 320f;
    }

    create();

  }

  /**
   * Searches only the stage's top-level actors, by exact name.
   */
  public Actor findActor(String name) {
    for (Actor actor : getActors()) {
      if (name.equals(actor.getName()))
        return actor;
    }
    return null;
  }

  /**
   * Loads the skin once and keeps it in the static field; hd picks a .hd.json layout when one
   * exists, with the same atlas either way.
   */
  private static Skin loadSkin(String name) {

    String s = "ui" + File.separator + name;

    if (skin == null) {

      TextureAtlas ta = new TextureAtlas(Gdx.files.internal(s + ".txa"));
      if (hd && Gdx.files.internal(s + ".hd.json").exists())
        skin = new Skin(Gdx.files.internal(s + ".hd.json"), ta);
      else
        skin = new Skin(Gdx.files.internal(s + ".json"), ta);

    }

    return skin;

  }

  /**
   * Uses the .xd.png image only on hd screens where it exists, and falls back to .hd.png
   * otherwise.
   */
  public static Texture loadBiggestTexture(String name, Files.FileType fileStorage) {

    String s = "ui" + File.separator + name;

    Texture t;
    if (hd && Gdx.files.getFileHandle(s + ".xd.png", fileStorage).exists())
      t = new Texture(Gdx.files.getFileHandle(s + ".xd.png", fileStorage));

    else

      t = new Texture(Gdx.files.getFileHandle(s + ".hd.png", fileStorage));

    return t;

  }

  public static FileHandle getUIFileHandler(String name, CE.AssetType assetType) {

    return CE.getUIFileHandler(name, assetType);
  }

  public static Texture loadTexture(String name) {
    return new Texture(CE.getUIFileHandler(name, CE.AssetType.TEXTURE));
  }

  public static Pixmap loadPixmap(String name) {
    return new Pixmap(CE.getUIFileHandler(name, CE.AssetType.TEXTURE));
  }

  public static int fit2Screen(int virtualDim) {
    return Math.round(virtualDim * scaling);
  }

  public static float fit2Screen(float virtualDim) {
    return virtualDim * scaling;
  }

  /**
   * On hd, 25 becomes 40; the int form rounds, while the int fit2FLD truncates.
   */
  public static int fit2Density(int virtualDim) {
    return hd ? Math.round(virtualDim * 1.6f) : virtualDim;
  }

  public static float fit2Density(float virtualDim) {
    return hd ? virtualDim * 1.6f : virtualDim;
  }

  public void render() {
    draw();
  }

  public abstract void create();

  public static int getFLFSize() {
    return hd ? 32 : 17;
  }

  public static int getSFSize() {
    return hd ? 21 : 16;
  }

  public static int fit2FLD(int virtualDim) {
    return hd ? (int) (1.88 * virtualDim) : virtualDim;
  }

  public static float fit2FLD(float virtualDim) {
    return hd ? virtualDim * 1.88f : virtualDim;
  }

  /**
   * hd needs a density above 1 and a width of at least 800.
   */
  public static void initDensity() {

    density = Gdx.graphics.getDensity();
    hd = density > DENSITY_THRESOLD && Gdx.graphics.getWidth() >= 800;

  }

  /**
   * Clearing skin lets the next loadSkin build it again.
   */
  public static void disposeShared() {
    if (skin != null)
      skin.dispose();
    skin = null;
    Fx3D.bloom = null;
    GProgress.dispose();
    GFrame.dispose();
    GPopUp.dispose();
  }

  public static boolean isLowDensity() {
    return !hd;
  }

  public static boolean isWR() {
    return wr;
  }

  /**
   * Chooses zoom and overscan from the screen size, and may also change hd and wr.
   */
  public static void initZoomAndOverscan(int w, int h, boolean fullScreen) {

    if (w >= 800 && h >= 600) {
      if (hd) {
        if (w >= 1280 && h >= 720) {
          ZOOM_RATIO = 0.1f;
          setOverscan(false, true, w, h);
        }
        // Screens of 1600 by 1024 or more also pass the previous test, so overscan is set twice
        // and this call wins with ratio 0.35.
        if (w >= 1600 && h >= 1024) {
          ZOOM_RATIO = 0.35f;
          if (android)
            wr = true;
          setOverscan(false, true, w, h);
        }
      } else {
        if (w >= 1280 && h >= 1024)
          setOverscan(true, false, w, h);

        // wide screen reporting a very low density
        if (w >= 1900 && h >= 1024 && density < 0.35f) {
          // Forces hd on, so density-scaled sizes grow from here on.
          hd = true;
          setOverscan(true, false, w, h);
        }
      }

    } else {
      // low resolution
      ZOOM_RATIO = -0.25f;
      // A negative ratio makes the zoom margin positive, so at width 640 rightOverscan becomes 160
      // minus the overscan margin.
      if (w < 800 || h < 480)
        hd = false;
      setOverscan(false, true, w, h);

    }

  }

}
