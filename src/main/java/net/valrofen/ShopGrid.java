/*
 * Builds a shop dialog from the item list in shop.dat: each entry becomes a PurchaseButton in a
 * grid five columns wide. Empty slots are padded with invisible buttons. onShow creates and places
 * the buttons and the credits label, and onHide removes them. Arrow navigation wraps through the
 * grid, the label above it and the dialog below it, with the selected cell kept in itemX and
 * itemY. Tapping a selected item opens a confirmation or clan dialog, then sends a gateway request
 * and deducts credits. The static instance, displayed and refresh fields, plus the locked flag,
 * are shared across these paths.
 */
package net.valrofen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.io.IOException;
import java.lang.reflect.Array;
import java.net.URI;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import net.ce.CE;
import net.ce.GUI;
import net.ce.I18N;
import net.ce.Log;
import net.ce.gfx.Browsable;
import net.ce.gfx.GLayer;
import net.ce.gfx.GTexture;
import net.britenix.CallBack;
import net.britenix.util.CryptoEngine;
import net.valrofen.gui.CreateClanDialog;
import net.valrofen.gui.VKeyBoard;
import net.valrofen.util.GatewayRequest;
import net.valrofen.util.SteamHelper;

public abstract class ShopGrid extends BrowsableDialog {
	/**
	 * displayed is true from onShow until onHide; instance is the last grid constructed, which
	 * refund uses to refresh its labels.
	 */
	public static boolean displayed;
	public static ShopGrid instance;
	/**
	 * Any thread can set this; draw clears it and calls updateCredits on the render thread, and
	 * volatile makes the write visible there.
	 */
	public static volatile boolean refresh;
	/**
	 * The constructor overwrites MATRIX_HEIGHT with the computed row count; MATRIX_WIDTH is the
	 * wrap limit for left and right moves and matches the five columns.
	 */
	private int MATRIX_HEIGHT = 2, MATRIX_WIDTH = 5;
	/**
	 * Shared by all grids: getSkills clears and refills it, so a list returned earlier changes on
	 * the next call.
	 */
	private static final ArrayList<PurchaseButton> tmp = new ArrayList<>(); // reused to sort

	GlyphLayout layout = new GlyphLayout();
	/**
	 * Counts real PurchaseButtons built since onShow last reset it; each constructor uses it to
	 * derive xIdx and yIdx.
	 */
	private byte cpt = 0;
	ShopItems items = null;
	// marks every button of the grid as "first" again
	private final CallBack set2Click = new CallBack() {
		@Override
		public boolean doWhenEnded() {
			// addItem fills every cell, using EmptyButton for unused slots, so these loops need no
			// null check once onShow has run.
			for (int i = 0; i < shopMAtrix.length; i++) {
				for (int j = 0; j < shopMAtrix[0].length; j++) {
					shopMAtrix[i][j].first = true;
				}
			}
			return false;
		}
	};
	/**
	 * numOfItems is the entry count from shop.dat; numOfLine is the number of grid rows needed to
	 * hold them.
	 */
	byte numOfItems, numOfLine;
	PurchaseButton[][] shopMAtrix;
	private Label.LabelStyle style;
	private int itemX, itemY;
	/**
	 * Toggles between 0 and 1 on each click of msg2, so the link acts only on every other click
	 * outside the Android ad path.
	 */
	byte c;
	BrowsableLabel msg2;
	/**
	 * Link wording chosen in onShow and read by updateCredits.
	 */
	String action;
	/**
	 * Set while a clan or confirmation dialog is open, so action ignores taps; backToGrid and the
	 * error handlers clear it.
	 */
	private boolean locked;

