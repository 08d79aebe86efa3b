/*
 * Builds a trade dialog in which the player sets an item quantity and a unit price with two
 * stepper panels. Each panel's buttons change counters (itemCount, or priceHead and
 * multiplicator), and then refreshLines writes them into the text fields. Typed text is cleaned by
 * each field's format method, and getQuantity and getPrice read the fields back. The shown price
 * is priceHead times multiplicator; when priceHead reaches 0, the second button switches to a
 * trash label. A BrowsableMatrix holds the widgets in rows for keyboard or pad navigation.
 */
package net.valrofen;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.util.Objects;

import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.Browsable;
import net.ce.gfx.GLayer;
import net.ce.gfx.GRow;
import net.britenix.util.StringUtil;
import net.valrofen.gui.KeyboardFocusHelper;
import net.valrofen.gui.TextFieldHandler;

/**
 * super class presenting a dialog box with 2 choices
 */
public abstract class TradeDialog extends BrowsableDialog {

	/**
	 * True while the price head is zero and the second button shows the trash label; the price
	 * steppers flip it together with that label.
	 */
	public boolean trashMode;
	BrowsableMatrix navigation = new BrowsableMatrix();
	private short itemCount = 1;
	/**
	 * Leading factor of the price, kept between 0 and 99.
	 */
	private int priceHead = 0;
	/**
	 * Power of ten from 1 to 100000 applied to priceHead, so the largest stepper price is 99 ×
	 * 100000 = 9,900,000.
	 */
	private int multiplicator = 1;
	Label x = new Label("", GUI.skin);
	QuantityPanel unitPricePanel = new QuantityPanel() {
		
		public void doIncrease() {
			int offset = 1;
			// Steps by 1 below 10 and by 5 from 10 up, so 9 goes to 10, then 15, 20, capped at 99.
			if (priceHead >= 10) {
				offset = 5;
			}
			priceHead = Math.min(priceHead + offset, 99);
			if (trashMode) {
				choice2.setText(I18N.getGUILabel("gui.button.sell"));
				setupButtons();
				trashMode = false;
			}
		}
		
		public void doDecrease() {
			int offset = 5;
			// Mirrors the increase: 15 drops to 10 by 5, then 10 drops to 9 by 1, while 12 drops
			// to 7.
			if (priceHead <= 10) {
				offset = 1;
			}
			priceHead = Math.max(priceHead - offset, 0);
			if (priceHead == 0) {
				//reset multiplicator
				multiplicator = 1;
			}
			// The trashMode check switches the label only on entering zero, not on every later
			// zero step.
			if ((priceHead == 0) && !trashMode) {
				choice2.setText(I18N.getGUILabel("gui.button.trash").toUpperCase());
				setupButtons();
				trashMode = true;
			}
		}
		
		public void doFastIncrease() {
			// A zero head would keep the price at 0 whatever the multiplicator, so it is raised to
			// 1 first; 0 with multiplicator 1 becomes 1 × 10 = 10.
			if (priceHead == 0) {
				priceHead = 1;
			}
			multiplicator = Math.min(100000, multiplicator * 10);
			if (trashMode) {
				choice2.setText(I18N.getGUILabel("gui.button.sell"));
				setupButtons();
				trashMode = false;
			}
		}
		
		public void doFastDecrease() {
			// At multiplicator 1 there is no lower power left, so a fast decrease drops the price
			// to 0 and into trash mode.
			if (multiplicator == 1) {
				priceHead = 0;
			}
			multiplicator = Math.max(1, multiplicator / 10);
			if ((priceHead == 0) && !trashMode) {
				choice2.setText(I18N.getGUILabel("gui.button.trash").toUpperCase());
				setupButtons();
				trashMode = true;
			}
		}
	};

	QuantityPanel itemCountPanel = new QuantityPanel() {
		
		public void doIncrease() {
			// Count steps are clamped between 1 and maxItemCount.
			itemCount = (short) Math.min(maxItemCount, itemCount + 1);
		}
		
		public void doFastIncrease() {
			itemCount = (short) Math.min(maxItemCount, itemCount + 20);
		}
		
		public void doFastDecrease() {
			itemCount = (short) Math.max(1, itemCount - 20);
		}
		
		public void doDecrease() {
			itemCount = (short) Math.max(1, itemCount - 1);
		}
	};
	
