import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Cursor;
import com.badlogic.gdx.graphics.Pixmap;

/**
 * Desktop-only cursor set-up, looked up by name from Client.setCursorImage so that other
 * platforms need not have it.
 */
public class PCGUI {
	private static Cursor cursor;

	/** Makes the pixmap the mouse cursor, with its hot spot at (xHotspot, yHotspot). */
	public static void setCursor(Pixmap pixmap, int xHotspot, int yHotspot) {
		Cursor previous = cursor;
		cursor = Gdx.graphics.newCursor(pixmap, xHotspot, yHotspot);
		Gdx.graphics.setCursor(cursor);
		if (previous != null) previous.dispose();
	}
}