	public ShopGrid(Label.LabelStyle style, int x, int y, GUI container, GLayer underLayer, String choice1,
			String choice2, String msg) {
		super(x, y, container, underLayer, choice1, choice2, "");
		monoChoice = true;
		final FileHandle shopFile = CE.getAssetFileHandle("shop.dat");
		String list = shopFile.readString();
		items = new ShopItems(list);
		numOfItems = (byte) items.getNumOfItem();
		// Ceiling division by five: 12 items give 12/5 = 2 plus 1 for the remainder, so 3 rows.
		numOfLine = (byte) (numOfItems / 5 + (numOfItems % 5 != 0 ? 1 : 0));
		MATRIX_HEIGHT = numOfLine;
		instance = this;
		final int[] dimensions = { 5, numOfLine };
		// The first index is the column (0 to 4) and the second is the row, so cells are read as
		// shopMAtrix[column][row].
		shopMAtrix = (PurchaseButton[][]) Array.newInstance(PurchaseButton.class, dimensions);
		this.opacityRate = 1f;
		// Each row adds 58 density-scaled units to the dialog height; h uses the same per-row size
		// plus 70.
		this.setHeight(this.getHeight() + MATRIX_HEIGHT * GUI.fit2Density(58));
		this.style = style;
		h = GUI.fit2Density(MATRIX_HEIGHT * 58 + 70);
		// updateCredits later replaces msg2's text, so this string only stands until the first
		// onShow.
		final String t = ((int) Client.instance.account.credits) + " " + I18N.getGUILabel("gui.label.money")
				+ "  [\u00a0" + action + " ]";
		msg2 = new BrowsableLabel(GUI.skin.get("link", Label.LabelStyle.class), t) {
			@Override
			public Browsable goUp() {
				return ShopGrid.this;
			}

			@Override
			public Browsable goRight() {
				return this;
			}

			@Override
			public Browsable goLeft() {
				return this;
			}

			@Override
			public Browsable goDown() {

				// Moving down from the label wraps to the highest row index, which addItem places
				// at the top of the grid.
				return setAndGetCurrentSkillButton(0, MATRIX_HEIGHT - 1);
			}

			@Override
			public void action2() {
				// Both action methods behave the same: on Android without the premium edition they
				// run the ad callback, and elsewhere they open the credit page.
				if (GUI.android) {
					if (!".premium".equals(Client.edit))
						Client.adCB.doWhenEnded();
				} else {
					ShopGrid.goWWW(true);
				}
			}

			@Override
			public void action1() {
				if (GUI.android) {
					if (!".premium".equals(Client.edit))
						Client.adCB.doWhenEnded();
				} else {
					ShopGrid.goWWW(true);
				}
			}
		};

	}

	final float colGradient[] = { 0.5f, 0.5f, 0.9f, 0.8f };

	private int incrementCoord(int actual, int limit) {
		// Wraps past the end: with limit 5, 4 becomes 0.
		return (actual < limit - 1) ? actual + 1 : 0;
	}

	private int decrementCoord(int actual, int limit) {
		// Wraps below zero: with limit 5, 0 becomes 4.
		return (actual > 0) ? actual - 1 : limit - 1;
	}

	private void addItem(int i, int j) {
		// Items fill the grid row by row: column 2 of row 1 is index 1 * 5 + 2 = 7.
		int itemIdx = j * 5 + i;
		if (itemIdx < numOfItems) {
			shopMAtrix[i][j] = new PurchaseButton(items.getId(itemIdx), (byte) items.getPrice(itemIdx));
		} else {
			// Padding cells keep every slot non-null for the loops that walk the whole matrix.
			shopMAtrix[i][j] = new EmptyButton();
		}

		float xhd, yhd;
		// Density-dependent offsets; the vertical one grows with the row count.
		if (GUI.isLowDensity()) {
			xhd = 4;
			yhd = (5 * MATRIX_HEIGHT);
		} else {
			xhd = -2;
			yhd = (20 * MATRIX_HEIGHT);
		}

		shopMAtrix[i][j].setX((i * shopMAtrix[i][j].getWidth()) + this.getX() + xhd);
		if (GUI.zoom)
			shopMAtrix[i][j].setX(shopMAtrix[i][j].getX() + 25);
		// Row j sits j button-heights above the dialog origin, so row 0 is lowest on screen and
		// higher rows stack above it, since y grows upward.
		shopMAtrix[i][j].setY((j * shopMAtrix[i][j].getHeight() + this.getY() - MATRIX_HEIGHT * GUI.FIT2DENSITY_20)
				- yhd);
		if (GUI.zoom)
			shopMAtrix[i][j].setY(shopMAtrix[i][j].getY() + 10);
		container.addActor(shopMAtrix[i][j]);
	}

