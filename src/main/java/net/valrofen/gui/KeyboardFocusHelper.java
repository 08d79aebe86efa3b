/*
 * Keyboard focus helpers that act only off Android. While a field holds keyboard focus, the
 * controller's focus navigation is disabled. Pressing Enter releases the focus by unfocusing the
 * whole stage.
 */
package net.valrofen.gui;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import net.ce.GUI;
import net.valrofen.GameInputController;

public abstract class KeyboardFocusHelper
{
	public static void doAction(GUI ui, final GameInputController ic, BasicTextField tf)
	{
		if (!GUI.android)
		{
			ic.focusEnabled = false;
			ui.setKeyboardFocus(tf);
		}
	}
	
	public static void addListenerTo(final TextFieldFocusable spot, BasicTextField tf)
	{
		if (!GUI.android)
		{
			tf.addListener(new ClickListener(){
				
				@Override
				public void clicked(InputEvent event, float x, float y) {
					super.clicked(event, x, y);
					spot.getIC().focusEnabled = false;
				}
			});
			
			InputListener l = new InputListener(){
				
				@Override
				public boolean keyDown(InputEvent event, int keycode) {
					// Enter clears all keyboard focus on the UI; returning the superclass result
					// leaves the event unhandled.
					if (keycode == Keys.ENTER) spot.getUI().unfocusAll();
					return super.keyDown(event, keycode);
				}
			};
			tf.addListener(l);
		}
	}
	
	public static interface TextFieldFocusable
	{
		GUI getUI();
		
		GameInputController getIC();
	}
}
