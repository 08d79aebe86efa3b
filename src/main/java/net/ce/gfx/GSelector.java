/*
 * A vertical spinner widget that stacks an up button, a label showing the current value and a down
 * button in one table column, with spacer rows of height spacing between them. Each click moves
 * idx through values with wraparound, shows the new entry in the label and passes it to
 * valueChanged, which a subclass overrides to react. getValue reads the label text, while
 * getSelectedIdx returns the index.
 */
package net.ce.gfx;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import net.ce.CEButton;
import net.ce.GUI;

public class GSelector extends Table {

	Button up = new CEButton(GUI.loadTexture("up"), GUI.loadTexture("upBD"));
	Button down = new CEButton(GUI.loadTexture("down"), GUI.loadTexture("downBD"));

	String[] values = new String[0];
	Label selected = new Label("", GUI.skin);
	int spacing;
	int idx;

	/**
	 * values must be non-empty, because setValues reads values[idx] while idx is still 0.
	 */
	public GSelector(int spacing, String[] values) {
		this.spacing = spacing;
		setValues(values);
		up.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				// With three values and idx at 2, up gives 3, which equals the length, so idx
				// wraps to 0.
				idx++;
				if (idx == GSelector.this.values.length) {
					idx = 0;
				}
				selected.setText(GSelector.this.values[idx]);
				valueChanged(GSelector.this.values[idx]);
			}

		});
		down.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				// With idx at 0, down gives -1, which wraps to the last index, 2 for three values.
				idx--;
				if (idx == -1) {
					idx = GSelector.this.values.length - 1;
				}
				selected.setText(GSelector.this.values[idx]);
				valueChanged(GSelector.this.values[idx]);
			}

		});

		build();
	}

	/**
	 * Empty hook that runs after each button click with the newly shown value; setValues does not
	 * call it.
	 */
	protected void valueChanged(String value) {

	}

	/**
	 * idx is kept, so the new array needs more than idx entries or the read below throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setValues(String[] values) {
		this.values = values;
		selected.setText(values[idx]);
	}

	public String getValue() {
		return selected.getText().toString();
	}

	private void build() {
		// Clearing first stops a repeated build from appending a second set of cells; the rows are
		// up, spacer, label, spacer, down.
		clear();
		add(up);
		row().width(200);
		add().height(spacing);
		row();
		add(selected);
		row();
		add().height(spacing);
		row();
		add(down);
	}

	public int getSelectedIdx() {
		return idx;
	}

}