	static final int CENTER = 40;
	private GLayer dlgLayer = new GLayer();
	short maxItemCount;
	
	/**
	 * Matches any non-digit; both formatters strip text down to digits with it.
	 */
	private static final String NOT_NUMERIC = "[^0-9]";
	private static final int MAX_PRICE = 99999999;
	
	
	
	public TradeDialog(Texture item, short maxItemNum,
			Label.LabelStyle style, int x, int y,
			GUI container, GLayer sourceLayer, String b1, String b2) {
		super(x, y, container, sourceLayer, b1, b2, I18N.getGUILabel("gui.dlg.trade"));
		this.setHeight(this.getHeight() + GUI.fit2Density(160));
		h = GUI.fit2Density(210);
		this.maxItemCount = maxItemNum;
		itemCountPanel.value = navigation.new TextField(false) {

			public String format(String str) {
				// A value outside 1..maxItemNum, an empty string, or one too long for an int all
				// become "1"; "12a" gives "12" when maxItemNum is at least 12.
				str = str.replaceAll(NOT_NUMERIC, "");
				if (StringUtil.isNotEmpty(str)) {
					int val;
					try {
						val = Integer.parseInt(str);
					} catch (NumberFormatException e) {
						return "1";
					}
					if ((val >= 1) && (val <= maxItemNum)) {
						return String.valueOf(val);
					}
				}
				return "1";
			}
			
			public void action1() {
				KeyboardFocusHelper.doAction(container, ic, itemCountPanel.value.tf);
			}
		};
		KeyboardFocusHelper.addListenerTo(Client.instance.getGameSpot(), itemCountPanel.value.tf);
		itemCountPanel.value.setText("1");
		int offset = GUI.fit2Density(30);
		// Panel starts a density-scaled margin to the right of the dialog's left edge, x minus
		// half the dialog width.
		itemCountPanel.x = x - this.getDlgWidth() / 2 + offset;
		itemCountPanel.y = GUI.fit2Density(35) + y;
		if (GUI.zoom) {
			itemCountPanel.y += 12;
		}
		unitPricePanel.value = navigation.new TextField(false) {
			
			public String format(String str) {
				// Unlike the count field, an oversized number clamps to MAX_PRICE, so "123456789"
				// becomes 99999999; "0" stays 0 and only empty input falls back to "1".
				str = str.replaceAll(NOT_NUMERIC, "");
				if (StringUtil.isNotEmpty(str)) {
					int val;
					try {
						val = Integer.parseInt(str);
					} catch (NumberFormatException e) {
						return String.valueOf(MAX_PRICE);
					}
					if (val <= MAX_PRICE) {
						return String.valueOf(val);
					}
					else {
						return String.valueOf(MAX_PRICE);
					}
				}
				return "1";
			}
			
			public void action1() {
				KeyboardFocusHelper.doAction(container, ic, unitPricePanel.value.tf);
			}
		};;
		KeyboardFocusHelper.addListenerTo(Client.instance.getGameSpot(), unitPricePanel.value.tf);
		unitPricePanel.value.setText("1");
		unitPricePanel.x = itemCountPanel.x;
		unitPricePanel.y = y - GUI.fit2Density(45);
		itemCountPanel.add2Layer(dlgLayer, item);
		unitPricePanel.add2Layer(dlgLayer, Client.gemicon);
		this.x.setText("X");
		this.x.setX(itemCountPanel.value.tf.getX());
		// Centers the "X" sign between the two fields: with field y values 100 and 20 and height
		// 30 it sits at (100 + 20) / 2 + 15 = 75.
		this.x.setY((itemCountPanel.value.tf.getY() + unitPricePanel.value.tf.getY()) / 2 + unitPricePanel.value.tf.getHeight() / 2);
		if (GUI.zoom) {
			this.x.setY(this.x.getY() - 3);
		}
		dlgLayer.addActor(this.x);
		// Each stepper has a row for its single-step buttons and one for its fast buttons, both
		// led by its text field; the last row is the dialog itself.
		navigation.setWidgets(new Browsable[][] {
				{itemCountPanel.value, itemCountPanel.decrease, itemCountPanel.increase},
				{itemCountPanel.value, itemCountPanel.fastDecrease, itemCountPanel.fastIncrease},
				{unitPricePanel.value, unitPricePanel.decrease, unitPricePanel.increase},
				{unitPricePanel.value, unitPricePanel.fastDecrease, unitPricePanel.fastIncrease},
				{this, this, this}
			}
		);
		//set default price or else in trash mode
		unitPricePanel.doIncrease();
	}