	private PurchaseButton setAndGetCurrentSkillButton(int x, int y) {
		// The info bar shows the label for item.<id>; padding buttons keep the default id 0.
		Client.instance.getGameSpot().infoBar.setText(I18N.getAssetLabel("item." + shopMAtrix[x][y].itemId));
		this.itemX = x;
		this.itemY = y;
		// Moves the controller focus to the chosen cell and records it as the current selection
		// used by the navigation methods and getItemId.
		ic.focus.widget = shopMAtrix[x][y];
		ic.focusEnabled = true;
		return shopMAtrix[x][y];
	}

	@Override
	protected float getDlgWidth() {
		// Five item widths, plus 50 in zoom mode to match the +25 x shift addItem applies.
		if (GUI.zoom)
			return (CharacterHall.allRunesHD[0].getWidth() * 5) + 50;
		return (CharacterHall.allRunesHD[0].getWidth() * 5);
	}

	@Override
	public Actor hit(float x, float y, boolean touchable) {
		return super.hit(x, y, touchable);
	}

	public static void goWWW(boolean fromShop) {
		// Three paths: SteamHelper's overlay when it is available, the system browser otherwise on
		// desktop, and the intent callback on Android.
		if (!GUI.android) {
			if (SteamHelper.isSteamAvailable()) {
				try {

					SteamHelper.requestSteamID();
					// A background thread polls every 75 ms until the requested ID arrives, so the
					// caller is never blocked.
					Thread t = new Thread() {
						public void run() {
							try {
								do {
									String sid = SteamHelper.getSteamID();
									if (sid != null) {
										String uri;
										// From the shop, the gateway /steam call returns the URL
										// to open; otherwise the client's WWW address is used.
										if (fromShop) {
											String[] params = { "ingame", Client.instance.user, sid };
											GatewayRequest g = new GatewayRequest(true, "/steam", params);
											String res = g.getResToStr();
											Log.log("Reload URL is : " + res, java.util.logging.Level.INFO);
											uri = res;
											SteamHelper.overlayBrowser(uri);
										} else {
											uri = Client.instance.getWWW();
											SteamHelper.overlayBrowser(uri);
										}
										return;
									}
									Thread.sleep(75);
								} while (true);
							} catch (Exception e) {
								Log.log("Unable to open credit reloading overlay", e, java.util.logging.Level.SEVERE);
								e.printStackTrace();
							}
						};
					};
					t.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Without the overlay, the desktop browser opens the same WWW address when
				// java.awt.Desktop is supported.
				if (java.awt.Desktop.isDesktopSupported()) {
					try {
						java.awt.Desktop.getDesktop().browse(new URI(Client.instance.getWWW()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			Client.intent.doWhenEnded();
		}
	}

	@Override
	protected void onShow() {

		// The first matching case wins: the reload label when SteamHelper is available, the ad
		// label on non-premium Android, and otherwise SPLUG.SOCIAL_SERV.
		if (SteamHelper.isSteamAvailable()) {
			action = I18N.getAssetLabel("label.reload");
		} else if (GUI.android && !".premium".equals(Client.edit)) {
			action = I18N.getGUILabel("watch.ad");
		} else
			action = SPLUG.SOCIAL_SERV;
		// Reset so the PurchaseButtons built below count from zero again.
		cpt = 0;
		final String t = ((int) Client.instance.account.credits) + " " + I18N.getGUILabel("gui.label.money")
				+ "  [\u00a0" + action + " ]";
		msg.setText(t);
		super.onShow();
		container.addActor(msg2);
		// Buttons are built anew on each show; onHide removes them from the container.
		for (int i = 0; i < shopMAtrix.length; i++) {
			for (int j = 0; j < shopMAtrix[0].length; j++) {
				addItem(i, j);
			}
		}
		msg.setY(msg.getY() + 15f);
		displayed = true;
		choice1.setY(frame.getY() + GUI.FIT2DENSITY_17);
		updateCredits();
		if (!".premium".equals(Client.edit)) {
			// Non-premium editions start a small tinted particle effect that draw then animates
			// along msg2.
			Client.perfectEffect.setPosition(msg.getX() + (getWidth() * 0.5f), msg.getY());
			Client.perfectEffect.getEmitters().get(0).getXScale().setHighMax(0.1f);
			Client.perfectEffect.getEmitters().get(0).getYScale().setHighMax(0.1f);
			Client.perfectEffect.getEmitters().get(0).getTint().setColors(colGradient);
			Client.perfectEffect.start();
		}
		msg2.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				GlyphLayout layout = new GlyphLayout();
				layout.setText(msg.getStyle().font, msg.getText());
				// Non-premium Android runs the ad callback and returns before c changes; the
				// desktop link opens the credit page.
				if (c == 0) {
					if (GUI.android) {
						if (!".premium".equals(Client.edit)) {
							Client.rewardKind = 1;
							Client.adCB.doWhenEnded();
							return;
						}
					} else {
						ShopGrid.goWWW(true);
					}
				}
				c++;
				if (c == 2) {
					c = 0;
				}
			};
		});
	}

	private void updateCredits() {
		// The premium edition pins credits to 99 and shows a fixed label instead of the balance.
		if (".premium".equals(Client.edit)) {
			Client.instance.account.credits = 99;
			msg.setText("[unlimited]  ");
		} else {
			msg.setText(((int) Client.instance.account.credits) + " " + I18N.getGUILabel("gui.label.money"));
		}
		msg2.setText("  [\u00a0" + action + " ]");
		GlyphLayout layout = new GlyphLayout();
		// Centers msg plus msg2 as one string: msg starts at the dialog center minus half the
		// combined width, plus a FIT2DENSITY_10 offset.
		layout.setText(msg.getStyle().font, msg.getText().toString() + msg2.getText().toString());
		msg.setX(this.getX() + GUI.FIT2DENSITY_10 + (this.getWidth() / 2f) - layout.width / 2f);
		layout.setText(msg.getStyle().font, msg.getText());
		// msg2 starts where msg's own text ends and is lowered by half the text height plus 3
		// units.
		msg2.setX(msg.getX() + layout.width);
		msg2.setY(msg.getY() - layout.height / 2f - GUI.fit2Density(3));
	}

	protected void onHide() {
		super.onHide();
		// Removes the actors onShow added, so the next onShow can add fresh ones.
		msg2.remove();
		for (int i = 0; i < this.shopMAtrix.length; i++) {
			for (int j = 0; j < shopMAtrix[0].length; j++) {
				shopMAtrix[i][j].remove();
			}
		}
		displayed = false;
		ic.menuMode(false);
		// Tells the controls the slots may have changed, since a purchase can alter them.
		Client.instance.getGameSpot().controls.slotChanged = true;
	}

	public ArrayList<ShopGrid.PurchaseButton> getSkills() {
		// Only cells with a positive price are collected; padding buttons keep price 0 and are
		// skipped.
		tmp.clear();
		for (int i = 0; i < shopMAtrix.length; i++) {
			for (int j = 0; j < shopMAtrix[0].length; j++) {
				if (shopMAtrix[i][j].price > 0) {
					tmp.add(shopMAtrix[i][j]);
				}
			}
		}
		Collections.sort(tmp, new Comparator<ShopGrid.PurchaseButton>() {

			@Override
			public int compare(ShopGrid.PurchaseButton a, ShopGrid.PurchaseButton b) {
				// Ascending by item id; ids come from the small item table, so the subtraction
				// stays in range.
				return a.itemId - b.itemId;
			}
		});
		return tmp;

	}

	@Override
	public Browsable goUp() {
		return setAndGetCurrentSkillButton(0, 0);
	}

	@Override
	public Browsable goDown() {
		return msg2;
	}

	public byte getItemId() {
		// Reads the currently selected cell, narrowed to a byte.
		return (byte) shopMAtrix[itemX][itemY].itemId;
	}

	/**
	 * Thrown by performPurchase when item 4 is bought with 25 or more inventories.
	 */
	public static class TooManySlotException extends Exception {

	}

	/**
	 * Thrown by performPurchase when item 25 is bought while the game's i18nType is not 0.
	 */
	public static class BadLocationException extends Exception {

	}

	public class PurchaseButton extends BrowsableIconButton {
		int itemId;
		byte xIdx;
		byte yIdx;
		byte price;
		/**
		 * Item ids whose purchase clears the cached avatar textures so the new skin loads.
		 */
		final List<Integer> avatarDependants = Collections
				.unmodifiableList(Arrays.asList(22, 23, 24, 25, 27));

		public PurchaseButton(int itemId, byte price) {
			super(CharacterHall.allItemsHD[itemId], set2Click);
			this.itemId = itemId;
			// Creation runs column by column, so while every earlier cell holds an item, cpt /
			// rows and cpt % rows give this cell's column and row.
			xIdx = (byte) (cpt / MATRIX_HEIGHT);
			yIdx = (byte) (cpt % MATRIX_HEIGHT);
			cpt++;
			this.price = price;

		}

		/**
		 * Used only for padding: cpt is not advanced, and itemId and price stay 0.
		 */
		public PurchaseButton(Texture t) {
			super(t);
		}

		@Override
		public Browsable goUp() {
			// Uses the grid's current selection rather than this button's indices; wrapping back
			// to row 0 leaves the grid for the msg2 label.
			int y = incrementCoord(itemY, MATRIX_HEIGHT);
			Browsable msg2;
			if (y == 0) {
				msg2 = ShopGrid.this.msg2;
			} else {
				PurchaseButton button = setAndGetCurrentSkillButton(itemX, y);
				button.first = false;
				msg2 = button;
			}
			return msg2;
		}

		@Override
		public Browsable goRight() {
			// Left and right wrap across the five columns and never leave the grid.
			PurchaseButton button = setAndGetCurrentSkillButton(incrementCoord(itemX, MATRIX_WIDTH), itemY);
			button.first = false;
			return button;
		}

		@Override
		public Browsable goLeft() {
			PurchaseButton button = setAndGetCurrentSkillButton(decrementCoord(itemX, MATRIX_WIDTH), itemY);
			button.first = false;
			return button;
		}

		@Override
		public Browsable goDown() {

			// Wrapping below row 0 hands focus to the dialog itself, whose goUp returns to cell
			// (0,0).
			int y = decrementCoord(itemY, MATRIX_HEIGHT);
			Browsable browsable;
			if (y == MATRIX_HEIGHT - 1) {
				browsable = ShopGrid.this;
			} else {
				PurchaseButton button = setAndGetCurrentSkillButton(itemX, y);
				button.first = false;
				browsable = button;
			}
			return browsable;
		}

		@Override
		public synchronized void action() {
			if (!locked) {
				if (shopMAtrix[itemX][itemY] == this) {
					if (Client.instance.account.credits >= price) {
						try {
							// Item 3 opens a clan-creation dialog whose name text is sent as the
							// extra purchase parameter.
							if (this.itemId == 3) {
								locked = true;
								choice1.remove();
								final CreateClanDialog cdlg = new CreateClanDialog(Client.instance.getXCenter(),
										(int) (Client.instance.getYCenter() + GUI.FIT2DENSITY_20),
										Client.instance.getGameSpot().ui, Client.instance.getGameSpot().gui,
										I18N.getGUILabel("gui.button.register"),
										I18N.getGUILabel("gui.button.cancel"), I18N.getGUILabel("gui.label.createClan")) {

									@Override
									protected void do2ndChoice() {
										show(false, ic);
										backToGrid();
									}

									@Override
									protected void do1stChoice() {
										try {
											performPurchase(clan.tf.getText());
											ShopGrid.this.updateCredits();
										} catch (Exception e) {
											shopOOW();
											e.printStackTrace();
										}
										show(false, ic);
										backToGrid();

									}
								};
								cdlg.show(true, ShopGrid.this.ic);
							} else {
								// Items 5 and 7 are refused while the matching boost is still
								// above zero.
								if ((itemId == 5 && Client.instance.character.xpBoost > 0)
										|| (itemId == 7 && Client.instance.character.dropBoost > 0)) {
									Client.instance.getGameSpot().annouce(I18N.getGUILabel("gui.msg.item.full"));
								} else {

									if (!locked) {
										final BrowsableDialog confirm = new BrowsableDialog(
												Client.instance.getXCenter(), Client.instance.getYCenter(),
												Client.instance.getGameSpot().ui, Client.instance.getGameSpot().gui,
												I18N.getGUILabel("gui.button.yes"), I18N.getGUILabel("gui.button.no"),
												I18N.getGUILabel("gui.msg.buy").replaceFirst("%1",
														I18N.getAssetLabel("item." + itemId))) {

											protected void do2ndChoice() {
												show(false, ic);
												backToGrid();
											}

											@Override
											protected void do1stChoice() {
												// Clan-name and location errors show their own
												// messages; any other failure shows the generic shop
												// error, and both paths then return to the grid.
												try {
													performPurchase(null);
													ShopGrid.this.updateCredits();
												} catch (TooManySlotException e) {
													Client.instance.getGameSpot()
															.annouce(I18N.getGUILabel("errmsg.shop.tms"));
													locked = false;
													Client.instance.getGameSpot().ui.addActor(ShopGrid.this.choice1);
												} catch (BadLocationException e) {
													Client.instance.getGameSpot()
															.annouce(I18N.getGUILabel("errmsg.shop.badloc"));
													locked = false;
													Client.instance.getGameSpot().ui.addActor(ShopGrid.this.choice1);
												} catch (Exception e) {
													e.printStackTrace();
													shopOOW();
												}
												show(false, ic);
												backToGrid();

											}
										};
										// Locks the grid and hides choice1 until backToGrid or an
										// error handler restores them.
										locked = true;
										choice1.remove();
										confirm.opacityRate = 1f;
										confirm.show(true, ShopGrid.this.ic);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							shopOOW();
						}
					}

				} else {
					// This button is not the selected cell, so the tap only moves focus and
					// selection to it.
					ShopGrid.this.ic.focus.widget = this;
					ShopGrid.this.ic.menuMode(true);
					setAndGetCurrentSkillButton(xIdx, yIdx);
				}
			}

		}

		private void backToGrid() {
			// Restores the game controller as the input handler, with focus on the dialog, re-adds
			// choice1 and the focus actor, and unlocks purchases.
			VKeyBoard.forceHide();
			GameSpot.ioCtrller.menuMode(true);
			ShopGrid.this.ic = GameSpot.ioCtrller;
			ShopGrid.this.currentButton = choice1;
			GameSpot.ioCtrller.focus.widget = ShopGrid.this;
			Client.instance.getGameSpot().ui.addActor(choice1);
			GameSpot.ioCtrller.game.ui.addActor(GameSpot.ioCtrller.focus);
			locked = false;
		}

		private String performPurchase(String extra) throws IOException, TooManySlotException, BadLocationException {
			String response;
			// Local pre-checks run before any network call, so a refused purchase sends no
			// request.
			if (itemId == 25 && Client.instance.currentGame.info.i18nType != 0) {
				throw new BadLocationException();
			}
			if (itemId == 4 && Client.instance.character.inventories.length >= 25) {
				throw new TooManySlotException();
			}
			// The password is encoded as latin1 and combined with checkStr by CryptoEngine to form
			// the credential sent with the request.
			byte[] pass = Client.instance.pass.getBytes("latin1");
			if (extra != null) {
				response = new GatewayRequest(true, "/shop", Client.instance.user,
						CryptoEngine.getPassNum(pass, Client.instance.checkStr), itemId, extra).getResToStr();
			} else {
				response = new GatewayRequest(true, "/shop", Client.instance.user,
						CryptoEngine.getPassNum(pass, Client.instance.checkStr), itemId).getResToStr();
			}
			// Any reply other than "true", in any letter case, counts as failure and is thrown as
			// an IOException.
			if (!response.equalsIgnoreCase("true")) {
				throw new IOException("something was wrong with purchase attempt");
			} else {
				// Credits are deducted locally only after the server confirms the purchase.
				Client.instance.account.credits -= price;
				if (avatarDependants.contains(itemId)) {
					// Update skin store
					Client.resetSkin = true;
					// Both cached avatar textures, keyed by the user name and by the name plus
					// ".wr", are removed and freed.
					if (CharacterHall.avatars.containsKey(Client.instance.user)) {
						GTexture t = CharacterHall.avatars.remove(Client.instance.user);
						if (t != null)
							t.free();
					}
					if (CharacterHall.avatars.containsKey(Client.instance.user + ".wr")) {
						GTexture t = CharacterHall.avatars.remove(Client.instance.user + ".wr");
						if (t != null)
							t.free();
					}
				}
				return response;
			}
		}

		private void shopOOW() {
			// Generic failure path: announces the error, unlocks the grid and shows choice1 again.
			Client.instance.getGameSpot().annouce(I18N.getGUILabel("errmsg.shop.oow"));
			locked = false;
			Client.instance.getGameSpot().ui.addActor(choice1);
		}

		@Override
		public void draw(Batch batch, float parentAlpha) {
			// Items the player cannot afford are drawn at half opacity.
			if (price > Client.instance.account.credits) {
				super.draw(batch, (float) 0.5f);
			} else {
				super.draw(batch, (float) 1f);
			}
			drawButton(batch, price);
		}

		private void drawButton(Batch batch, int spts) {
			int i = 0;
			batch.setColor(1f, 1f, 1f, 0.7f);
			// Credit icon at 70% alpha; the colour is reset to opaque white right after so later
			// draws are not faded.
			batch.draw(Client.credit, this.getX() + Client.credit.getWidth() / 2 - 2, this.getY() - GUI.FIT2DENSITY_10);
			batch.setColor(1f, 1f, 1f, 1f);
			boolean td = false;
			// A price of 10 or more has two digits and shifts left: 12 / 10 = 1.2 is at least 1,
			// so td is true.
			if (((double) spts / (double) 10) >= 1) {
				td = true;
			}

			if (!GUI.isLowDensity()) {
				ShopGrid.this.style.font.draw(batch, "" + spts, this.getX() + this.getWidth() - 27 + (td ? -9 : i),
						this.getY() + 31);
			} else {
				ShopGrid.this.style.font.draw(batch, "" + spts, this.getX() + this.getWidth() - 17 + (td ? -5 : i),
						this.getY() + 20);
			}
		}
	}

	public class EmptyButton extends PurchaseButton {
		/**
		 * Takes the first item texture only to size the cell; draw is empty, so the slot is
		 * invisible.
		 */
		public EmptyButton() {
			super(CharacterHall.allItemsHD[0]);
		}

		@Override
		public void draw(Batch batch, float parentAlpha) {

		}
	}

	public static void refund() {
		// Adds 5 credits and refreshes the labels of the last constructed grid, if one exists.
		Client.instance.account.credits += 5;
		if (instance != null)
			instance.updateCredits();
	}

	private class DumbHostnameVerifier implements HostnameVerifier {
		public boolean verify(String name, SSLSession sslSession) {
			return true;
		}
	}

	private SSLSocketFactory getSocketFactory() {
		SSLSocketFactory socketFactory = null;
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// default trust managers, so server certificates are verified
			context.init(null, null, null);
			socketFactory = context.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return socketFactory;
	}

	private class DumbX509TrustManager implements X509TrustManager {
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		if (refresh) {
			refresh = false;
			updateCredits();
		}
		super.draw(batch, parentAlpha);

		// A focused grid cell gets an enlarged focus frame, larger on HD.
		if (ic.focus.widget != null && ic.focus.widget instanceof PurchaseButton) {
			if (GUI.hd)
				ic.focus.enlarge(20);
			else
				ic.focus.enlarge(10);
		}

		// millis / 10 modulo 100 gives a phase that steps every 10 ms, one cycle per second,
		// turned into an angle from 0 to 2π.
		double df = System.currentTimeMillis() / 10;
		df %= 100;
		df = 2 * Math.PI * df / 100;
		layout.setText(msg2.getStyle().font, msg2.getText());
		// The effect swings across w: for a 120-wide label, w = 100, so x moves between msg2.x +
		// 20 and msg2.x + 120.
		float w = layout.width - 20;
		if (!".premium".equals(Client.edit)) {
			Client.perfectEffect.setPosition((float) (msg2.getX() + 20 + w / 2 + (w / 2) * Math.cos(df)),
					msg.getY() - 10f);
			Client.perfectEffect.update(Gdx.graphics.getDeltaTime());
			Client.perfectEffect.draw(batch);
		}
	}
}
