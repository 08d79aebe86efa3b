package net.valrofen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import net.ce.CEButton;
import net.ce.ClientMap;
import net.ce.GUI;
import net.ce.I18N;
import net.ce.Location;
import net.ce.gfx.Anim3D;
import net.ce.gfx.GLayer;
import net.ce.gfx.GTexture;
import net.ce.gfx.Obj3D;
import net.ce.gfx.PaddedIcons;
import net.britenix.CallBack;
import net.valrofen.common.Sale;
import net.valrofen.gui.KeyboardFocusHelper;
import net.valrofen.gui.S3DScene;
import net.valrofen.gui.SGUI;
import net.valrofen.gui.SlotBar;
import net.valrofen.gui.WorldMapDialog;
import net.valrofen.util.Conf;

public class GameSpot extends S3DScene implements KeyboardFocusHelper.TextFieldFocusable{

	public final static I18N.Counter challengeCounter = new I18N.Counter();
	
	MapDlg mapDlg;

	class MiniMap extends Actor {

		int[] W;
		int chalX, chalY;
		byte[][] map;

		public Actor showChal = new Actor() {

			@Override
			public void draw(Batch batch, float parentAlpha) {
			}

		};
		int numOfRot = 0;

		public MiniMap() {
			showChal.setWidth(Client.here.getWidth());
			showChal.setHeight(Client.here.getHeight());
			// Sized to the Client.here texture and moved onto the challenge marker each frame. A
			// click does nothing while no challenge point is set.
			showChal.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					if (challengePoint != null)
						NetPlug.gameNetEvtCtrller
								.notifyChallenge(Client.instance.character
										.getCurrentChallenge4Game((short) Client.instance.currentGame.info.i18nMap));
				}
			});
		}

		@Override
		public void draw(Batch batch, float parentAlpha) {

			// Runs only on the first draw, since map is non-null afterwards. W and numOfRot must
			// be set here before any drawPoint call. Reading matrix[0] needs at least one row.
			if (map == null) {
				map = gMap.getColMatrix();
				CEButton showMap = new CEButton(Client.buttonShowMap);
				showMap.setX(getX() - showMap.getWidth());
				showMap.setY(getY());
				showMap.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						if (!ioCtrller.menuMode) {
							WorldMapDialog mapDlg = new WorldMapDialog(
									Client.instance.getXCenter(),
									Client.instance.getYCenter(),
									ui,
									gui,
									showMap);
							showMap.remove();
							mapDlg.show(true, ioCtrller);
						}
					}
				});
				GameSpot.this.ui.addActor(showMap);
				W = new int[2];
				W[0] = gMap.matrix.length;
				W[1] = gMap.matrix[0].length;
				// Turns mapOrientCorrectness into a count of left rotations: 0→2, 1→3, 2→4, 3→0,
				// 4→1, 5→2, 6→8. On map 27 a value of 1 gives -2, so the loop below runs zero
				// times.
				if (Client.instance.currentGame.info.i18nMap == 27
						&& mapOrientCorrectness == 1) {
					numOfRot = mapOrientCorrectness - 3;
				} else if (mapOrientCorrectness == 6) {
					numOfRot = mapOrientCorrectness + 2;
				} else if (mapOrientCorrectness >= 3) {
					numOfRot = mapOrientCorrectness - 3;
				} else {
					numOfRot = mapOrientCorrectness + 2;
				}
				for (int i = 0; i < numOfRot; i++) {
					map = gMap.rotateColMatrixLeft(map);
				}
			}
			batch.setColor(1, 1, 1, 0.3f);

			// Each cell is 3 px. Rows go left from getX() and columns go up from getY(). A
			// positive cell value is a 1-based index into colliders.
			for (int i = 0; i < map.length; i++)
				for (int j = 0; j < map[0].length; j++)
					if (map[i][j] > 0) {
						if (gMap.colliders[map[i][j] - 1].getOrientation() == -99f)
							batch.draw(
									Client.hpBarTexture,
									(int) (getX() - i * 3),
									(int) (getY() + j * 3));
						else
							batch.draw(
								Client.fillTexture,
								(int) (getX() - i * 3),
								(int) (getY() + j * 3));
					}
			batch.setColor(0, 1, 0, 1);
			if (ioCtrller.pointOfInterest != null)
				drawPoint(batch, Client.pointTexture, ioCtrller.pointOfInterest);
			batch.setColor(1, 1, 1, 1f);
			drawPoint(batch, Client.pointTexture, Client.instance
					.getPlayerInfo().anim);
			if (chatAnTime.teamMate1 != null
					&& Client.instance
							.getPlayerInfo(chatAnTime.teamMate1.pId) != null)
				drawPoint(
						batch,
						Client.buddyPtTexture,
						Client.instance.getPlayerInfo(chatAnTime.teamMate1.pId).anim);
			if (chatAnTime.teamMate2 != null
					&& Client.instance
							.getPlayerInfo(chatAnTime.teamMate2.pId) != null)
				drawPoint(
						batch,
						Client.buddyPtTexture,
						Client.instance.getPlayerInfo(chatAnTime.teamMate2.pId).anim);
			// Skips the sentinel head and stops at the node whose nextActionable is null, so that
			// last node is never drawn. Only primary targets strictly between 0 and 60 get a
			// marker.
			for (Obj3D act = actionnableActors.nextActionable; act.nextActionable != null; act = act.nextActionable) {
				short mid = act.getActionnablePrimayTarget();
				if (mid > 0 && mid < 60)
					drawPoint(batch, Client.interestPtTexture, act);
			}
			if (challengePoint != null) {
				// The phase grows 2 rad/s, so the pulse repeats about every 3.14 s. The alpha
				// stays at 0.1 or above so the marker never fully disappears.
				cplf += Gdx.graphics.getDeltaTime() * 2;
				float f = (float) ((Math.cos(cplf) + 1) / 2.);
				batch.setColor(1, 1, 1, Math.max(0.1f, f));
				drawPoint(
						batch,
						Client.here,
						challengePoint);
				batch.setColor(1, 1, 1, 1);
				showChal.setX(chalX);
				showChal.setY(chalY);
			}
		}

		private float cplf = 0;

		/**
		 * Every call overwrites chalX and chalY, so the challenge point must be the last one drawn
		 * before showChal reads them.
		 */
		private void drawPoint(Batch batch, Texture t, Location l) {
			int I1 = gMap.toMapCoord(l.x);
			int J = gMap.toMapCoord(l.z);
			// correct coordinate because of rotation while
			// matrix allways keep the same dimension.
			int oldJ;
			// Each step turns (I1, J) into (W[i % 2] - 1 - J, I1), using row and column counts
			// alternately. With W = {10, 20}, one step turns (2, 5) into (4, 2).
			for (int i = 0; i < numOfRot; i++) {
				oldJ = J;
				J = I1;
				I1 = W[i % 2] - 1 - oldJ;
			}
			chalX = (int) (getX() - I1 * 3);
			chalY = (int) (getY() + J * 3);
			batch.draw(t, chalX, chalY);
		}
	}

	public class Info extends Label {
		public long challengeTime;
		String from;
		GTexture msgAvatar;
		Label header = new Label("", GUI.skin);
		Label text = new Label("", GUI.skin);
		GlyphLayout layout = new GlyphLayout();
		float chalWidth = 0, chalOffset = 0, chalHeight = 0;
		int posX, posY;
		public Info(CharSequence text, LabelStyle style) {
			super(text, style);
		}

		@Override
		public void draw(Batch batch, float parentAlpha) {
			// Reset every frame so the banner stays behind its siblings.
			setZIndex(0);
			batch.setColor(1, 1, 1, 1);
			// The background stretches to the right edge of autoSelection.
			batch.draw(Client.bg,
					getX(),
					getY() - 17,
					controls.autoSelection.getX()
							+ controls.autoSelection.getWidth() - getX(),
					GUI.FIT2DENSITY_30);
			super.draw(batch, 0.75f);
			if (msgAvatar != null) {
				batch.draw(msgAvatar, posX, posY,
						msgAvatar.getWidth() / 2,
						msgAvatar.getHeight() / 2);
				batch.draw(Client.radioactive2, text.getX(),
						text.getY() - chalOffset, chalWidth, chalHeight);
				header.draw(batch, parentAlpha);
				text.draw(batch, parentAlpha);
			}
		}

		public void cleanMsg() {
			if (msgAvatar != null) {
				msgAvatar.free();
				msgAvatar = null;
			}
		}

		public void challengeNotified() {
			msgAvatar = null;
			from = null;
		}

		public void notifyChallenge(String line1, String line2) {
			I18N.setCounterIfAny(line1, challengeCounter);
			byte currChallenge = Client.instance.character
					.getCurrentChallenge4Game((short) Client.instance.currentGame.info.i18nMap);
			String loc = I18N.getIfAny("loc.challenge."
					+ Client.instance.currentGame.info.i18nMap + "."
					+ currChallenge);
			if (loc != null) {
				// Expects "x,z". A string without a comma or with non-numeric parts throws. Both
				// values are shifted by half the width of Client.here.
				String[] xy = loc.split(",");
				challengePoint = new Location(Integer.parseInt(xy[0])
						+ Client.here.getWidth() / 2, 0f, Integer.parseInt(xy[1])
						- Client.here.getWidth() / 2);
			}
			byte p = Client.instance.character.challenges[Client.instance.currentGame.info.i18nMap][currChallenge];
			// Sets the count as a percentage of howMany: p = 50 and howMany = 8 give 4.
			challengeCounter.count = (short) (p * challengeCounter.howMany / 100f);
			CharacterHall.soundHandler.click.play();
			cleanMsg();
			challengeTime = System.currentTimeMillis();
			from = ".M.gritz";
			header.setText(line1);
			text.setText(line2);
			layout.setText(header.getStyle().font, header.getText());
			double layoutW1 = layout.width;
			float h = layout.height;
			boolean multi = line2 != null && line2.length() > 0;
			// chalHeight is taken before the halving. With h = 10, one line gives offset 5 and
			// height 40, and two lines give offset 20 and height 60.
			chalOffset = multi ? 2 * h : h;
			chalHeight = (chalOffset + h) * 2;
			if (!multi) {
				chalOffset /= 2;
			}
			msgAvatar = CharacterHall.gritz;
			layout.setText(text.getStyle().font, text.getText());
			double layoutW2 = layout.width;
			float maxLayout = (float) Math.max(layoutW1, layoutW2);
			// Centers half the avatar width plus the widest line: width 800, avatar 64 and text
			// 200 give 400 - 116 = 284.
			posX = (int) (Client.instance.width / 2
					- (msgAvatar.getWidth() / 2 + maxLayout) / 2f);
			posY = Client.instance.height / 4;
			posX += GUI.getXZoomOffset();
			posY += GUI.getYZoomOffset() / 2f;
			chalWidth = maxLayout;
			header.setX(posX + msgAvatar.getWidth() / 2);
			header.setY(posY + msgAvatar.getHeight() / 3);
			text.setX(header.getX());
			text.setY(header.getY() - GUI.getFLFSize());
			// tutoMode is only ever set to true here.
			if (Client.instance.currentGame.info.i18nMap == 4 && currChallenge == 1)
				tutoMode = true;
		}

		public void message(String from, String header, String text) {
			chalWidth = 0;
			this.from = from;
			this.header.setText(header);
			this.text.setText(text);
			// use() is paired with the free() in cleanMsg or update.
			msgAvatar = Client.instance.socialPlug.getAvatar(from);
			msgAvatar.use();
			layout.setText(this.text.getStyle().font, this.text.getText());
			double layoutW1 = layout.width;
			layout.setText(this.header.getStyle().font, this.header.getText());
			double layoutW2 = layout.width;
			float maxLyout = (float) Math.max(layoutW1, layoutW2);
			posX = (int) (Client.instance.width / 2
					- (msgAvatar.getWidth() / 2 + maxLyout) / 2f);
			posY = Client.instance.height / 4;
			posX += GUI.getXZoomOffset();
			posY += GUI.getYZoomOffset() / 2f;
			this.header.setX(posX + msgAvatar.getWidth() / 2);
			this.header.setY(posY + msgAvatar.getHeight() / 3);
			this.text.setX(this.header.getX());
			this.text.setY(this.header.getY() - GUI.getFLFSize());
			chalWidth = maxLyout;
			// layout last measured the header, so h is the header height.
			float h = layout.height;
			chalOffset = h * 2;
			chalHeight = (chalOffset + h) * 2;
		}

		public void update(GTexture t, String id) {
			// Swaps the avatar only while the shown message came from that id.
			if (msgAvatar != null && id.equals(from)) {
				msgAvatar.free();
				msgAvatar = t;
				msgAvatar.use();
			}

		}
	}

	public class Control {

		class PickMeLater {
			short itemId;
			byte type, count, meta;
			boolean todo = false;
		}

		public Actor dirPad;
		public CEButton autoSelection, attackButton, shortcutButton;
		public SlotBar inventorySlotBar;
		public SlotBar currentSlotBar;
		public SlotBar skillSlotBar;
		public CallBack inventoryBarBuilder;
		public CallBack skillBarBuilder;
		private final PickMeLater pickMeLater = new PickMeLater();
		public MiniMap miniMap;
		public boolean nearArrow;

		/**
		 * With skillSlotBar null, inventory next and previous become null, and selectSlotbar then
		 * ignores next and previous.
		 */
		void linkAllBars() {
			inventorySlotBar.next = skillSlotBar;
			inventorySlotBar.previous = skillSlotBar;
			if (skillSlotBar != null) {
				skillSlotBar.next = inventorySlotBar;
				skillSlotBar.previous = inventorySlotBar;
			}
		}

		public void nextSlot() {
			slotChanged = true;
			currentSlotBar.selectNextSlot();
		}

		public void previousSlot() {
			slotChanged = true;
			currentSlotBar.selectPreviousSlot();
		}

		/**
		 * Needs lastHPotzSlot set by useHPPotz. It unlocks the slot that useHPPotz locked.
		 */
		public void decreaseHPotzStock() {
			lastHPotzSlot.decreaseStock((byte) 1);
			lastHPotzSlot.lock = false;
			lastHPotzSlot = null;
		}

		public void decreaseMoonStoneStock() {
			lastMoonStoneSlot.decreaseStock((byte) 1);
			lastMoonStoneSlot.lock = false;
			lastMoonStoneSlot = null;
		}

		public void selectNextSlotbar() {
			selectSlotbar(currentSlotBar.next);
		}

		public void selectInventoryAndClearSkills() {
			selectSlotbar(inventorySlotBar);
			skillSlotBar = null;
			linkAllBars();
		}

		public void selectPreviousSlotbar() {
			selectSlotbar(currentSlotBar.previous);
		}

		/**
		 * The current bar is detached before the new one is attached, so only one bar is ever on
		 * the UI.
		 */
		public void selectSlotbar(SlotBar selected) {
			if (selected != null) {
				currentSlotBar.attach2UI(ui, false);
				currentSlotBar = selected;
				selected.attach2UI(ui, true);
				slotChanged = true;
			}
			
		}

		public void setDirPadToHome() {
			if (!Conf.isCtrlLeft()) {
				// In right-hand mode the pad sits above the attack button and overlaps its right
				// edge by half the pad width.
				controls.dirPad.setX(controls.attackButton.getX()
						+ controls.attackButton.getWidth()
						- controls.dirPad.getWidth()
						/ 2f);
				controls.dirPad.setY(controls.attackButton.getY()
						+ controls.attackButton.getHeight()
						+ controls.dirPad.getHeight() / 4f);
			} else {
				controls.dirPad.setX(Client.instance.getZoomWidth() / 8f);
				controls.dirPad.setY(Client.instance.getZoomHeight() / 4f);
			}
		}

		public boolean isInPad() {
			return false;
		}

		public Actor getPad() {
			return dirPad;
		}

		public float getPadX() {
			return dirPad.getX();
		}

		public float getPadY() {
			// Converts to a top-left origin: height 720, y 100 and pad height 200 give 420.
			return Gdx.graphics.getHeight()
					- (dirPad.getY() + dirPad.getHeight());
		}

		public boolean slotChanged = true;
		public PaddedIcons.Slot lastHPotzSlot = null;
		public PaddedIcons.Slot lastMoonStoneSlot = null;
		public PaddedIcons.Slot lastXPotzSlot = null;
		public long lastHPotzUsed;
		public long lastMoonUsed;
		public long lastXPotzUsed;

		public boolean useHPPotz(byte slotIdx) {
			long time = System.currentTimeMillis();
			// Cooldown of strictly more than 1000 ms, and the player must be alive. Stock is only
			// taken later, in decreaseHPotzStock.
			boolean doit = time - lastHPotzUsed > 1000
					&& Client.instance.getPlayerInfo().health > 0;
			if (doit) {
				lastHPotzSlot = inventorySlotBar.slots[slotIdx];
				lastHPotzSlot.lock = true;
				lastHPotzUsed = time;
				CharacterHall.soundHandler.potz.play();
			}
			return doit;
		}
		public boolean useXPPotz(byte slotIdx) {
			long time = System.currentTimeMillis();
			// Unlike HP potions, the item is used and the stock is taken at once.
			boolean doit = time - lastXPotzUsed > 1000;
			if (doit) {
				lastXPotzUsed = time;
				CharacterHall.soundHandler.potz.play();
				Client.instance.useItem(slotIdx);
				GameSpot.this.statFrame.refreshStats();
				inventorySlotBar.slots[slotIdx].decreaseStock((byte)1);
			}
			return doit;
		}

		public boolean useMoonStone(byte slotIdx) {
			long time = System.currentTimeMillis();
			boolean doit = time - lastMoonUsed > 1000;
			if (doit) {
				lastMoonStoneSlot = inventorySlotBar.slots[slotIdx];
				lastMoonStoneSlot.lock = true;
				lastMoonUsed = time;
				CharacterHall.soundHandler.enhance.play();
			}
			return doit;
		}

		public void bought(Sale sale, byte quantity) {
			CharacterHall.soundHandler.cash.play();
			int price = sale.price * quantity;
			Client.instance.character.gems -= price;
			GameSpot.this.statFrame.refreshStats();
			// Type 3 only goes into an empty slot with its meta, and quantity is ignored. Other
			// types are stacked by quantity.
			if (sale.itemType != 3)
				inventorySlotBar.addToBar(
						sale.itemId,
						sale.itemType,
						quantity);
			else
				inventorySlotBar.addToBarIfEmptySlot(
						sale.itemId,
						sale.itemType,
						sale.meta);
		}

		public void sold(Sale sale, byte quantity) {
			CharacterHall.soundHandler.cash.play();
			int price = sale.price * quantity;
			Client.instance.character.gems += price;
			GameSpot.this.statFrame.refreshStats();
			// Removed before the rebuild so the rebuilt bar no longer shows the sold stack.
			inventorySlotBar.remove(sale.slotIdx, quantity);
			rebuildInventory();
		}

		public void showBuyDlg(short sellerId) {
			// Opens only for the seller currently pending. Both choices clear lookigShop and close
			// the dialog.
			if (sellerId == pendingActionnable.id) {
				lookigShop = true;
				BuyDialog buyDlg = new BuyDialog(Client.instance
						.getPlayerInfo(sellerId).shop.getSales(), stampStyle, Client.instance
						.getXCenter(), Client.instance.getYCenter(), ui, gui) {
					@Override
					protected void do2ndChoice() {
						lookigShop = false;
						show(false, ioCtrller);
					}

					@Override
					protected void do1stChoice() {
						lookigShop = false;
						show(false, ioCtrller);
					}
				};
				buyDlg.show(true, ioCtrller);
			}
		}

		public void unLockSales(Sale[] sales) {
			for (int i = 0; i < sales.length; i++) {
				inventorySlotBar.slots[sales[i].slotIdx].lock = false;
			}

		}

		public void score() {
			if (skillSlotBar != null)
				skillSlotBar.scored = true;

		}

		public void rebuildSkills() {
			skillBarBuilder.doWhenEnded();
			// After a skill rebuild the inventory always becomes the current bar.
			if (inventorySlotBar != currentSlotBar) {
				controls.currentSlotBar.attach2UI(ui, false);
				currentSlotBar = inventorySlotBar;
				controls.currentSlotBar.attach2UI(ui, true);
			}
			controls.linkAllBars();
		}

		public void rebuildInventory() {
			// A visible inventory is detached before rebuilding and then attached again. The
			// inventory always ends up current.
			if (currentSlotBar == inventorySlotBar){
				currentSlotBar.attach2UI(ui, false);
			}
			inventoryBarBuilder.doWhenEnded();
			controls.linkAllBars();
			currentSlotBar = inventorySlotBar;
			currentSlotBar.attach2UI(ui, true);
			slotChanged = true;
		}

		public void used(byte slot) {
			controls.inventorySlotBar.slots[slot].decreaseStock((byte) 1);
			controls.inventorySlotBar.slots[slot].lock = false;
		}

		public void checkPostPonedPick() {
			if (pickMeLater.todo && pickMeLater.count > 0) {
				if (inventorySlotBar.addToBar(
						pickMeLater.itemId,
						pickMeLater.type,
						pickMeLater.count) == 0) {
					pickMeLater.todo = false;
				} else if (inventorySlotBar.addToBarIfEmptySlot(
						pickMeLater.itemId,
						pickMeLater.type,
						pickMeLater.meta) == 0)
					pickMeLater.todo = false;
			}
		}

		public void postPonePick(short itemId, byte slotTypeEquipment,
				byte meta, byte count) {
			// Only one pick is held, so a new one replaces any that is still pending.
			pickMeLater.count = count;
			pickMeLater.todo = true;
			pickMeLater.itemId = itemId;
			pickMeLater.type = slotTypeEquipment;
			pickMeLater.meta = meta;
		}
	}

	private enum STEP {
		SOCIAL, EXTANIM, EXTBANIM, INIT, ALPHA_WALKABLES, DISCARDED_ALPHA, DISCARDED_ALPHA_NL, WALKABLES, POSTPONED_EVENTS, EVENTS, SHADOW, HOOK, MOBS, PLAYERS, LOOTS, LOOTS_DECAL, LEVEL, ACTION, SELECTION, FX, FX_BONE, FX_BONE2, FX_MAGIC, FX_FIRE, FX_BLOOM, FXE, TRANSPARENT, UI, EPHEEMER, WEATHER, FX_ICE, FX_BORDER, ELECTRO, HALO, FX_DISCARD, DEFERED;
	}

	public static boolean tutoMode = false;

	public static GameInputController ioCtrller;

	public ChatAndTime chatAnTime;

	public boolean lookigShop = false;
	public Location challengePoint = null;

	public final Control controls = new Control();

	public Anim3D.ActionnableSentinel actionnableActors = new Anim3D.ActionnableSentinel(true);

	public Label.LabelStyle stampStyle;

	public int mapOrientCorrectness;

	public GLayer gui;
	public SGUI ui;

	public ClientMap gMap;
	public StatFrame statFrame;
	public int score;
	public Obj3D pendingActionnable;


}
