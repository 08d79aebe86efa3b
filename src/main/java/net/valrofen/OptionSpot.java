/*
 * Builds and drives an options screen: a two-column grid of key-binding buttons, a volume slider,
 * a rendering checkbox, a window/full-screen switch, and back, save and reset buttons. The SGUI
 * subclass lays out all widgets in one table and wires directional navigation between them through
 * goUp/goDown/goLeft/goRight overrides. keyMatrix is the shared state that those overrides, the
 * conflict check and the frame layout all read. Pressing a key button hands it to the
 * GameInputController to capture a new code, and a clashing binding is reset to "-1". Saving
 * writes the bindings, volume and rendering flag to Conf only when no binding is "-1".
 */
package net.valrofen;

import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.Browsable;
import net.ce.gfx.G3DScene;
import net.ce.gfx.GFrame;
import net.ce.gfx.GScene;
import net.britenix.util.StringUtil;
import net.valrofen.gui.SGUI;
import net.valrofen.util.Conf;
import net.valrofen.util.InputManager;

public class OptionSpot implements GScene
{
	/**
	 * Key bindings indexed [column][row]; the column is 0 or 1 and the row count is half the
	 * number of configured keys.
	 */
	KeyMapper[][] keyMatrix;
	/**
	 * Running count of key mappers created so far. createKeyMapper uses it to pick each grid cell,
	 * and the fill loop uses it as its bound.
	 */
	int i = 0;
	Slider sound;
	BrowsableLabel soundLabel;
	CheckBox minRendering;
	BrowsableLabel minRenderingLabel;
	BrowsableButton screen;
	Table buttons;
	GFrame frameKeys, frameOptions, frameCtrl;
	BrowsableIconButton back, save, defaut;

	boolean deb;

	/**
	 * Takes key-capture requests from the binding buttons and owns the focus marker.
	 */
	GameInputController ic = null;
	