	protected float getDlgWidth() {
		return GUI.fit2Density(280);
	}

	/**
	 * Stepper of an icon, a text field and four arrow buttons; each button runs its abstract step
	 * and then refreshLines.
	 */
	abstract class QuantityPanel {
		Image icon;
		TextFieldHandler value;
		float x;
		float y;
		BrowsableIconButton increase = navigation.new IconButton(Client.buttonRightTexture) {
			public void action() {
				doIncrease();
				refreshLines();
			}
		};
		BrowsableIconButton decrease = navigation.new IconButton(Client.buttonLeftTexture) {
			public void action() {
				doDecrease();
				refreshLines();
			}
		};
		BrowsableIconButton fastIncrease = navigation.new IconButton(Client.buttonFastRightTexture) {
			public void action() {
				doFastIncrease();
				refreshLines();
			}
		};
		BrowsableIconButton fastDecrease = navigation.new IconButton(Client.buttonFastLeftTexture) {
			public void action() {
				doFastDecrease();
				refreshLines();
			}
		};
		
		/**
		 * Lays out one row on dlgLayer: bordered icon and field, then decrease with fastDecrease
		 * stacked on it, and increase with fastIncrease stacked on it.
		 */
		public void add2Layer(GLayer layer, Texture t) {
			opacityRate = 0.8f;
			GRow row = new GRow(x + 10f + GUI.getXZoomOffset(), y + GUI.getYZoomOffset(), 5, dlgLayer);
			icon = new Image(t);
			value.widget.setWidth(GUI.fit2Density(80));
			row.startBorder();
			row.add(icon, 20 - GUI.fit2Density(20));
			row.add(value.widget, GUI.fit2Density(10) - 10);
			row.space();
			row.endBorder();
			row.space();
			row.add(decrease);
			row.stackOnLast(fastDecrease, GUI.fit2Density(10) - 10);
			row.add(increase);
			row.stackOnLast(fastIncrease, GUI.fit2Density(10) - 10);
		}
		
		public abstract void doIncrease();
		public abstract void doDecrease();
		public abstract void doFastIncrease();
		public abstract void doFastDecrease();
	}

	/**
	 * Overwrites any typed text with the counters, so a button press discards manual edits in
	 * either field.
	 */
	private void refreshLines() {
		itemCountPanel.value.setText(String.valueOf(itemCount));
		unitPricePanel.value.setText(String.valueOf(multiplicator * priceHead));
	}

	protected void onShow() {
		super.onShow();
		underlayer.attach(container);
		dlgLayer.attach(container);
		if (GUI.ZOOM_RATIO < 0) {
			choice1.setX(choice1.getX() - 20);
			choice2.setX(choice2.getX() + 20);
		}
	}
	
	protected void onHide() {
		super.onHide();
		dlgLayer.detach(container);
		ic.menuMode(false);
	}

	public Browsable goUp() {
		// Navigation restarts at the dialog row before moving, so up and down always step from row
		// 4.
		navigation.setLocation(4, 0);
		return navigation._up();
	}

	public Browsable goDown() {
		navigation.setLocation(4, 0);
		return navigation._down();
	}

	public int getPrice() {
		// format normalizes the text first, so parsing sees digits within 0..MAX_PRICE, or "1"
		// when empty.
		unitPricePanel.value.format();
		return Integer.parseInt(unitPricePanel.value.getText());
	}

	public byte getQuantity() {
		// The count formatter keeps the text between 1 and maxItemNum before it is parsed.
		itemCountPanel.value.format();
		return Byte.parseByte(itemCountPanel.value.getText());
	}

}
