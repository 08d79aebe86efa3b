package net.valrofen;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import net.ce.GUI;
import net.ce.gfx.Browsable;
import net.valrofen.gui.TextFieldHandler;

/**
 * Key and pad navigation through a dialog laid out as rows of widgets. It keeps the current cell:
 * _up() steps to the next row and _down() to the previous one, left and right step through the
 * row's columns, all wrapping around, and each returns the widget of the new cell. A widget may
 * fill several cells; the widgets below move from the current cell.
 */
public class BrowsableMatrix {

	private Browsable[][] widgets;
	private int row, col;

	public void setWidgets(Browsable[][] matrix) {
		widgets = matrix;
	}

	public void setLocation(int row, int col) {
		this.row = row;
		this.col = col;
	}

	public Browsable _up() {
		row = (row + 1) % widgets.length;
		return current();
	}

	public Browsable _down() {
		row = (row + widgets.length - 1) % widgets.length;
		return current();
	}

	private Browsable _left() {
		col = (col + widgets[row].length - 1) % widgets[row].length;
		return current();
	}

	private Browsable _right() {
		col = (col + 1) % widgets[row].length;
		return current();
	}

	private Browsable current() {
		return widgets[row][col];
	}

	public abstract class TextButton extends BrowsableButton {

		public TextButton(String text) {
			super(text, GUI.skin);
		}

		@Override
		public Browsable goUp() {
			return _up();
		}

		@Override
		public Browsable goDown() {
			return _down();
		}

		@Override
		public Browsable goLeft() {
			return _left();
		}

		@Override
		public Browsable goRight() {
			return _right();
		}
	}

	public abstract class TextField extends TextFieldHandler {

		public TextField(boolean password) {
			super(password);
		}

		@Override
		public Browsable goUp() {
			return _up();
		}

		@Override
		public Browsable goDown() {
			return _down();
		}

		@Override
		public Browsable goLeft() {
			return _left();
		}

		@Override
		public Browsable goRight() {
			return _right();
		}
	}

	public abstract class IconButton extends BrowsableIconButton {

		public IconButton(Texture icon) {
			super(icon);
		}

		@Override
		public Browsable goUp() {
			return _up();
		}

		@Override
		public Browsable goDown() {
			return _down();
		}

		@Override
		public Browsable goLeft() {
			return _left();
		}

		@Override
		public Browsable goRight() {
			return _right();
		}
	}

	/**
	 * A menu entry whose text is the GUI label of the key given; clicks and both actions run
	 * action().
	 */
	public abstract class MenuLabel extends BrowsableClickableLabel {

		public MenuLabel(String key, Label.LabelStyle style) {
			super(key, style);
		}

		public abstract void action();

		@Override
		public void action1() {
			action();
		}

		@Override
		public void action2() {
			action();
		}

		@Override
		public Browsable goUp() {
			return _up();
		}

		@Override
		public Browsable goDown() {
			return _down();
		}

		@Override
		public Browsable goLeft() {
			return _left();
		}

		@Override
		public Browsable goRight() {
			return _right();
		}
	}
}