	/**
	 * UI subclass whose create builds the whole table; its callbacks read and fill OptionSpot's
	 * fields.
	 */
	SGUI ui = new SGUI(Client.instance.getZoomWidth(), Client.instance.getZoomHeight(), false) {
		@Override
		public void create() {
			Table table;
			HashMap<String, String> keymap;
			Iterator<String> it;

			keymap   = Conf.getAllKeys();
			table    = new Table();
			table.setWidth(Client.instance.getZoomWidth());
			table.setHeight(Client.instance.getZoomHeight());
			// Two keys go in each row, so an even key count fills the grid exactly; keys are
			// placed in HashMap iteration order, not in any sorted order.
			keyMatrix = new KeyMapper[2][keymap.size() / 2];
			it = keymap.keySet().iterator();
			// Each pass uses two keys, one per column, and createKeyMapper advances i once per
			// key.
			while(i < keymap.size())
			{
				createKeyMapper(keymap, table, it.next());
				createKeyMapper(keymap, table, it.next());
				table.row();
			}
			table.row();
			// Range 0 to 1 in steps of 0.1, starting at the stored volume.
			sound = new Slider(0.0f, 1.0f, 0.1f, false, skin); sound.setValue(Conf.getVolume());

			// Checked means normal rendering: the box shows the inverse of the stored
			// cheap-rendering flag, and updateCfg inverts it back.
			minRendering = new CheckBox("", skin); minRendering.setChecked(!Conf.isCheapRendering());

			minRenderingLabel = new BrowsableLabel(I18N.getGUILabel("gui.label.rendering"), skin) {

				@Override
				public Browsable goUp() { return soundLabel;  }

				@Override
				public Browsable goRight() { return soundLabel;    }

				// The screen button is not placed in the table on Android, so navigation goes to
				// back instead.
				@Override
				public Browsable goLeft() { return GUI.android ? back : screen; }

				@Override
				public Browsable goDown() { return keyMatrix[0][0].button;  }

				// Both actions toggle the checkbox, so either input flips it.
				@Override
				public void action2() { minRendering.setChecked(!minRendering.isChecked()); }

				@Override
				public void action1() { minRendering.setChecked(!minRendering.isChecked()); }
			};
			soundLabel = new BrowsableLabel(I18N.getGUILabel("gui.label.sound"), skin) {

				// Up leaves to the bottom row of column 0; down and left both lead to the
				// rendering label.
				@Override
				public Browsable goUp() { return keyMatrix[0][keyMatrix[0].length - 1].button;  }

				@Override
				public Browsable goRight() { return defaut; }

				@Override
				public Browsable goLeft() { return minRenderingLabel;  }

				@Override
				public Browsable goDown() { return minRenderingLabel;  }

				// Lowers the volume by one slider step, while action1 raises it; each is guarded
				// by the 0 to 1 bounds.
				@Override
				public void action2() { 
					if(sound.getValue() > 0) { sound.setValue(sound.getValue() - 0.1f); }
				}

				@Override
				public void action1() { 
					if(sound.getValue() < 1) { sound.setValue(sound.getValue() + 0.1f); }
				}
			};
			back = new BrowsableIconButton(Client.buttonKoTexture) {

				@Override
				public Browsable goUp() { return keyMatrix[0][keyMatrix[0].length - 1].button;  }

				@Override
				public Browsable goRight() { return GUI.android ? minRenderingLabel : screen; }

				@Override
				public Browsable goLeft() { return save;  }

				@Override
				public Browsable goDown() { return keyMatrix[0][0].button;  }

				// Leaves without saving, so any changes made here are dropped.
				@Override
				public void action() {
					Client.instance.goSpot(Client.Spot.LOGIN);	
				}
			};
			save = new BrowsableIconButton(Client.buttonOkTexture) {

				@Override
				public Browsable goUp() { return keyMatrix[0][keyMatrix[0].length - 1].button;  }

				@Override
				public Browsable goRight() { return back; }

				@Override
				public Browsable goLeft() { return defaut;  }

				@Override
				public Browsable goDown() { return keyMatrix[0][0].button;  }

				@Override
				public void action() {
					// A binding still at "-1" blocks the save and keeps the screen open.
					if(checkCfg()) {
						updateCfg();
						Conf.save();
						Client.instance.goSpot(Client.Spot.LOGIN);
					}
				}
			};
			// Read once at creation, so the button label and the action below both follow the mode
			// in force when the screen was built.
			final boolean full = Conf.isFullScreen();
			String label;
			if(!full) {
				label = I18N.getGUILabel("gui.button.screen");
			} else {
				label = I18N.getGUILabel("gui.button.window");
			}
			screen = new BrowsableButton(label, GUI.skin)
			{
				@Override
				public Browsable goUp()    { return keyMatrix[0][keyMatrix[0].length - 1].button; }

				@Override
				public Browsable goRight() { return soundLabel; }

				@Override
				public Browsable goLeft()  { return back; }

				@Override
				public Browsable goDown()  { return keyMatrix[0][0].button;  }

				@Override
				public void action() {
					String usrdir = System.getProperty("user.home");
					// This file in the user's home directory is what the button toggles: it is
					// created when leaving full screen and deleted otherwise.
					File f = new File(usrdir + File.separator + "window.mode");
					if(full)
					{
						try 
						{
							if(!f.createNewFile()) {
								System.err.println("Unable to create full screen file");
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else
					{
						f.delete();
					}
					// Exits at once without Conf.save, so other unsaved edits on this screen are
					// lost.
					System.exit(0);
				}
			};
			defaut = new BrowsableIconButton(Client.buttonResetTexture) {
				@Override
				public Browsable goUp() { return keyMatrix[0][keyMatrix[0].length - 1].button;  }

				@Override
				public Browsable goRight() { return save;  }

				@Override
				public Browsable goLeft() { return soundLabel;  }

				@Override
				public Browsable goDown() { return keyMatrix[0][0].button;  }

				@Override
				public void action()
				{
					// Resets the configuration and returns without a checkCfg pass.
					Conf.reset();
					Client.instance.goSpot(Client.Spot.LOGIN);					
				}
			};
			table.row();
			table.row();
			table.add().space(10);
			table.row();
			table.add(soundLabel);
			table.add(sound);
			table.row();
			table.add(minRendering);
			table.add(minRenderingLabel);
			table.add().space(5);
			
			buttons = new Table(); buttons.setWidth(100);
			// On Android the screen button is left out, and the buttons table spans both columns
			// instead.
			if(!GUI.android) {
				if(GUI.hd) {
					table.add(screen).padTop(-40).space(25);
				} else {
					table.add(screen).padLeft(80).padTop(-40).space(25);
				}
				table.add(buttons).padTop(-20);
			} else {
				table.add(buttons).padTop(-20).colspan(2);
			}
			// Each icon button gets a reference to the table that holds it.
			back.table = buttons;
			save.table = buttons;
			defaut.table = buttons;
			buttons.add(back).space(25);
			buttons.add(save).space(25);
			buttons.add(defaut).space(15);
			buttons.setHeight(80);

			addActor(table);
			
			// Frames are added empty; render sizes them every frame from the widgets' laid-out
			// positions.
			frameKeys    = new GFrame();
			frameOptions = new GFrame();
			frameCtrl    = new GFrame();
			addActor(frameKeys);
			addActor(frameOptions);
			addActor(frameCtrl);
		}

		private void createKeyMapper(HashMap<String, String> keymap, Table table, String key) {
			// The cell comes from the running count: for example, i = 5 gives column 1, row 2, so
			// keys fill left then right, row by row.
			int xGrid = i % 2;
			int yGrid = i / 2;
			String s = keymap.get(key);
			KeyMapper mapper = new KeyMapper(key, s, xGrid, yGrid);
			Cell<MapperButton> c = table.add(mapper.button).width(GUI.fit2Density(90));
			c.right();
			table.add(mapper.label).fillX().left();
			// A 20-unit spacer separates the two columns.
			if(xGrid == 0) { table.add().space(20); }
			keyMatrix[xGrid][yGrid] = mapper;
			i++;
		}

	};

	/**
	 * Registers the scene's UI with the multiplexer, then hands the input controller to
	 * InputManager. Finally it puts the focus marker on the sound label and adds the marker's
	 * actor to the UI.
	 */
	public OptionSpot(InputMultiplexer multiplexer) {
		multiplexer.addProcessor(ui);
		ic = new GameInputController();
		InputManager.add(multiplexer, ic);
		ic.focus.widget = soundLabel; ui.addActor(ic.focus);
	}

	/**
	 * Transform key code value to string
	 * 
	 * @param text key code value
	 * @return mapped string key
	 */
	private String getDispCode(String text) {
		// The default text is the code padded with '0' to three characters, in brackets. It is
		// kept for the "..." capture prompt and the "???" conflict marker, which must return
		// before parseInt, and for any code with no case below, such as "-1". Any other
		// non-numeric text would make parseInt throw.
		String ret = "[" + StringUtil.fit2SizeOnLeft(text, '0', 3) + "]";
		if(text.equals("...") || text.equals("???")) { return ret; }
		// Listed codes replace the bracketed form with a readable name; for example, 29 shows as A
		// and 244 as F1.
		switch (Integer.parseInt(text)) {
			case  17: ret = "*"; break;
			case  19: ret = "UP"; break;
			case  20: ret = "DOWN"; break;
			case  21: ret = "LEFT"; break;
			case  22: ret = "RIGHT"; break;
			case  29: ret = "A"; break;
			case  30: ret = "B"; break;
			case  31: ret = "C"; break;
			case  32: ret = "D"; break;
			case  33: ret = "E"; break;
			case  34: ret = "F"; break;
			case  35: ret = "G"; break;
			case  36: ret = "H"; break;
			case  37: ret = "I"; break;
			case  38: ret = "J"; break;
			case  39: ret = "K"; break;
			case  40: ret = "L"; break;
			case  41: ret = "M"; break;
			case  42: ret = "N"; break;
			case  43: ret = "O"; break;
			case  44: ret = "P"; break;
			case  45: ret = "Q"; break;
			case  46: ret = "R"; break;
			case  47: ret = "S"; break;
			case  48: ret = "T"; break;
			case  49: ret = "U"; break;
			case  50: ret = "V"; break;
			case  51: ret = "W"; break;
			case  52: ret = "X"; break;
			case  53: ret = "Y"; break;
			case  54: ret = "Z"; break;
			case  55: ret = ","; break;
			case  57: ret = "ALT_L"; break;
			case  58: ret = "ALT_R"; break;
			case  59: ret = "SHIFT_L"; break;
			case  60: ret = "SHIFT_R"; break;
			case  61: ret = "TAB"; break;
			case  62: ret = "SPACE"; break;
			case  66: ret = "ENTER"; break;
			case  67: ret = "BACK"; break;
			case  69: ret = "-"; break;
			case  70: ret = "="; break;
			case  73: ret = "\\"; break;
			case  74: ret = ";"; break;
			case  75: ret = "'"; break;
			case  76: ret = "/"; break;
			case  81: ret = "+"; break;
			case 112: ret = "DEL"; break;
			case 129: ret = "CTRL_L"; break;
			case 130: ret = "CTRL_R"; break;
			case 131: ret = "ESC"; break;
			case 133: ret = "INS"; break;
			case 144: ret = "0"; break;
			case 145: ret = "1"; break;
			case 146: ret = "2"; break;
			case 147: ret = "3"; break;
			case 148: ret = "4"; break;
			case 149: ret = "5"; break;
			case 150: ret = "6"; break;
			case 151: ret = "7"; break;
			case 152: ret = "8"; break;
			case 153: ret = "9"; break;
			case 243: ret = ":"; break;
			case 244: ret = "F1"; break;
			case 245: ret = "F2"; break;
			case 246: ret = "F3"; break;
			case 247: ret = "F4"; break;
			case 248: ret = "F5"; break;
			case 249: ret = "F6"; break;
			case 250: ret = "F7"; break;
			case 251: ret = "F8"; break;
			case 252: ret = "F9"; break;
			case 253: ret = "F10"; break;
			case 254: ret = "F11"; break;
			case 255: ret = "F12"; break;
		}
		return ret;
	}
	
	/**
	 * Returns false as soon as any binding is "-1", the marker mapped() leaves on a button that
	 * lost its key to another; otherwise returns true. Both columns have the same row count, so
	 * keyMatrix[0].length bounds each.
	 */
	private boolean checkCfg() {
		boolean result = false;
		for(int j = 0; j < keyMatrix.length; j++) {
			for(int k = 0; k < keyMatrix[0].length; k++) {
				KeyMapper km = keyMatrix[j][k];
				if("-1".equals(km.button.code)) { return result; }
			}
		}
		return true;
	}
	
	/**
	 * Writes each binding under its raw key, including any .ouya suffix, then the volume and the
	 * rendering flag. Call it only after checkCfg passes, so that no "-1" is stored.
	 */
	private void updateCfg() {
		boolean unset = false;
		for(int j = 0; j < keyMatrix.length; j++) {
			for(int k = 0; k < keyMatrix[0].length; k++) {
				KeyMapper km = keyMatrix[j][k];
				Conf.setCharCode(km.key, km.button.code);
			}
		}
		Conf.setVolume(sound.getValue());
		// Stores cheap rendering as the inverse of the checkbox; unset is always false here and
		// leaves the value unchanged.
		Conf.setRendering(unset | !minRendering.isChecked());
	}

	/* (non-Javadoc)
	 * @see net.ce.gfx.GScene#create()
	 */
	@Override
	public float create() throws IOException {
		return 1;
	}

	/* (non-Javadoc)
	 * @see net.ce.gfx.GScene#render()
	 */
	@Override
	public void render() {
		// Clears the screen to opaque black, then recomputes the three frame rectangles from
		// current widget positions every frame so they track the table layout.
		G3DScene.clearScreen(0, 0, 0, 1);
		int shift = 0;
		// Widens the options frame by 30 on Android, where the screen button is absent.
		if(GUI.android) { shift = 30; }
		if(GUI.hd) {
			// Keys frame: starts 10 left of the first key button and 12 below the bottom row (y
			// grows upward). It spans to the right edge of the column-1 label and up to the top of
			// the first row.
			frameKeys.init(
				(int)keyMatrix[0][0].button.getX() - 10,
				(int)keyMatrix[0][keyMatrix[0].length - 1].button.getY() - 12,
				(int)(keyMatrix[1][0].label.getX() + keyMatrix[1][0].label.getWidth() - keyMatrix[0][0].button.getX()),
				(int)(keyMatrix[0][0].button.getY() - keyMatrix[0][keyMatrix[0].length - 1].button.getY() + keyMatrix[0][0].button.getHeight()),
				true
			);
			frameOptions.init(
				(int)keyMatrix[0][0].button.getX() - 10,
				(int)minRendering.getY() - 20,
				(int)(frameKeys.getWidth() / 2) - 20 + shift,
				(int)(sound.getHeight() + sound.getY() - minRendering.getY()),
				true);
			// The control frame starts 30 right of the options frame and ends at the keys frame's
			// right edge. For example, with the options frame ending at 375, cx is 405; a first
			// button at x 110 and a column-1 label ending at 700 give a width of 100 + 590 - 405 =
			// 285, ending at 690.
			int cx = (int)(frameOptions.getX() + frameOptions.getWidth()) + 30;
			frameCtrl.init(
				cx,
				(int)minRendering.getY() - 20,
				(int)((keyMatrix[0][0].button.getX() - 10) + (keyMatrix[1][0].label.getX() + keyMatrix[1][0].label.getWidth() - keyMatrix[0][0].button.getX()) - cx),
				(int)(sound.getHeight() + sound.getY() - minRendering.getY()),
				true
			);
		} else {
			// Outside HD the keys frame is 100 wider and shifted 50 left, adding 50 on each side;
			// a negative ZOOM_RATIO drops this padding.
			int larger = 100;
			if(GUI.ZOOM_RATIO < 0) { larger = 0; }
			int kx = (int)keyMatrix[0][0].button.getX() - 10 - larger / 2;
			frameKeys.init(
				kx,
				(int)keyMatrix[0][keyMatrix[0].length - 1].button.getY() - 12,
				(int)(keyMatrix[1][0].label.getX() + keyMatrix[1][0].label.getWidth() - keyMatrix[0][0].button.getX()) + larger,
				(int)(keyMatrix[0][0].button.getY() - keyMatrix[0][keyMatrix[0].length - 1].button.getY() + keyMatrix[0][0].button.getHeight()),
				true
			);
			// With a negative ZOOM_RATIO the lower two frames start 5 higher and are 8 shorter.
			if(GUI.ZOOM_RATIO < 0) {
				frameOptions.init(
					kx,
					(int)minRendering.getY() - 15,
					(int)(frameKeys.getWidth() / 2) - 20 + shift,
					(int)(sound.getHeight() + sound.getY() - minRendering.getY() - 8),
					true);
			} else {
				frameOptions.init(
					kx,
					(int)minRendering.getY() - 20,
					(int)(frameKeys.getWidth() / 2) - 20 + shift,
					(int)(sound.getHeight() + sound.getY() - minRendering.getY()),
					true);
			}
			int cx = (int)(frameOptions.getX() + frameOptions.getWidth()) + 30;
			if(GUI.ZOOM_RATIO < 0) {
				frameCtrl.init(
					cx,
					(int)minRendering.getY() - 15,
					(int)((keyMatrix[0][0].button.getX() - 10) + (keyMatrix[1][0].label.getX() + keyMatrix[1][0].label.getWidth() - keyMatrix[0][0].button.getX()) - cx) + larger / 2,
					(int)(sound.getHeight() + sound.getY() - minRendering.getY() - 8),
					true
				);
			} else {
				frameCtrl.init(
					cx,
					(int)minRendering.getY() - 20,
					(int)((keyMatrix[0][0].button.getX() - 10) + (keyMatrix[1][0].label.getX() + keyMatrix[1][0].label.getWidth() - keyMatrix[0][0].button.getX()) - cx) + larger / 2,
					(int)(sound.getHeight() + sound.getY() - minRendering.getY()),
					true
				);			
			}
		}
		// The frames are actors of ui, so their new bounds are drawn in this same call.
		ui.render();
	}

	/* (non-Javadoc)
	 * @see net.ce.gfx.GScene#dispose()
	 */
	@Override
	public void dispose() {
	}

	/* (non-Javadoc)
	 * @see net.ce.gfx.GScene#getGUI()
	 */
	@Override
	public GUI getGUI() {
		return ui;
	}

	@Override
	public void checkAlive(long delta) {
	}

	/**
	 * Key-binding button: code holds the raw key-code string, and the shown text is always its
	 * display form from getDispCode.
	 */
	abstract class MapperButton extends BrowsableButton {
		String code;

		public MapperButton(Skin skin, String code) {
			super(getDispCode(code), skin);
			this.code = code;
		}

		@Override
		public void setText(String text) {
			// Routes every text change, including "..." and "???", through getDispCode.
			super.setText(getDispCode(text));
		}

		/**
		 * Sets every other button holding this button's code to "-1" and shows "???" on it, so one
		 * key never drives two actions; checkCfg then blocks saving until those are rebound. The
		 * comparison uses this.code, so the new code must be assigned before this call.
		 */
		public void mapped() {
			for (int j = 0; j < keyMatrix.length; j++) {
				for (int k = 0; k < keyMatrix[0].length; k++) {
					if(keyMatrix[j][k].button.code.equals(code) && keyMatrix[j][k].button != this) {
						keyMatrix[j][k].button.code = "-1";
						keyMatrix[j][k].button.setText("???");
					}
				}
			}
		}
	}

	/**
	 * One grid entry: the Conf key, its translated label and its binding button.
	 */
	class KeyMapper {
		String key;
		Label label;
		MapperButton button;

		public KeyMapper(String key, String code, final int kmX, final int kmY) {
			this.key = key;
			// Used only to look up the label: the .ouya suffix is dropped and the left/right and
			// up/down control labels are swapped. this.key keeps the raw name used for saving.
			String nkey = key.replaceAll("\\.ouya","");
			if(nkey.equals("ctrl.left")) { nkey = "ctrl.right"; } else 
			if(nkey.equals("ctrl.right")) { nkey = "ctrl.left"; } else
			if(nkey.equals("ctrl.up")) { nkey = "ctrl.down"; } else
			if(nkey.equals("ctrl.down")) { nkey = "ctrl.up"; }
			this.label = new Label(I18N.getGUILabel(nkey), GUI.skin);
			this.button = new MapperButton(GUI.skin, code) {
				@Override
				public Browsable goUp()    { return kmY > 0 ? keyMatrix[kmX][kmY - 1].button : soundLabel;  }

				@Override
				public Browsable goRight() { return kmX < (keyMatrix.length - 1) ? keyMatrix[kmX + 1][kmY].button : keyMatrix[0][kmY].button; }

				@Override
				public Browsable goLeft()  { return kmX > 0 ? keyMatrix[kmX - 1][kmY].button : keyMatrix[keyMatrix.length - 1][kmY].button; }

				@Override
				public Browsable goDown()  { return kmY < (keyMatrix[0].length - 1) ? keyMatrix[kmX][kmY + 1].button : soundLabel;  }

				@Override
				public void action() {
					// Starts a capture only if none is in progress: shows the "..." prompt and
					// hands this button to the controller.
					if(ic.mapper == null) { setText("..."); ic.capture(this); }	
				}

				@Override
				public Rectangle getBounds(Rectangle dim) {
					// Fills the caller's rectangle and returns it rather than allocating a new
					// one.
					dim.x = KeyMapper.this.button.getX();
					dim.y = KeyMapper.this.button.getY();
					dim.width = KeyMapper.this.button.getWidth();
					dim.height = KeyMapper.this.button.getHeight();
					return dim;
				}
			};
		}
	}
}
