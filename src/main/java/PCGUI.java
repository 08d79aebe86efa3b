import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;

/**
 * Desktop-only cursor set-up, looked up by name from Client.setCursorImage so that other
 * platforms need not have it.
 */
public class PCGUI {
	/** Makes the pixmap the mouse cursor, with its hot spot at (xHotspot, yHotspot). */
	public static void setCursor(Pixmap pixmap, int xHotspot, int yHotspot) {
		Gdx.graphics.setCursor(Gdx.graphics.newCursor(pixmap, xHotspot, yHotspot));
	}
}
