/*
 * Wraps a BasicTextField so that the abstract format method both checks each typed character and
 * rewrites the text on demand. Navigation, bounds and both field actions are forwarded to this
 * handler, and the text is read and written through a small accessor over the field.
 */
package net.valrofen.gui;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;

import net.ce.GUI;
import net.ce.gfx.Browsable;
import net.valrofen.Formatable;

/**
 * Remplacement avancé de la classe {@link TextField}.
 * Ajout d'une couche de gestion du masking et du formatage.
 */
public abstract class TextFieldHandler implements Formatable, Browsable {

	
	/** encapsulateur */
	public Widget	widget;
	/** champ de texte */
	public BasicTextField tf;
	
	/**
	 * False only while format() writes its result back, so the character filter accepts everything
	 * during that write.
	 */
	private boolean filterOn = true;
	private Accessor acessor;
	
	private static interface Accessor {
		
		String get();
		void set(String s);
		
	}
	
	
	public TextFieldHandler(boolean password) {

		tf = new BasicTextField(GUI.skin) {
			public String format(String text) {
				return TextFieldHandler.this.format(text);
			}
			public Browsable goUp() {
				return TextFieldHandler.this.goUp();
			}
			public Browsable goDown() {
				return TextFieldHandler.this.goDown();
			}
			public Browsable goLeft() {
				return TextFieldHandler.this.goLeft();
			}
			public Browsable goRight() {
				return TextFieldHandler.this.goRight();
			}
			public void action1() {
				action();
			}
			public void action2() {
				action();
			}
			public Rectangle getBounds(Rectangle dim) {
				return TextFieldHandler.this.getBounds(dim);
			}
			public void chat() {}
			public void selection() {}
		};
		
		// One builder, reused on every keystroke, to build the text as it would be after the
		// character is inserted.
		StringBuilder sb = new StringBuilder();
		
		// ajout d'un filtre fonctionnant sur base de la classe parente
		
		tf.setTextFieldFilter(new TextField.TextFieldFilter() {
			// format en temps réel
			public boolean acceptChar(TextField textField, char c) {
				if (!filterOn) {
					return true;
				}
				sb.delete(0, sb.length());
				sb.append(textField.getText());
				// Puts the character at the cursor, or at the end when the cursor is at or past
				// it; for text "12", cursor 1 and '3' the candidate is "132".
				if (textField.getCursorPosition() < sb.length()) {
					sb.insert(textField.getCursorPosition(), c);
				} else {
					sb.append(c);
				}
				String s = sb.toString();
				String fStr = format(s);
				// The character is kept only if formatting leaves the candidate unchanged apart
				// from surrounding whitespace; if format("12a") gives "12", the 'a' is refused.
				return fStr.trim().equals(s.trim());
			}
		});
		
		widget	= tf;
		
		// par défaut, le mode masking du champ de texte est désactivé
		
		if (password) {
			tf.setPasswordMode(password);
			tf.setPasswordCharacter('*');
		}
		
		// accesseurs
		
		acessor = new Accessor() {
			public String get() {
				return tf.getText();
			}
			public void set(String s) {
				tf.setText(s);
			}
		};
		
	}
	
	
	public void action1() {}
	public void action2() {}

	
	/**
	 * Fills and returns the caller's rectangle instead of allocating a new one.
	 */
	public Rectangle getBounds(Rectangle dim) {
		dim.x	= widget.getX();
		dim.y	= widget.getY();
		dim.width	= widget.getWidth();
		dim.height	= widget.getHeight();
		return dim;
	}

	
	/**
	 * getter
	 */
	public String getText() {
		return acessor.get();
	}

	
	/**
	 * setter
	 */
	public void setText(final String text) {
		acessor.set(text);
	}

	
	/**
	 * masking
	 */
	public void setPasswordMode(final boolean password) {
	}

	
	/**
	 * formatage
	 */
	public void format() {
		// The filter is off so the formatted text is not checked character by character while it
		// is set; it is switched back on right after.
		filterOn = false;
		setText(format(getText()));
		filterOn = true;
	}
	
	
	public void chat() {}
	public void selection() {}
	
	
}
