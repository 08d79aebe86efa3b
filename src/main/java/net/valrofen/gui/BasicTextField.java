/*
 * A scene2d text field that accepts up to eight typed characters and silences the platform's
 * on-screen keyboard. On Android phones (not TV or Ouya), hit never returns the field. Instead it
 * finds the VKeyBoard context whose field contains the touch and sets it up, so the game's own
 * keyboard takes input. Other platforms use the normal TextField hit.
 */
package net.valrofen.gui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

import java.util.Iterator;

import net.ce.GUI;
import net.ce.gfx.Browsable;
import net.britenix.util.struct.StructUtil;
import net.valrofen.Formatable;

public abstract class BasicTextField extends TextField implements Browsable, Formatable
{
	private static final char BACKSPACE = '\b';
	private static final char BULLET = '\u0095';
	private static final char DELETE = 127;
	private static final char ENTER_ANDROID = '\n';
	private static final char ENTER_DESKTOP = '\r';
	private static final char TAB = '\t';
	private static final MutedNativeKB noKB = new MutedNativeKB();
	
	public BasicTextField(Skin skin)
	{
		super("", skin, "fixedlen");
		setTextFieldFilter(new TextField.TextFieldFilter(){
			@Override
			public boolean acceptChar (TextField textField, char c)
			{
				// At 8 characters only the listed control characters still pass: with "abcdefgh",
				// 'x' is refused but backspace is accepted.
				return getText().length() < 8 || StructUtil.isIn(c, BACKSPACE, ENTER_ANDROID, ENTER_DESKTOP, DELETE, BULLET);					
			}			
		});
		setOnscreenKeyboard(noKB);
	}

	public void action()
	{
		// Runs hit at the field's local centre, as if it had been touched.
		hit(getWidth() / 2f, getHeight() / 2f, true);
	}
	
	@Override
	public Actor hit(float x, float y, boolean touchable)
	{
		Actor ret = null;
		if (GUI.android && !GUI.tv && !GUI.ouya)
		{	
			// Adds the field's position to turn the local point into the parent coordinates that
			// isIn compares against.
			float X = x + getX();
			float Y = y + getY();
			Iterator<BasicTextField> it = VKeyBoard.contexts();
			while (it.hasNext())
			{
				BasicTextField t = it.next();
				if (t.isIn(X, Y))
				{	
					VKeyBoard.setup(t);					
					break;
				}
			}
		}
		else ret = super.hit(x, y, touchable);
		return ret;
	}
	
	private boolean isIn(float xC, float yC)
	{			
		return xC > getX() && xC < getX() + getWidth() && yC > getY() && yC < getY() + getHeight();
	}
	
	static class MutedNativeKB implements OnscreenKeyboard {
		@Override
		public void show(boolean visible) { /* Muted since these components have their own keyboard */ }
	}
}
