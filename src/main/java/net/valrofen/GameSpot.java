/*
 * Runs one map of the game. create() loads it in stages (map geometry, the player, mobs, level
 * zones, in-scene UI and sound) and returns its progress. The anonymous SGUI ui builds and draws
 * the 2D HUD, and render() draws each frame as a fixed sequence of shader passes while draining
 * the queued network events. Scene content lives in intrusive doubly linked lists headed by
 * sentinel nodes: players, mobs, loots, halos, FX players, emitters, actionables, selectables and
 * stamps. The add and remove helpers splice these lists, and render() walks each one until it
 * reaches a node whose next pointer is null. HUD listeners forward taps to the static ioCtrller,
 * and dispose() tears down meshes, sound and UI.
 */
package net.valrofen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Pool;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import net.britenix.CallBack;
import net.britenix.floods.FloodsException;
import net.britenix.util.ByteUtil;
import net.britenix.util.FileLineReader;
import net.britenix.util.StringUtil;
import net.britenix.util.struct.SmallArray;
import net.ce.CE;
import net.ce.CEButton;
import net.ce.CESoundHandler;
import net.ce.Chunk;
import net.ce.ClassMapper;
import net.ce.ClientMap;
import net.ce.GUI;
import net.ce.I18N;
import net.ce.Location;
import net.ce.Log;
import net.ce.Map;
import net.ce.MapCltDecoder;
import net.ce.MapCmpDecoder;
import net.ce.common.HeightMapZone;
import net.ce.gfx.Anim3D;
import net.ce.gfx.Browsable;
import net.ce.gfx.ExtLoader;
import net.ce.gfx.Extension3D;
import net.ce.gfx.FXEmitter;
import net.ce.gfx.Fx3D;
import net.ce.gfx.G3DScene;
import net.ce.gfx.GAnnounce;
import net.ce.gfx.GDecal;
import net.ce.gfx.GFrame;
import net.ce.gfx.GLayer;
import net.ce.gfx.GProgress;
import net.ce.gfx.GTelex;
import net.ce.gfx.GTexture;
import net.ce.gfx.HidableObj3D;
import net.ce.gfx.Obj3D;
import net.ce.gfx.PaddedIcons;
import net.valrofen.common.CSTE;
import net.valrofen.common.Equipment;
import net.valrofen.common.GameActor;
import net.valrofen.common.InventoryItem;
import net.valrofen.common.MutableActorInfo;
import net.valrofen.common.Sale;
import net.valrofen.common.SkillCfg;
import net.valrofen.gui.AdvDialog;
import net.valrofen.gui.ClanDialog;
import net.valrofen.gui.KeyboardFocusHelper;
import net.valrofen.gui.MenuDialog;
import net.valrofen.gui.S3DScene;
import net.valrofen.gui.SGUI;
import net.valrofen.gui.SlotBar;
import net.valrofen.gui.VKeyBoard;
import net.valrofen.gui.WorldMapDialog;
import net.valrofen.util.ClientActor;
import net.valrofen.util.Conf;
import net.valrofen.util.GameHelper;
import net.valrofen.util.InputManager;
import net.valrofen.util.LootArray;
import net.valrofen.util.Movement;
import net.valrofen.util.SocialInitiator;
import net.valrofen.util.SoundHandler;
import net.valrofen.util.VoIP;

@SuppressWarnings("boxing")
public class GameSpot extends S3DScene implements KeyboardFocusHelper.TextFieldFocusable {
	/**
	 * Static input controller, created by initController() and used by every nested dialog and
	 * button of the scene. dispose() only nulls its game field, not the reference itself, so code
	 * that keeps the controller must not assume a live scene behind it.
	 */
	public static GameInputController ioCtrller;
	/**
	 * Centred announcement banner. warn, annouce and stackAnnouce reposition it before each
	 * message.
	 */
	public GAnnounce annouce;
	/**
	 * Team scoreboard. It is created only for games whose info type is 3 and stays null otherwise.
	 */
	public BattleScore battle;
	public ChatAndTime chatAnTime;
	float d;
	public BrowsableDialog deathDlg;
	long delay;
	public ClientMap gMap;
	public GLayer gui;
	/**
	 * The label styles below are looked up by name from the skin in ui.create() and stay null
	 * until that method runs; stamps, the Target panel and the score numbers all draw with them.
	 */
	public Label.LabelStyle healStyle;
	public Label.LabelStyle hitStyle;
	public Info infoBar;
	public JoinClanDlg joinClan;
	/**
	 * Wall-clock time taken at the start of each normal frame. It is the clock for the 500 ms
	 * attack throttle, the item 40 throttle, the 6 s spell lock, the splash jitter in move() and
	 * the stall check in checkAlive().
	 */
	public long lastRendered;
	MapDlg mapDlg;
	MutableActorInfo pInfo;
	FileHandle s;
	public int score;
	public Label.LabelStyle stampStyle;
	public StatFrame statFrame;
	/**
	 * Actor hit by the last melee attack, set in attack(). attackCB reads it, so an attack must
	 * have set it first.
	 */
	public ClientActor tar;
	/**
	 * Panel for the selected actor. Its info field is the current selection (null when nothing is
	 * selected) and is read by skills, attacks, stamps and the ACTION pass.
	 */
	public Target target;
	public GTelex telex;
	public Label.LabelStyle uiRedStyle;
	public Label.LabelStyle uiStyle;
	public Label.LabelStyle worldStyle;
	public Label.LabelStyle xpStyle;
	/**
	 * When set, the next HUD render resets the hall state and moves the client to the HALL spot.
	 */
	public boolean restat = false;
	/**
	 * Holds the input widgets, the slot bars and the pending pick; ui.create() fills its fields.
	 */
	public final Control controls = new Control();
	/**
	 * Head of the name-stamp list. InfoStamp(true) also creates an empty tail stamp, so walks stop
	 * at the stamp whose next is null, and real stamps sit between the two sentinels.
	 */
	public final InfoStamp stamps = new InfoStamp(true);
	/**
	 * Animation lists for map extensions, filled by registrar.registerAnim. extra is drawn in the
	 * EXTANIM pass and extraBoned under the bone shader in the EXTBANIM pass.
	 */
	public Anim3D.AnimSentinel extra = new Anim3D.AnimSentinel(true);
	public Anim3D.AnimSentinel extraBoned = new Anim3D.AnimSentinel(true);
	/**
	 * Objects that react to the attack button when the player is close. initLevel appends map
	 * meshes to this list, the ACTION pass highlights the nearby ones, and the minimap marks those
	 * whose primary target lies between 1 and 59.
	 */
	public Anim3D.ActionnableSentinel actionnableActors = new Anim3D.ActionnableSentinel(true);
	/**
	 * One FX player list per shader: doFX draws each list with its shader and unlinks the players
	 * whose play() reports completion. A fresh Fx3D is created here because the inner sentinel
	 * class needs an enclosing instance.
	 */
	public Fx3D.FXPlayerSentinel fxPlayers = (new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxBonePlayers = (new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxEarlyPlayers = (new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxFirePlayers = (new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxMagicPlayers = (new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxElectricPlayers = (new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxDiscardPlayers = (new Fx3D()).new FXPlayerSentinel(true);
	/**
	 * Staged load progress returned by create(): 0, .1, .2, .3, .9 and finally 1, after which
	 * create() does no more work.
	 */
	float loading = 0.0F;
	final float CHAT_OFFSET = 25.0F;

	/**
	 * HUD stage sized to the zoomed resolution. Its create() builds every widget, and its render()
	 * places the name stamps before drawing the stage. The GameSpot constructor adds it to the
	 * input multiplexer.
	 */
	public SGUI ui = new SGUI(Client.instance.getZoomWidth(),
			Client.instance.getZoomHeight(), false) {

		private byte rebornIn = 5;
		// Scratch vectors for projecting each stamp's feet and head; reusing them keeps render()
		// from allocating per stamp per frame.
		final Vector3 v3 = new Vector3();
		final Vector3 v3_2 = new Vector3();

		// The order of steps matters here. The label styles come first because the Target panel
		// and the stamps draw with them, and the Target constructor assigns statFrame. The buttons
		// and dirPad must exist before ChatAndTime, whose constructor reads the positions of
		// dirPad and statFrame. The slot bars are built and attached last.
		public void create() {
			BitmapFont fnt = skin.getFont("default-font");
			// The shared default font is rescaled here, so zoom mode enlarges every label that
			// uses it by 25%.
			if (GUI.zoom)
				fnt.getData().setScale(1.25f);
			else
				fnt.getData().setScale(1.0f);
			// Skin.get throws when a style name is missing, so each of these names must exist in
			// the skin.
			stampStyle = skin.get("fixedlen", Label.LabelStyle.class);
			hitStyle = skin.get("hit", Label.LabelStyle.class);
			healStyle = skin.get("heal", Label.LabelStyle.class);
			xpStyle = skin.get("xp", Label.LabelStyle.class);
			uiStyle = skin.get("default", Label.LabelStyle.class);
			uiRedStyle = skin.get("uiRed", Label.LabelStyle.class);
			worldStyle = skin.get("world", Label.LabelStyle.class);

			annouce = new GAnnounce(true, worldStyle, 4.0f,this);
			annouce.setBold();

			infoBar = new Info("", uiStyle);
			// The info bar starts at the left overscan edge, one density-scaled step above the
			// bottom overscan.
			infoBar.setX(GUI.getLeftOverScan());
			infoBar.setY(GUI.getBottomOverScan() + GUI.FIT2DENSITY_20);

			// Besides building the panel, the Target constructor assigns statFrame, which later
			// widgets use to position themselves.
			target = new Target();

			// The attack button's face shows the game state: a question mark while an actionable
			// is within reach (nearArrow, set in render's ACTION pass), a dash icon while no
			// hostile is near the player (stamp.danger is false), and the attack texture
			// otherwise. The pressed overlay is drawn at 75% alpha, and the batch colour is then
			// reset to opaque so later HUD draws are not tinted.
			controls.attackButton = new CEButton(Client.buttonAttackTexture) {
				public void draw(Batch batch, float parentAlpha) {
					if (controls.nearArrow)
						batch.draw(Client.buttonQuestionTexture, getX(), getY(),
								controls.attackButton.getWidth(),
								controls.attackButton.getHeight());
					else if (!Client.instance.getPlayerInfo().stamp.danger)
						batch.draw(Client.buttonDashTexture, getX(), getY(),
								controls.attackButton.getWidth(),
								controls.attackButton.getHeight());
					else
						super.draw(batch, 1.0f);
					if (isPressed()) {

						batch.setColor(1.0f, 1.0f, 1.0f, 0.75f);
						batch.draw(Client.buttonCtrlDownTexture, getX(), getY(),
								controls.attackButton.getWidth(),
								controls.attackButton.getHeight());
						batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
					}
				}
			};
			// The pressed overlay uses the attack button's size, so the two buttons are expected
			// to be the same size.
			controls.autoSelection = new CEButton(Client.buttonAutoSelTexture) {
				public void draw(Batch batch, float parentAlpha) {
					super.draw(batch, 1.0f);
					if (isPressed()) {

						batch.setColor(1.0f, 1.0f, 1.0f, 0.75f);
						batch.draw(Client.buttonCtrlDownTexture, getX(), getY(),
								controls.attackButton.getWidth(),
								controls.attackButton.getHeight());
						batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
					}
				}
			};
			controls.autoSelection.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					ioCtrller.autoSelect();
				}
			});

			controls.attackButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					ioCtrller.attack();
				}
			});

			// The auto-select button hugs the right edge and the attack button sits one button
			// width to its left. With a width of 800, 100-pixel buttons and no overscan, they land
			// at x 695 and x 595.
			controls.autoSelection
					.setX(Client.instance.width
							- controls.autoSelection.getWidth()
							+ GUI.getRightOverScan() - 5.0f);
			controls.autoSelection.setY(GUI.getBottomOverScan());
			controls.attackButton
					.setX(Client.instance.width
							- 2.0f * controls.attackButton.getWidth()
							+ GUI.getRightOverScan() - 5.0f);
			controls.attackButton.setY(GUI.getBottomOverScan());

			// Draws nothing while isShortcutDisplayable() is false; that same call also parks the
			// button far to the right, so it stops catching taps.
			controls.shortcutButton = new CEButton(Client.buttonActiveSlotTexture) {
				public void draw(Batch batch, float parentAlpha) {
					if (isShortcutDisplayable()) {
						batch.draw(Client.buttonActiveSlotTexture, getX(), getY(),
								controls.attackButton.getWidth(),
								controls.attackButton.getHeight());

						// The shortcut face shows the icon of the inventory bar's first slot, 5
						// pixels above the button origin.
						controls.inventorySlotBar.iconsRef.drawIconHD(
								controls.inventorySlotBar.firstSlot, batch,
								controls.shortcutButton.getX(),
								controls.shortcutButton.getY() + 5);
					}
				}
			};

			controls.shortcutButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					// Checked again on click because the condition can change between the draw and
					// the tap.
					if (isShortcutDisplayable())
						ioCtrller.shortcut();
				}
			});

			// Placed on top of the auto-select button. isShortcutDisplayable() records this x the
			// first time it runs and restores it whenever the shortcut shows again.
			controls.shortcutButton.setX(Client.instance.width
					- controls.autoSelection.getWidth() + GUI.getRightOverScan()
					- 5.0f);
			controls.shortcutButton.setY(controls.autoSelection.getY()
					+ controls.autoSelection.getHeight());

			// steer
			if (GUI.android || fakeAndro) {
				// The steering pad exists only on touch builds or with fakeAndro. On desktop,
				// dirPad is an invisible actor with no hit area, so the positioning code below
				// still has an actor to place.
				controls.dirPad = new Button() {
					public void draw(Batch batch, float parentAlpha) {
						// Pad coordinates are refreshed on each draw, so the controller follows
						// the pad after it has been dragged or reset.
						ioCtrller.initCurrentPadCoord();
						batch.draw(Client.steerTexture, getX(), getY());
					}
				};
				controls.dirPad.addListener(new InputListener() {
					// Releasing the finger snaps the pad back home, ends the pad movement and
					// leaves PAD mode, so the next touchDown records a new centre.
					public void touchUp(InputEvent event, float x, float y,
							int pointer, int button) { 

						controls.setDirPadToHome();
						ioCtrller.endOfPadMove();
						ioCtrller.mode = GameInputController.CtrlMode.NONE;
					}

					// Returning true makes scene2d send the following drag and up events to this
					// listener. A second touchDown while already in PAD mode keeps the first
					// centre.
					public boolean touchDown(InputEvent event, float x, float y,
							int pointer, int button) {
						if (ioCtrller.mode == GameInputController.CtrlMode.PAD)
							return true;
						ioCtrller.mode = GameInputController.CtrlMode.PAD;
						ioCtrller.xCenter = x;
						ioCtrller.yCenter = y;

						return true;
					}

					public void touchDragged(InputEvent event, float x,
							float y, int pointer) {

						// Offsets are measured from the centre captured at touchDown, not from the
						// pad's current position.
						float dX = x - ioCtrller.xCenter;
						float dY = y - ioCtrller.yCenter;

						// A zero offset is skipped: atan(0/0) would be NaN, and there is no
						// direction to walk.
						if (dX == 0 && dY == 0)
							return;

						// Acute angle
						float alpha = (float) Math.toDegrees(Math.atan(Math
								.abs(dY) / Math.abs(dX)));

						// alpha starts as the acute angle atan(|dY|/|dX|) and is then mapped by
						// quadrant, with downward drags on the right giving the small angles. dX
						// 10, dY -10 stays 45; dX -10, dY -10 gives 135; dX -10, dY 10 gives 225;
						// dX 10, dY 10 gives 315. A zero dX divides to infinity, so atan gives 90,
						// and a straight drag with dY > 0 maps to 270.
						if (dX < 0) {
							if (dY < 0) {
								// This corresponds to 180 degree angle
								// decreasing until 90
								alpha = 180 - alpha;
							} else {
								// This corresponds to 180 degree angle
								// increasing until 270
								alpha += 180;
							}
						} else {

							if (dY > 0) {
								// This corresponds to 360 degree angle
								// decreasing until 270
								alpha = 360 - alpha;
							}
						}

						ioCtrller.moveToLocation(alpha);
						// Beyond 20 units from the centre, the pad drifts toward the finger by a
						// tenth of the offset scaled by (d - 20) / 20. At d 40, r is 1, so the pad
						// moves 10% of dX and dY per drag event.
						float d = (float) Math.sqrt(dX * dX + dY * dY);
						float r = (d - 20) / 20;
						if (d > 20) {
							controls.dirPad.setX(controls.dirPad.getX() + dX
									* r * 0.1f);
							controls.dirPad.setY(controls.dirPad.getY() + dY
									* r * 0.1f);
						}
					}
				});
			} else {
				// Desktop placeholder: hit returns null so it never takes input, and draw is
				// empty.
				controls.dirPad = new Actor() {

					@Override
					public Actor hit(float x, float y, boolean touchable) {
						return null;
					}

					public void draw(Batch batch, float parentAlpha) {
					}
				};
			}

			// Sized from the steering texture on every platform, because the chat layout and
			// setDirPadToHome read dirPad's size.
			controls.dirPad.setWidth(Client.steerTexture.getWidth());
			controls.dirPad.setHeight(Client.steerTexture.getHeight());
			// Home position: centred on the attack button's right edge, a quarter of the pad's own
			// height above that button. setDirPadToHome repeats this formula for right-handed
			// controls.
			controls.dirPad.setX(controls.attackButton.getX()
					+ controls.attackButton.getWidth()
					- controls.dirPad.getWidth() / 2.0f);
			controls.dirPad.setY(controls.attackButton.getY()
					+ controls.attackButton.getHeight()
					+ controls.dirPad.getHeight() / 4.0f);

			// Decorative frames over the buttons, each 23 pixels narrower and shorter than the
			// button it marks.
			final GFrame autoSelFrame = new GFrame(
					(int) controls.autoSelection.getX(),
					(int) controls.autoSelection.getY(),
					(int) controls.autoSelection.getWidth() - 23,
					(int) controls.autoSelection.getHeight() - 23, true);
			final GFrame attackFrame = new GFrame(
					(int) controls.attackButton.getX(),
					(int) controls.attackButton.getY(),
					(int) controls.attackButton.getWidth() - 23,
					(int) controls.attackButton.getHeight() - 23, true);
			// The shortcut frame sits one button height above auto-select and, like the shortcut
			// button, is drawn only while the shortcut is displayable.
			int sch = (int) controls.autoSelection.getHeight();
			final GFrame shortCutFrame = new GFrame(
					(int) controls.autoSelection.getX(),
					(int) controls.autoSelection.getY() + sch,
					(int) controls.autoSelection.getWidth() - 23, sch - 23,
					true) {
				public void draw(Batch batch, float parentAlpha) {
					if (isShortcutDisplayable())
						super.draw(batch, parentAlpha);
				}
			};

			chatAnTime = new ChatAndTime(skin);

			controls.miniMap = new MiniMap();
			// gui groups the bottom-right widgets, so dialogs and the virtual keyboard can detach
			// and reattach them as one layer.
			GameSpot.this.gui = new GLayer(controls.autoSelection, controls.attackButton,
					controls.shortcutButton, target, autoSelFrame, attackFrame,
					shortCutFrame);
			GameSpot.this.gui.attach(this);
			// On desktop the minimap is anchored near the right edge at y 150. On touch builds it
			// takes the pad's position, and this is the only place where the pad itself is added
			// to the stage.
			if (!GUI.android && !fakeAndro) {
				controls.miniMap.setX(Client.instance.getZoomWidth()
						- GUI.getLeftOverScan());
				controls.miniMap.setY(150);
			} else {
				controls.miniMap.setX(controls.dirPad.getX());
				controls.miniMap.setY(controls.dirPad.getY());
				addActor(controls.dirPad);
			}

			addActor(controls.miniMap);
			// showChal is an invisible, clickable hotspot that MiniMap.draw moves onto the
			// challenge marker.
			addActor(controls.miniMap.showChal);

			// Only games of info type 3 get the team scoreboard. The same type also switches the
			// camera to arena mode and colours the stamps by team.
			if (Client.instance.currentGame.info.i18nType == 3) {
				battle = new BattleScore();
				addActor(battle);
			}
			// Map 11 skips everything up to the closing brace before the timer: no telex, chat
			// field or chat buttons are added to the stage, and telex stays null.
			if (Client.instance.currentGame.info.i18nMap != 11) {
			// The two size arguments of the telex are 4 in HD and 5 otherwise when the zoomed
			// height is above 600 pixels, and 3 at 600 or below.
			if (Client.instance.getZoomHeight() > 600) {
				if (GUI.hd) {
					telex = new GTelex(chatAnTime.getX(), chatAnTime.getY() - 25
							+ GUI.getFLFSize(), getWidth() - chatAnTime.getX(),
							4, 4,this);
				} else {
					telex = new GTelex(chatAnTime.getX(), chatAnTime.getY() - 25
							+ GUI.getFLFSize(), getWidth() - chatAnTime.getX(),
							5, 5,this);
				}
			} else
				telex = new GTelex(chatAnTime.getX(), chatAnTime.getY() - 25
						+ GUI.getFLFSize(), getWidth() - chatAnTime.getX(), 3,
						3,this);
			addActor(telex);

			// Chat mode 2 starts the telex hidden; any other mode shows its minimal form.
			if (Conf.getChatMode() == 2) {
				telex.showNone();
			} else {
				telex.showMin();
			}
			addActor(chatAnTime.chat);
			addActor(chatAnTime.menu);
			if (Client.instance.currentGame.info.i18nType != 3)
				addActor(chatAnTime.www);

			// The gift button appears only on non-premium Android builds, for characters whose
			// slot-0 equipment is level 1 and whose weapon enhancement is under 100.
			if (GUI.android && !".premium".equals(Client.edit)) {
				if (Client.instance.character.getEquipped((short) 0).lvl == 1 &&
						Client.instance.character.getEhancementAtSlot(Client.instance.character.getWeaponSlot()) < 100 &&
						Client.instance.currentGame.info.i18nMap!=11){
					addActor(chatAnTime.gift);
				}
			}
			if(GUI.android)
				addActor(chatAnTime.keyboard);
			addActor(chatAnTime.msg);
			addActor(chatAnTime);}
			// This sits outside the map-11 block, so the countdown label is shown for every game
			// of info type 2 or above.
			if (Client.instance.currentGame.info.i18nType >= 2)
				addActor(chatAnTime.timer);
			// Respawn dialog with a single button. onShow starts a five-second countdown that draw
			// writes into the button, and the button rejoins only once the count reaches zero. In
			// type-3 games whose result is decided, the dialog hides itself on each frame and
			// locks respawn.
			deathDlg = new BrowsableDialog(Client.instance.getXCenter(),
					Client.instance.getYCenter(), this, GameSpot.this.gui,
					I18N.getGUILabel("gui.button.respawn"),
					I18N.getGUILabel("gui.button.respawn"),
					I18N.getGUILabel("gui.msg.respwan")) {
				boolean respawnLock = false;
				protected void do2ndChoice() {

				}

				long hourOfDeath;
				byte t;

				protected void do1stChoice() {
					if (t <= 0 && !respawnLock) {
						// Respawning drops the active jewel, and refreshStats runs before the
						// rejoin so the stat labels lose the jewel's bonus.
						Client.instance.character.jewel = 0;
						statFrame.refreshStats();
						Client.instance.joinGame(Client.instance.character.lastMap,
								Client.instance.character.lastSpawn);
						// t goes back to 5 after rejoining. With hourOfDeath already zero, nothing
						// counts it down again until the next onShow, so further taps do nothing.
						t = 5;
					}
				}

				public void draw(Batch batch, float parentAlpha) {
					super.draw(batch, parentAlpha);
					if (Client.instance.currentGame.info.i18nType == 3
							&& Client.instance.gameResult != 0) {

						respawnLock = true;
						show(false, ic);
					} else {
						respawnLock = false;
						if (hourOfDeath != 0) {
							// Whole seconds left: 2300 ms after death gives 5 - 2 = 3. From 5000
							// ms on, the result is 0 or less, the label returns to the respawn
							// text and hourOfDeath is cleared, which stops the countdown.
							t = (byte) (5 - (System.currentTimeMillis() - hourOfDeath) / 1000);
							if (t <= 0) {
								hourOfDeath = 0;
								choice1.setText(I18N
										.getGUILabel("gui.button.respawn"));
							} else
								choice1.setText("" + t);
						}
					}
				}

				protected void onShow() {
					hourOfDeath = System.currentTimeMillis();
					t = 5;
					super.onShow();
				}
			};

			deathDlg.monoChoice = true;

			// Clan invitation: accepting sends Y and refusing sends N, both with guild action 3.
			// Either choice closes the dialog and clears the client's invited flag.
			joinClan = new JoinClanDlg(Client.instance.getXCenter(),
					Client.instance.getYCenter(), this, GameSpot.this.gui,
					I18N.getGUILabel("gui.button.accept"),
					I18N.getGUILabel("gui.button.refuse"),
					I18N.getGUILabel("gui.msg.clan.join")) {

				protected void do2ndChoice() {
					Client.instance.guild("N", (byte) 3);
					joinClan.show(false, ic);
					Client.instance.invited = false;
				}

				@Override
				protected void do1stChoice() {
					Client.instance.guild("Y", (byte) 3);
					joinClan.show(false, ic);
					Client.instance.invited = false;
				}

			};

			// Travel confirmation. The map and spawn come from setMap and setSpawnSpot, which
			// goToSpawn calls; they are also stored as the character's respawn point before
			// joining.
			mapDlg = new MapDlg(Client.instance.getXCenter(),
					Client.instance.getYCenter(), this, GameSpot.this.gui,
					I18N.getGUILabel("gui.button.ok"),
					I18N.getGUILabel("gui.button.no"), "") {

				@Override
				protected void do2ndChoice() {
					show(false, ic);
				}

				@Override
				protected void do1stChoice() {
					Client.instance.character.lastMap = mapId;
					Client.instance.character.lastSpawn = spawnId;
					Client.instance.joinGame(mapId, spawnId);
				}
			};

			// The inventory bar must be built before the skill bar and before linkAllBars, which
			// dereferences inventorySlotBar. The inventory bar is the one selected at start.
			buildInventoryBar();
			buildSkillBar();

			controls.currentSlotBar = controls.inventorySlotBar;

			controls.linkAllBars();

			// Equipment locations are applied once the inventory bar exists, and only then is the
			// selected bar attached to the stage.
			Client.instance.character.setEquipmentsFromLocations();

			controls.currentSlotBar.attach2UI(this, true);
			addActor(infoBar);
			// Re-applies the pad's home position according to the left-handed control setting,
			// overriding the default placement above.
			controls.setDirPadToHome();
		}

		// The builder is kept in controls so rebuildSkills can rerun it after skills are saved. At
		// start it runs only when the character has skill points; otherwise skillSlotBar stays
		// null and the inventory bar has no neighbour.
		private void buildSkillBar() {
			controls.skillBarBuilder = new CallBack() {
				@Override
				public boolean doWhenEnded() {
					controls.skillSlotBar = new SkillLauncherBar(CharacterHall.iconCatalog,
							(byte) Client.instance.getSkillSlotsSize()) {

						@Override
						public void done() {
						}

						@Override
						public void drawWhenSelected(Batch g) {
							super.drawWhenSelected(g);
							// -1 marks the label position as not yet computed. The first selected
							// draw computes it once from the active frame width and caches it.
							if (skillLabelX == -1) {
								skillLabelX = activeActionFrame.getWidth()
										- GUI.FIT2DENSITY_15 + GUI.getLeftOverScan();
								skillLabelY = scoreOffset + GUI.getBottomOverScan()
										+ getY();
							}

							// The shared stampStyle font is scaled and coloured only for this
							// label, then set back to white (and to scale 1 in HD), because the
							// name stamps draw with the same font.
							if (GUI.hd) {
								stampStyle.font.setColor(0.0f, 0.0f, 0.0f, 1.0f);
								stampStyle.font.getData().setScale(0.8f, 0.8f);
								stampStyle.font.draw(g, "+" + firstSlot.number,
										skillLabelX - 10, skillLabelY
										+ PaddedIcons.ACTIVE_OFFSET + 10);
								stampStyle.font
										.setColor(1.0f, 1.0f, 1.0f, 1.0f);
								stampStyle.font.getData().setScale(1.0f, 1.0f);
							} else {
								stampStyle.font.setColor(0.0f, 0.0f, 0.0f, 1.0f);
								stampStyle.font.draw(g, "+" + firstSlot.number,
										skillLabelX, skillLabelY + PaddedIcons.ACTIVE_OFFSET
										+ 3.0f);
								stampStyle.font
										.setColor(1.0f, 1.0f, 1.0f, 1.0f);
							}
							g.setColor(1.0f, 1.0f, 1.0f, 1.0f);
						}
					};
					controls.skillSlotBar.addAllToBar((byte) 0,
							Client.instance.character.skills,
							Client.instance.character.skillPts);
					return false;
				}
			};
			if (Client.instance.character.getSkillPts() > 0)
				controls.skillBarBuilder.doWhenEnded();
		}

		// The inventory builder runs at once and again from rebuildInventory. It creates a bar
		// with one slot per inventory entry and overrides how slot contents are used, sold and
		// written back.
		private void buildInventoryBar() {
			controls.inventoryBarBuilder = new CallBack() {
				@Override
				public boolean doWhenEnded() {
					controls.inventorySlotBar = new SkillLauncherBar(
							CharacterHall.iconCatalog,
							(byte) Client.instance.character.inventories.length) {

						// A stack with a count of 0 or less is ignored before its content id is
						// looked at.
						@Override
						public void useCurrentSlotContent() {
							if (firstSlot.number > 0)
								useCurrentSlotContent(firstSlot.contentId);
						}

						// True while the trade dialog is open; useCurrentSlotContent refuses to
						// open another dialog until the trade dialog clears it.
						private boolean dlgDisplayed;

						private void useItem() {

							// Equipment (content type 3) passes even with content id 0. In far
							// mode, or for equipment, an unlocked slot opens a confirmation dialog
							// offering use/equip or trash. Otherwise only consumables (type 1)
							// fire, directly through triggerItem.
							if (firstSlot.contentId != 0
									|| firstSlot.contentType == 3) {
								if (Conf.isInvFarMode()
										|| firstSlot.contentType == 3) {

									if (!firstSlot.lock) {

										String lib;
										String act;
										if (firstSlot.contentType == 3) {

											lib = I18N
													.getGUILabel("gui.msg.wtdw")
													+ I18N.getAssetLabel("equip."
															+ firstSlot.contentId);
											act = I18N
													.getGUILabel("gui.button.equip");
										} else {
											lib = I18N
													.getGUILabel("gui.msg.wtdw")
													+ I18N.getAssetLabel("item."
															+ firstSlot.contentId);
											act = I18N
													.getGUILabel("gui.button.use");
										}

										BrowsableDialog dlg = new BrowsableDialog(
                                                Client.instance.getXCenter(),
                                                Client.instance.getYCenter(), GameSpot.this.ui, GameSpot.this.gui,
                                                act, I18N
														.getGUILabel("gui.button.trash"),
                                                lib) {

											@Override
											protected void do1stChoice() {

												useItemOrEquip();
												show(false, ioCtrller);
											}

											@Override
											protected void do2ndChoice() {
												Client.dropItem(firstSlot.idx);
												if (firstSlot.number > 1) {
													firstSlot.number = 1;
                                                    notifyStockUpdated(firstSlot);
												}
												show(false, ioCtrller);
											}
										};
										dlg.show(true, ioCtrller);
									}

								} else {

									if (firstSlot.contentType == 1) {
										triggerItem(firstSlot.contentId,
                                                firstSlot.idx);
									}
								}
							}
						}

						// Equipping swaps meshes and stats in a fixed order. The old piece's mesh
						// is dropped, its slot unlocked and its stats removed before the new piece
						// is attached, equipped and its stats added, so bonuses are not counted
						// twice. The new slot is locked, which keeps the use and sale paths from
						// touching it while it is worn.
						private void useItemOrEquip() {
							if (firstSlot.contentType == 3) {
								// The level requirement is checked before the model check, so an
								// under-level piece reports msg.badLvl even if it also does not
								// fit the character model.
								if (Equipment.getEquipment(firstSlot.contentId).lvl > Client.instance.character.lvl) {
									annouce(I18N.getGUILabel("msg.badLvl"));
									return;
								}
								if (Equipment.isEquippable(firstSlot.contentId,
										Client.instance.character.model)) {
									final Equipment oldEquipment;
									firstSlot.lock = true;
									short model = Equipment
											.getModel(firstSlot.contentId);
									oldEquipment = Client.instance.character
											.getEquipped(model);

									if (oldEquipment.isNotNone()) {
										Client.instance.getPlayerInfo().anim
												.disposeExtension(model);
										byte slotId = Client.instance.character
												.getEquipmentSlotIdx(model);

										slots[slotId].lock = false;
										Client.instance.character
												.removeStatForEquipment(oldEquipment);
										Client.instance.character
												.unequip(firstSlot.contentId);

									}
									Obj3D eo = CharacterHall.getEquipmentObj(
											Client.instance.character.model,
											firstSlot.contentId);

									Client.instance.getPlayerInfo().anim
											.setExtension(model, eo);
									Client.instance.getPlayerInfo().anim
											.showExtension(model, true);
									Equipment newEquip = Client.instance.character
											.equip(firstSlot.contentId);
									Client.instance.character
											.setEquipmentLocation(model,
													firstSlot.idx);

									// The bewitched flag comes from the meta of the slot now in
									// equipment location 0; render's PLAYERS pass reads it to add
									// the halo.
									Client.instance.getPlayerInfo().bewitched = slots[Client.instance.character.equipmentLocations[0]].meta == 100;
									Client.instance.character
											.addStatForEquipment(newEquip);
									CharacterHall.soundHandler.tick.play();
									statFrame.refreshStats();
									// The server is told last, after the local model, stats and
									// sound have been updated.
									Client.instance.useItem(firstSlot.idx);

								} else {

									annouce(I18N.getGUILabel("msg.badGender"));
								}

							} else
								triggerItem(firstSlot.contentId, firstSlot.idx);
						}

						// Gatekeeper for the inventory slot: nothing happens in menu mode, on an
						// empty slot or while the trade dialog is open. In games of info type 0, a
						// nearby actionable takes precedence and selling is offered; other game
						// types go straight to useItem().
						@Override
						public void useCurrentSlotContent(short contentId) {

							if (ioCtrller.menuMode)
								return;

							boolean validOne = firstSlot.contentId != 0
									|| firstSlot.contentType == 3;

							if ((!validOne)) {
								return;
							}
							if (dlgDisplayed)
								return;
							if (Client.instance.currentGame.info.i18nType == 0) {

								boolean inSale = Client.instance.getPlayerInfo().shop.open;
								Obj3D actacts = actionnableActors.nextActionable;
								// Walks the actionable list up to its tail sentinel, skipping the
								// player's own store. The first actionable within 10 units
								// decides: a primary target above 60 triggers attack(), and
								// anything else announces msg.TDFA and stops.
								while (actacts.nextActionable != null) {
									if (actacts != Client.instance
											.getPlayerInfo().store) {
										if (actacts
												.getClient2DDistance(Client.instance
														.getPlayerInfo().anim) < 10.0F) {
											if (actacts
													.getActionnablePrimayTarget() > 60) {
												attack();
												return;
											} else {
												annouce(I18N
														.getGUILabel("msg.TDFA"));
												return;
											}
										}
									}
									actacts = actacts.nextActionable;
								}

								// A locked slot announces that it cannot be sold; the condition
								// below then fails, so no dialog opens.
								if (firstSlot.lock)
									annouce(I18N
											.getGUILabel("msg.notSalable"));

								// The use/sell dialog needs an unlocked, non-empty slot and, while
								// the player's shop is open, room in that shop. A stack of 3 with
								// an open shop that is not full qualifies; with a full shop
								// nothing opens.
								if ((!firstSlot.lock && firstSlot.number > 0)
										&& (!inSale || (!firstSlot.lock && Client.instance
												.getPlayerInfo().shop
												.isNotFull()))) {
									String lib;
									String actlib;
									if (firstSlot.contentType == 3) {

										lib = I18N.getGUILabel("gui.msg.wtdw")
												+ I18N.getAssetLabel("equip."
														+ firstSlot.contentId);
										actlib = I18N
												.getGUILabel("gui.button.equip");
									} else {
										lib = I18N.getGUILabel("gui.msg.wtdw")
												+ I18N.getAssetLabel("item."
														+ firstSlot.contentId);
										actlib = I18N
												.getGUILabel("gui.button.use");
									}
									BrowsableDialog bd = new BrowsableDialog(
                                            Client.instance.getXCenter(),Client.instance.getYCenter(),
                                            GameSpot.this.ui, GameSpot.this.gui, actlib, I18N
													.getGUILabel("gui.button.sale"), lib) {

										@Override
										protected void do2ndChoice() {
											show(false, ioCtrller);
											displayTradeDlg();
										}

										@Override
										protected void do1stChoice() {

											// Far mode is switched off for the duration of the
											// call and restored afterwards, so any code that reads
											// Conf.isInvFarMode during the use sees direct mode.
											boolean lastMod = Conf
													.isInvFarMode();
											show(false, ioCtrller);
											Conf.setInvMode(false);
											useItemOrEquip();
											Conf.setInvMode(lastMod);

										}
									};

									bd.show(true, ioCtrller);
								}

							} else {

								useItem();
							}
						}

						// Opens the trade dialog for the current stack. Its second button either
						// drops the chosen quantity, sent as a chat command on channel 0 with the
						// previous channel restored afterwards, or lists the stack in the player's
						// shop at the given price.
						private void displayTradeDlg() {

							TradeDialog tradeDlg = new TradeDialog(
									getCurrentIcon(), firstSlot.number,
									stampStyle, Client.instance.getXCenter(),
									Client.instance.getYCenter(), GameSpot.this.ui, GameSpot.this.gui,
									I18N.getGUILabel("gui.button.cancel"),
									I18N.getGUILabel("gui.button.sell")) {

								@Override
								protected void do2ndChoice() {

									int price = getPrice();
									byte quty = getQuantity();
									if (trashMode) {
										int lastChannel = Conf.getChatMode();
										Conf.setChatChannel(0);
										Client.instance.say("!drop@"
												+ firstSlot.idx + ":" + quty);
										firstSlot.number -= quty;
										firstSlot.number++;
										notifyStockUpdated(firstSlot);
										Conf.setChatChannel(lastChannel);
										dlgDisplayed = false;
										show(false, ioCtrller);
									} else if (price > 0 && quty > 0) {
										InventoryItem ii = Client.instance.character.inventories[firstSlot.idx];
										Sale sale = new Sale(ii, price,
												Client.instance.getPlayerInfo().id,
												firstSlot.idx, quty);
										// The sale is added to the local shop before the server
										// call, and the slot is locked so it cannot be used or
										// listed again until unLockSales releases it when the shop
										// closes in move().
										Client.instance.getPlayerInfo()
												.add2Shop(firstSlot.idx, sale);
										Client.instance.forSale(firstSlot.idx,
                                                price, quty, (short) -1);
										controls.inventorySlotBar.firstSlot.lock = true;
										dlgDisplayed = false;
										show(false, ioCtrller);
									}
								}

								@Override
								protected void do1stChoice() {
									dlgDisplayed = false;
									show(false, ioCtrller);
								}
							};
							tradeDlg.show(true, ioCtrller);
							dlgDisplayed = true;
						}

						// Two-digit counts are shifted left so the number stays aligned over the
						// icon. Without HD, 12 draws at skillLabelX + 2 and 7 draws at skillLabelX
						// + 8.
						@Override
						public void drawWhenSelected(Batch g) {
							super.drawWhenSelected(g);
							if (skillLabelX == -1) {
								skillLabelX = activeActionFrame.getWidth()
										- GUI.FIT2DENSITY_15 + GUI.getLeftOverScan();
								skillLabelY = scoreOffset + GUI.getBottomOverScan()
										+ getY();
							}
							if (GUI.hd) {
								stampStyle.font.setColor(0.0f, 0.0f, 0.0f, 1.0f);
								stampStyle.font.getData().setScale(0.8f, 0.8f);
                                if (firstSlot.number > 9) {
                                    stampStyle.font.draw(g, "" + firstSlot.number,
                                            skillLabelX - GUI.FIT2DENSITY_10, skillLabelY
                                            + PaddedIcons.ACTIVE_OFFSET);
                                } else {
                                    stampStyle.font.draw(g, "" + firstSlot.number,
                                            skillLabelX, skillLabelY + PaddedIcons.ACTIVE_OFFSET);
                                }
								stampStyle.font.setColor(1.0f, 1.0f, 1.0f, 1.0f);
								stampStyle.font.getData().setScale(1.0f, 1.0f);
							} else {
								stampStyle.font.setColor(0.0f, 0.0f, 0.0f, 1.0f);
								if (firstSlot.number > 9) {
									stampStyle.font.draw(g,
											"" + firstSlot.number, skillLabelX
													+ 2, skillLabelY
													+ PaddedIcons.ACTIVE_OFFSET);
								} else {
									stampStyle.font.draw(g,
											"" + firstSlot.number, skillLabelX
													+ 8, skillLabelY
													+ PaddedIcons.ACTIVE_OFFSET);
								}
								stampStyle.font.getData().setScale(1.0f, 1.0f);
							}
							g.setColor(1.0f, 1.0f, 1.0f, 1.0f);
						}

						// Writes the slot back to the character's inventory entry. A count of zero
						// or less clears the item id and type, so the entry reads as empty.
						@Override
						public void notifyStockUpdated(PaddedIcons.Slot s) {
							InventoryItem item = Client.instance.character.inventories[s.idx];
							item.itemCount = s.number;
							if (item.itemCount <= 0) {
								item.itemId = 0;
								item.itemType = 0;
							} else {
								item.itemId = s.contentId;
								item.itemType = (byte) s.contentType;
							}
						}
					};
					// idx advances on every entry, empty or not, so bar slot indices equal
					// inventory indices; notifyStockUpdated and the server item calls use that
					// index.
					int idx = 0;
					for (InventoryItem item : Client.instance.character.inventories) {
						if (item.itemCount != 0) {
							controls.inventorySlotBar.setInBar(item.itemId,
									item.itemType, item.itemCount, idx);
							controls.inventorySlotBar.slots[idx].meta = item.meta;
							// Equipment sitting in either equipment location is locked, and the
							// use and sale paths above refuse locked slots.
							if (item.itemType == 3) {
								net.valrofen.common.Character chara = Client.instance.character;
								if (chara.getEquipmentSlotIdx((short) 0) == idx
										|| chara.getEquipmentSlotIdx((short) 1) == idx) {
									controls.inventorySlotBar.lock(idx);
								}
							}
						}
						idx++;
					}
					return true;
				}
			};
			controls.inventoryBarBuilder.doWhenEnded();
		}

		// Places each name stamp before the stage draws. The actor's feet and head (feet plus
		// maxHeight) are projected to the screen; the stamp is centred between the two x values,
		// 30 pixels above the head, and hidden when the feet fall off screen.
		public void render() {
			InfoStamp s = stamps.next;
			Anim3D chara;
			float yOffset;
			// Stops at the tail sentinel, whose next is null.
			while (s.next != null) {
				chara = s.info.anim;
				yOffset = s.info.maxHeight;
				v3.set(chara.x, chara.y, chara.z);
				GameSpot.this.cam.project(v3);
				v3_2.set(chara.x, chara.y + yOffset, chara.z);
				GameSpot.this.cam.project(v3_2);
				// Zoom pulls both points toward the screen centre by ZOOM_RATIO. With a width of
				// 800 and a ratio of 0.2, x 100 becomes 100 + (400 - 100) * 0.2 = 160.
				if (GUI.zoom) {
					v3.x = v3.x
							+ (Client.instance.width / 2 - v3.x)
							* GUI.ZOOM_RATIO;
					v3.y = v3.y
							+ (Client.instance.height / 2 - v3.y)
							* GUI.ZOOM_RATIO;

					v3_2.x = v3_2.x
							+ (Client.instance.width / 2 - v3_2.x)
							* GUI.ZOOM_RATIO;
					v3_2.y = v3_2.y
							+ (Client.instance.height / 2 - v3_2.y)
							* GUI.ZOOM_RATIO;
				}
				if ((v3.x > 0 && v3.x < Gdx.graphics.getWidth())
						&& (v3.y > 0 && v3.y < Gdx.graphics.getHeight())) {
					float f = v3.x - Client.instance.getZoomWidth() / 2.0f;
					float f1 = v3.y - Client.instance.getZoomHeight() / 2.0f;
					s.setX(((float) (v3_2.x + v3.x) / 2.0f) - s.halfSize
							+ GUI.getXZoomOffset());
					s.setY((v3_2.y + 30.0f) + GUI.getYZoomOffset());
					s.hidden = false;
				} else {
					s.hidden = true;

				}
				s = s.next;
			}

			// The info bar text is rebuilt only when a slot or bar change has set slotChanged.
			if (controls.slotChanged) {
				infoBar.setText(controls.currentSlotBar.getInfo(ioCtrller));
				controls.slotChanged = false;
			}

			super.render();
			// Restat: records the user for the hall, clears CharacterHall.initialized and the
			// character skin, switches to registration mode, and moves to the HALL spot with a
			// loading message.
			if (restat) {
				CharacterHall.restatUSR = Client.instance.getPlayerInfo().user;
				CharacterHall.initialized = false;
				Client.instance.character.skin = 0;
				LoginSpot.registerMode = true;
				Client.instance.goSpot(Client.Spot.HALL);
				Client.instance.loading.setMsg(I18N
						.getGUILabel("gui.msg.loading"));

			}
		}

		// Slot bar that also runs a cast. useCurrentSlotContent picks and checks a target and
		// starts the SKILL action. drawWhenSelected fills the cast bar and sends the spell when
		// the bar completes, and lock then blocks the bar for about 6 seconds.
		class SkillLauncherBar extends SlotBar {

			/**
			 * The cast bar is 150 by 20 at low density and 250 by 30 otherwise.
			 */
			private final short initSW() {

				return GUI.isLowDensity() ? (short) 150 : (short) 250;
			}

			private final short initSH() {
				return GUI.isLowDensity() ? (short) 20 : (short) 30;
			}

			private final short initHSW() {
				return (short) (initSW() / 2);
			}

			float castTime, castElapsed;

			public long spellSnd;

			public SkillLauncherBar(PaddedIcons.IconCatalog icons, byte slotNumber) {
				super(icons, slotNumber);

			}

			/**
			 * The cast bar is centred horizontally, a third of the screen height up, and shifted
			 * by the zoom offsets. On an 800-pixel screen, a 250-pixel bar starts at x 275.
			 */
			float scoreX = Client.instance.width / 2 - initSW() / 2
					+ GUI.getXZoomOffset();
			float scoreY = Client.instance.height / 3 + GUI.getYZoomOffset();
			GlyphLayout layout = new GlyphLayout();
			Label score;
			short percent;
			final short SCORE_WIDTH = initSW();
			final short SCORE_HEIGHT = initSH();
			final short HALH_SCORE_WIDTH = initHSW();
			int scoreOffset;

			/**
			 * Builds the percentage label with the skin's blood style. scoreOffset raises the
			 * count label: 21 at low density, otherwise 17 scaled to density.
			 */
			protected void init() {
				this.score = new Label("0 %",
						skin.get("blood", Label.LabelStyle.class));
				if(GUI.isLowDensity())
					scoreOffset = 21;
				else
					scoreOffset = GUI.fit2Density(17);
			}

			public TextureRegion powerBar = new TextureRegion(Client.power, 0,
					0, Client.power.getWidth(), Client.power.getHeight());

			/**
			 * Starts a cast from the first slot. contentId is the skill id, and rId = contentId -
			 * 1 indexes every SkillCfg table. The skill's rules first adjust the target. Then the
			 * slot, lock and statue states are checked, followed by range, map permission, party,
			 * cooldown and any existing buff. Only then is the SKILL action started and sent to
			 * the server.
			 */
			public void useCurrentSlotContent(short contentId) {

				scored = false;
				ClientActor pInfo = Client.instance.getPlayerInfo();
				// castTime is derived from the player's speed; drawWhenSelected measures
				// castElapsed against it.
				castTime = GameActor.getCastTime(pInfo.speed);
				castElapsed = 0.0f;

				byte rId = (byte) (contentId - 1);
				Obj3D nearest = null;
				// Skill 2 is refused against a targeted player who is falling (fall is not 0).
				if (contentId == 2
						&& target.isPlayerTargeted()
						&& target.info.fall != 0.0F) {
					annouce(I18N.getGUILabel("msg.TOOS"));
					return;
				} else {
					int i;
					// Self-only skills retarget the player, and skills barred from mobs also
					// retarget the player when a mob is selected.
					for (i = 0; i < SkillCfg.onlySelfTarget.length; i++) {
						if (contentId == SkillCfg.onlySelfTarget[i]) {
							target.select(Client.instance.getPlayerInfo());
							break;
						}
					}
					for (i = 0; i < SkillCfg.noMobTargetAllowed.length; i++) {
						if (contentId == SkillCfg.noMobTargetAllowed[i]
								&& target.info != null
								&& target.info.anim.type == Obj3D.TYPE.MOB) {
							target.select(Client.instance.getPlayerInfo());
							break;
						}
					}

					// With no target, skills listed in selfTargetIfNone use the player. Other
					// skills pick the nearest valid actor within 35 units, and nothing is selected
					// if none is found.
					if (target.info == null) {
						boolean self = false;
						for (i = 0; i < SkillCfg.selfTargetIfNone.length; i++) {
							if (contentId == SkillCfg.selfTargetIfNone[i]) {
								nearest = pInfo.anim;
								self = true;
								break;
							}
						}
						if (!self)
							nearest = findNearest(pInfo.anim, 35);
						if (nearest != null)
							target.select(Client.instance.getActorInfo(
									GameHelper.convertObjType2ActorType(nearest.type),
									nearest.id));

					} else if (target.info == Client.instance.getPlayerInfo()) {
						// When the player is selected but the skill forbids self-targeting, the
						// nearest actor within 35 units is chosen instead; if there is none, the
						// selection is cleared.
						for (i = 0; i < SkillCfg.noSelfTargetAllowed.length; i++)
							if (contentId == SkillCfg.noSelfTargetAllowed[i]) {
								nearest = findNearest(pInfo.anim, 35);
								if (nearest != null)
									target.select(Client.instance
											.getActorInfo(
                                                    GameHelper.convertObjType2ActorType(nearest.type),
                                                    nearest.id));
								else
									target.selectNone();
								break;
							}
					}
					// This check comes after the target selection, so an empty, locked or
					// statue-bound cast still changes the selection.
					if ((firstSlot.contentId == 0) || lock
							|| Client.instance.getPlayerInfo().statue)
						return;
					// && binds tighter than ||, so rId 4 passes on its own. Every other skill
					// needs a target close enough for the slot number and a map check that allows
					// the spell from the player's position to the target's.
					if (target.info != null && // if we have a target
                            SkillCfg.distCheckers[rId].isCloseEnoughClientSide(pInfo.anim,
                                    target.info.anim, firstSlot.number) && //and it's close enough
                            gMap.isSpellAllowed(pInfo.anim.x, pInfo.anim.z, pInfo.anim.y,
                                    target.info.anim.x, target.info.anim.z, target.info.anim.y)
                                    || rId == 4) { //OR the target is not needed
						if (chatAnTime.isTeamMate(target.info) &&
								SkillCfg.noPartyTargetAllowed[rId]
								) {
							annouce(I18N.getGUILabel("msg.CAT"));
						} else {
							// A running cooldown on this skill in the first icon category
							// announces msg.SOCD and stops the cast.
							if ((iconsRef.categories[0].getCoolDown(firstSlot.contentId) != 0.0f)) {
								annouce(I18N.getGUILabel("msg.SOCD"));
								return;
							} else {
								if (target.info.isAlreadyBuffed(rId)) {
									annouce(I18N
											.getGUILabel("game.msg.alreadyBuff"));
									return;
								}
								// The player turns toward the target unless the target is the
								// player.
								if (!target.isCurrentPlayer())
									Client.instance.getPlayerInfo().anim
											.rotateTo(
													target.info.anim.x,
													target.info.anim.z);

								Client.instance.getPlayerInfo().action = ClientActor.ActorAction.SKILL;
								Client.instance.spellCasting(
										Client.instance.getPlayerInfo().anim.x,
										Client.instance.getPlayerInfo().anim.z,
										Client.instance.getPlayerInfo().anim.y,
										Client.instance.getPlayerInfo().anim.rotation);
								Client.instance.getPlayerInfo().anim
										.smoothRun(4, true);

							}
						}
					} else
						annouce(I18N.getGUILabel("msg.TOOS"));
				}
			}

			/**
			 * Runs while the slot is selected and the player is in the SKILL action. progress =
			 * castElapsed / castTime / 4.5, so a 1 s castTime fills the bar in 4.5 s. castElapsed
			 * only advances inside this draw.
			 */
			public void drawWhenSelected(Batch g) {

				if (firstSlot.contentId != 0) {
					ClientActor pa = Client.instance.getPlayerInfo();
					if (ClientActor.ActorAction.SKILL == pa.action) {
						float progress = castElapsed / castTime / 4.5F;
						if (progress < 1 && !scored) {
							castElapsed += Gdx.graphics.getDeltaTime();

							// percent is cut down to a multiple of ten: progress 0.37 shows "30
							// %".
							percent = (short) (progress * 100.0F);
							percent -= percent % 10;
							score.setText((int) percent + " %");
						} else if (!lock && !pa.stamp.shield) {
							ClientActor info = target.info;

							if (info != null) {
								Obj3D obj = target.info.anim;

								if (obj != null) {
									lock = true;
									spellSnd = lastRendered;
									Client.reloadEffect.start();
									iconsRef.categories[0]
											.setCoolDown(SkillCfg.curCoolDown,
													firstSlot.contentId);
									iconsRef.categories[0]
											.registerCoolDownEffect(
													Client.coolDownIndic,
													Client.reloadEffects);
									int i = obj.type == Obj3D.TYPE.MOB ? 2
											: 0;
									Client.instance.spellCasted(
											obj.id, firstSlot.idx, (byte) i,
											progress);

								}

							}
						} else {
							// 6000 ms after the send, a living player is unlocked and returned to
							// the MOVE action.
							if ((lastRendered - spellSnd) > 6000L && pa.health > 0) {
								lock = false;
								pa.action = ClientActor.ActorAction.MOVE;
							}
						}
						layout.setText(score.getStyle().font, score.getText());
						score.setX(scoreX + HALH_SCORE_WIDTH - layout.width
								/ 2.0F);
						score.setY(scoreY
								- (SCORE_HEIGHT * 2 + 5));
						// powerBar shows SCORE_WIDTH * progress pixels of the power texture: 125
						// of 250 at half progress.
						powerBar.setRegion(0, (int) (16.0F * progress),
                                (int) (SCORE_WIDTH * progress), 5);
						score.draw(g, 1.0F);
						g.draw(Client.bar, scoreX - 15.0F, scoreY
								- GUI.fit2Density(7), (float) SCORE_WIDTH
								+ GUI.fit2Density(30), (float) SCORE_HEIGHT);
						g.draw(powerBar, scoreX, scoreY, powerBar
								.getRegionWidth(), GUI.fit2Density(5));
					}
				}
			}

		}

	};

	/**
	 * Receives the map-extension callbacks from ExtLoader.registerIfNeeded. obj must first be set
	 * to the mesh being processed, and yOffset lifts every FX player that these emitters schedule.
	 */
	private final ExtLoader.ExtRegister registrar = new ExtLoader.ExtRegister() {
		public void registerEmitter(Fx3D fx, byte numOfPlayer, float delay, float antropy) {
			FXEmitter fxe = new FXEmitter(fx, obj, numOfPlayer, delay, antropy) {

				@Override
				protected void count() {
					// we don't care about this emitter's inner counter
				}

				@Override
				protected void schedulePlayer(Fx3D.FXPlayer fxp) {
					fxp.anim.y += yOffset;
					addFxPlayer(fxp);
				}
			};
			GameSpot.this.registerEmitter(fxe);
		}

		// Extension animations start at the mesh position, unlocked, at alpha 2, looping animation
		// 0. They go into the boned or the plain extra list.
		public void registerAnim(Anim3D anim, boolean useBone) {
			anim.translateFrom(obj);
			anim.alpha = 2.0F;
			anim.lock = false;
			anim.run(0, true);
			if (useBone)
				add2AnimList(extraBoned, anim);
			else
				add2AnimList(extra, anim);
		}

		public Obj3D obj;

		public Obj3D getObj() {
			return obj;
		}

		public void setObj(Obj3D obj) {
			this.obj = obj;
		}

		// Light types 2, 3, 5 and 6 accumulate: the first call creates the multi-light ambiance
		// and a 16-entry light array, and later calls add a light to it. The cast expects the
		// ambiance already set to be of the same class, so a map must stick to one of these types.
		// Types 0, 4, 75 and any other value replace the ambiance outright.
		public void registerAmbiance(byte lightType, float x, float y, float z) {
			switch (lightType) {
			case 0:
				ambiance = new FireAmbiance(x, y, z);
				break;
			case 2:
				if (ambiance == null) {
					ambiance = new FireMultiAmbiance();
					lights = new PerspectiveCamera[16];
				}
				G3DScene.FireMultiAmbiance amb = (G3DScene.FireMultiAmbiance) ambiance;
				amb.addLight(x, y, z);
				break;
			case 3:
				if (ambiance == null) {
					ambiance = new FireMultiAmbianceZone();
					lights = new PerspectiveCamera[16];
				}
				G3DScene.FireMultiAmbianceZone ambz = (G3DScene.FireMultiAmbianceZone) ambiance;
				ambz.addLight(x, y, z);
				break;
			case 4:
				ambiance = new StickAmbiance(x, y, z);
				break;
			case 5:
				if (ambiance == null) {
					ambiance = new HardFireAmbiance();
					lights = new PerspectiveCamera[16];
				}
				G3DScene.HardFireAmbiance ambi = (G3DScene.HardFireAmbiance) ambiance;
				ambi.addLight(x, y, z);
				break;
			case 6:
				if (ambiance == null) {
					ambiance = new TorchAmbienceZone();
					lights = new PerspectiveCamera[16];
				}
				G3DScene.TorchAmbienceZone ambis = (G3DScene.TorchAmbienceZone) ambiance;
				ambis.addLight(x, y, z);
				break;
			case 75:
				ambiance = new GreenAmbiance();
				break;
			default:
				ambiance = new CleanAmbiance(x, y, z);
				break;
			}
		}

		// Attaches a new CESound with the given name and radius to src as its sound source.
		public void registerSound(Obj3D src, String name, float r) {
			CESoundHandler.CESound ceSnd = new CESoundHandler.CESound(name, r);
			src.sndSrc = ceSnd;
		}

		private float yOffset;

		public void setYoffset(float yOffset) {
			this.yOffset = yOffset;
		}

		public void registerDynaSound(String name, byte id) {
			CharacterHall.soundHandler.loadDyna(id, name);
		}

		// Same as registerEmitter, but the players go into the fire list, which is drawn with the
		// fire shader.
		public void registerFireEmitter(Fx3D fx, byte numOfPlayer, float delay, float antropy) {
			FXEmitter fxe = new FXEmitter(fx, obj, numOfPlayer, delay, antropy) {

				@Override
				protected void count() {
					// we don't care about this emitter's inner counter
				}

				@Override
				protected void schedulePlayer(Fx3D.FXPlayer fxp) {
					fxp.anim.y += yOffset;
					addFxPlayer(fxFirePlayers, fxp);
				}
			};
			GameSpot.this.registerEmitter(fxe);
		}

		// Bone emitters also slow their players with slowRate 12 and put them in the bone FX list
		// drawn in the FX_BONE2 pass.
		public void registerBoneEmitter(Fx3D fx, byte numOfPlayer, float delay, float antropy) {
			FXEmitter fxe = new FXEmitter(fx, obj, numOfPlayer, delay, antropy) {

				@Override
				protected void count() {
					// we don't care about this emitter's inner counter
				}

				@Override
				protected void schedulePlayer(Fx3D.FXPlayer fxp) {
					fxp.anim.y += yOffset;
					fxp.slowRate = 12.0F;
					addFxPlayer(fxBonePlayers, fxp);
				}
			};
			GameSpot.this.registerEmitter(fxe);
		}

	};

	/**
	 * Reused for projections. Vector3.prj returns the same vector, so the assignments below do not
	 * allocate.
	 */
	private Vector3 scope = new Vector3();
	private boolean adLoaded = false;
	Vector3 crossVector = new Vector3();
	final Vector3 UP = new Vector3(0, 1, 0);
	float crossDT = 0.0F;
	public short[] tarIds = new short[5];
	public byte[] tarTypes = new byte[5];
	public SmallArray multipleTargetAttack = new SmallArray((byte)5);

	/**
	 * Sends an attack on tar from the player's current position and facing; tar must already have
	 * been set by attack().
	 */
	public final CallBack attackCB = new CallBack() {
		@Override
		public boolean doWhenEnded() {
			Anim3D playerAnim = Client.instance.getPlayerInfo().anim;
			Client.instance.attack(playerAnim.x, playerAnim.z, playerAnim.y,
					playerAnim.rotation, tar.id, tar.type);
			return false;
		}
	};

	/**
	 * End-of-animation callback for melee swings. Unless the player is dead, it unlocks the
	 * animation and goes idle, or resumes running when a move key is still held.
	 */
	public final CallBack attackCallBack = new CallBack() {
		@Override
		public boolean doWhenEnded() {
			if (Client.instance.getPlayerInfo().action != ClientActor.ActorAction.DEAD) {
				if (ioCtrller.isNotMoveKeyPushed()) {
					Client.instance.getPlayerInfo().anim.lock = false;
					Client.instance.getPlayerInfo().action = ClientActor.ActorAction.IDLE;
					Client.instance.getPlayerInfo().anim.run(0, true);
				} else {
					Client.instance.getPlayerInfo().anim.lock = false;
					Client.instance.getPlayerInfo().action = ClientActor.ActorAction.MOVE;
					Client.instance.getPlayerInfo().anim.smoothRun(5, true);
				}
			}
			return false;
		}
	};

	/**
	 * Time of the last accepted attack; attack() ignores presses within 500 ms of it.
	 */
	long lastAtt = 0L;
	public ValrofenHandler psCtxt = null;
	/**
	 * Indexed by the shader byte of server FX data in ValrofenHandler.registerEmitter: 0 fire, 1
	 * discard, 2 electric, 3 default, 4 early, 5 magic.
	 */
	public Fx3D.FXPlayerSentinel[] shaderPlays = new Fx3D.FXPlayerSentinel[] {
			fxFirePlayers, fxDiscardPlayers, fxElectricPlayers, fxPlayers,
			fxEarlyPlayers, fxMagicPlayers };
	long lastFaith = 0L;
	InputMultiplexer im;

	/**
	 * Travel dialog. mapId and spawnId are filled by setMap and setSpawnSpot before show() is
	 * called.
	 */
	public abstract class MapDlg extends BrowsableDialog {
		byte mapId;
		byte spawnId;

		public MapDlg(int posX, int posY, GUI ui, GLayer gui,
				String Button1Label, String Button2Label, String message) {
			super(posX, posY, ui, gui, Button1Label, Button2Label, message);
			stickUp = true;
		}

		/**
		 * The level cap is added only when it is positive: a cap of 20 appends " (max lvl 20)".
		 */
		public void setMap(byte id) {
			this.mapId = id;
			String msg = I18N.getGUILabel("gui.msg.goto")
					+ I18N.getAssetLabel("game.map." + id);
			if (Client.instance.mapCaps[id] > 0)
				msg += " (" + "max lvl " + Client.instance.mapCaps[id] + ")";
			setMsg(msg);
		}

		public void setSpawnSpot(byte sid) {
			this.spawnId = sid;
		}
	}

	public abstract class JoinClanDlg extends BrowsableDialog {

		public JoinClanDlg(int posX, int posY, GUI ui, GLayer gui,
				String message) {
			super(posX, posY, ui, gui, message);
		}

		public JoinClanDlg(int posX, int posY, SGUI sgui, GLayer gui,
				String Button1Label, String Button2Label, String message) {
			super(posX, posY, sgui, gui, Button1Label, Button2Label, message);
		}

		/**
		 * Mirrors the last show() call, so callers can tell whether the invitation is on screen.
		 */
		public boolean displayed;

		@Override
		public void show(boolean b, GameInputController imputCtrller) {
			super.show(b, imputCtrller);
			displayed = b;
		}
	}

	/**
	 * ui is the first processor in the multiplexer; the game controller is added later by
	 * enableCtrller.
	 */
	public GameSpot(InputMultiplexer im) {
		this.im = im;
		im.addProcessor(ui);
	}

	/** Base weather*/
	public static final Weather sunny = new Weather() {
		// The default weather does nothing when run.
		@Override
		public void run() {}
	};
	/** water value per map **/
	public byte[]         waterMaps;
	/** brightness value per map **/
	public float[]        brightnessMaps;

	/**
	 * moveCross and selectedCircle are static. initInSceneUIElements loads them and dispose()
	 * frees them.
	 */
	public static Obj3D         moveCross;
	/** an on screen prompt surrounding the selected actor*/
	public static Obj3D         selectedCircle;
	/** Anim3D sentinel linking every player animations*/
	public Anim3D.AnimSentinel  players            = new Anim3D.AnimSentinel(true);
	/** Ambient sound*/
	public LoopingSnd           loopingSnd          = LoopingSnd.NONE;
	/** Current map weather*/
	public Weather              weather            = sunny;
	/** Mob templates used to produce new Anim3D mob**/
	public Anim3D[]         mobTemplates;

	Music  music;
	
	/**The zone clueing will be applied on objects*/
	ZoneGraph[]         zGraph;

	/**
	 * Per-zone render lists chained through Obj3D.nextObj, each headed by an empty Obj3D. next
	 * links the nodes built for the zone's linked zones, which the level and transparent passes
	 * walk after the zone itself.
	 */
	class ZoneGraph {
		/** linked zone*/
		ZoneGraph    next;
		/** all solid objects in the zone linked together */
		Obj3D objs           = new Obj3D();
		/** all alpha objects in the zone linked together*/
		Obj3D objAlphas      = new Obj3D();
		/** all selectable objects in the zone linked together*/
		Obj3D objWalkable      = new Obj3D();
		/** all selectable objects in the zone linked together*/
		Obj3D objAlphaWalkable      = new Obj3D();
		/** all discardable alpha objects in the zone linked together*/
		Obj3D objAlphaDiscarded      = new Obj3D();
		/** all non light discardable alpha objects in the zone linked together*/
		Obj3D objAlphaDiscardedNL      = new Obj3D();

		public ZoneGraph() {}
	}

	/**orientation correction read from the map extension file*/
	public int  mapOrientCorrectness;
	/**
	 * Home x of the shortcut button, captured on the first isShortcutDisplayable call; 0 means it
	 * has not been captured yet.
	 */
	float lastShortCutX;
	/**
	 * Define what to display in inGame shortCut component (and so as controllers
	 * that rely on theses component state).
	 * @return boolean true if gui component 'shortcuts' is visible
	 */
	public boolean isShortcutDisplayable(){
		// The shortcut shows only when all of these hold: left-handed controls, a game not of info
		// type 0, the skill bar (not the inventory) is current, and the first inventory slot holds
		// a consumable (type 1) with a positive count. When hidden, the button is moved 999 pixels
		// to the right of auto-select, out of reach of taps.
		boolean display=true;
		if(!Conf.isCtrlLeft() ||
				Client.instance.currentGame.info.i18nType==0 ||
				controls.currentSlotBar==null ||
				controls.currentSlotBar==controls.inventorySlotBar ||
				controls.inventorySlotBar==null ||
				controls.inventorySlotBar.firstSlot.contentType!=1 ||
				controls.inventorySlotBar.firstSlot.number<=0
				){
			display = false;
		}
		if(lastShortCutX==0f){
			lastShortCutX = controls.shortcutButton.getX();
		}
		if(!display){
			controls.shortcutButton.setX(999f+controls.autoSelection.getX());
		}else{
			controls.shortcutButton.setX(lastShortCutX);
		}
		return display;
	}
	
	/**
	 * Sets the current map weather according to i18nType
	 * @param i18nType int
	 */
	public void weather(int i18nType){
		// Type 1 is rain with its sound and the water texture; type 2 is the same emitter with no
		// sound and the blood texture; anything else is the no-op sunny weather. The texture is
		// set on the shared rain FX template.
		if(i18nType==1){
			weather = new Weather(CharacterHall.soundHandler.rain,this,CharacterHall.rainFX,Client.instance.getPlayerInfo().anim,(byte)15,0.012f,10.0f);
			CharacterHall.rainFX.animTemplate.texture = CharacterHall.waterRain;
		}else if(i18nType==2){
			weather = new Weather(null,this,CharacterHall.rainFX,Client.instance.getPlayerInfo().anim,(byte)15,0.012f,10.0f);
			CharacterHall.rainFX.animTemplate.texture = CharacterHall.bloodRain;
		}else{
			weather = sunny;
		}
	}
	

	private void outOfMenu() {
		ioCtrller.clear();
	}

	/**
	 * Called repeatedly by the loader. Each call does one stage and returns the new progress, and
	 * once it has returned 1, later calls only return 1. Every working call marks the game as not
	 * ready until the last stage sets it ready.
	 */
	@Override
	public float create() throws IOException {
		if (loading != 1) {
			// The water and brightness tables are parsed once from comma-separated asset labels
			// and indexed by map id. waterMaps holds the splash height used in move(), where 0
			// means no splashes; brightnessMaps holds each map's shader brightness.
			if(waterMaps == null){
				String[] waters = I18N.getAssetLabel("water").split(",");//throws NPE if water is not set
				waterMaps = new byte[waters.length];
				for (int i = 0; i < waters.length; i++) {
					waterMaps[i] = Byte.parseByte(waters[i]);
				}
			}
			if(brightnessMaps == null){
				String[] brightness = I18N.getAssetLabel("brightness").split(",");//throws NPE if brightness is not set
				brightnessMaps = new float[brightness.length];
				for (int i = 0; i < brightness.length; i++) {
					brightnessMaps[i] = Float.parseFloat(brightness[i]);
				}
			}
			Client.instance.setGameReady(false);
			// (int)(loading * 10) turns 0, .1, .2, .3 and .9 into stages 0, 1, 2, 3 and 9.
			switch((int)(loading*10)) {
			case 0:
				GameInputController.pin = false;
				Log.startTimer();
				loading = .1f;
				String mapName = I18N.getAssetLabel("game.map." + (int)Client.instance.currentGame.info.i18nMap);
				Client.instance.loading.setMsg(mapName);
				break;
			case 1:
				// pInfo is read here and used later by initCam, so the camera depends on stage 1
				// having run.
				pInfo = Client.instance.currentGame.players[Client.instance.playerId];
				initMap();
				loading = .2f;
				Log.time("init map");
				break;
			case 2:
				initPlayerAnim();
				buildPlayerStamp(pInfo.id);
				Log.time("init player");
				initMobTemplates();
				Client.instance.currentGame.initMobsAvatars();
				loading = .3f;
				Log.time("init mobs");
				break;
			case 3:
				initLevel();
				Log.time("init level");
				// Stage 3 jumps straight to .9, so stage 9 comes next.
				loading = .9f;
				break;
			case 9:
				initInSceneUIElements();
				super.create();
				// The camera zones come from the map's .cam asset, one entry per line.
				cam.initZones(CE.getAssetFileHandle(Conf.getMap(Client.instance.currentGame.info.i18nMap) + ".cam").readString().split("\n"));
				cam.setLastPosition(GameHelper.getPosition(getCurrentPlayer().anim));
				if(Client.instance.currentGame.info.i18nType == 3){
					getCam().arena();
				}
				loading = 1;
				
				// Soundtrack lookup order: a _link file names another sound asset; failing that, a
				// _loop file selects the looping pond sound; failing that, a sound named after the
				// map. Failures are only logged, so a map without audio still loads.
				try {
					FileHandle fh = CE.getAssetFileHandle("map_"+Client.instance.currentGame.info.i18nMap+"_link.333");
					if(fh.exists()){
						String link = FileLineReader.readContent(fh.file().getAbsolutePath()).trim();
						// The last four characters of the link file's content are dropped before
						// the rest is resolved as a sound name.
						link = link.substring(0,link.length()-4);
						fh = (GUI.getUIFileHandler(link,CE.AssetType.SOUND));
						startMusic(fh);
					}else{
						final FileHandle loopProps = CE.getAssetFileHandle("map_"+Client.instance.currentGame.info.i18nMap+"_loop.333");
						if(loopProps.exists()){
							loopingSnd = new LoopingSnd(CharacterHall.soundHandler.pond, 9f);
							//make first sound emitted
							loopingSnd.t = 8f;
						}else{
							fh = (GUI.getUIFileHandler("map_"+Client.instance.currentGame.info.i18nMap,CE.AssetType.SOUND));
							if(fh.exists()){
								startMusic(fh);
							} else {
								Log.log("No sound track for map " + Client.instance.currentGame.info.i18nMap, Level.WARNING);
							}
						}
					} 
				} catch (Exception e) {
					Log.log("Unable to load sound track",e,Level.WARNING);
				}
				Log.time("init ui");
				Client.instance.setGameReady(true);
			}
		}
		return loading;
	}

	private void startMusic(final FileHandle fh) {
		music = Gdx.audio.newMusic(fh);
		music.setLooping(true);
		music.setVolume(CESoundHandler.masterVolume);
		music.play();
	}

	/**
	 * One mob template per mob type. The mobs array gets 100 spare slots beyond mobNum.
	 */
	private void initMobTemplates() throws IOException {
		mobTemplates = new Anim3D[Client.instance.currentGame.mobTypes.length];
		for (int i = 0; i < Client.instance.currentGame.mobTypes.length; i++) {
			mobTemplates[i] = GameHelper.getMob(Client.instance.currentGame.mobTypes[i]);
		}
		Client.instance.currentGame.mobs = new ClientActor[Client.instance.currentGame.mobNum+100];
	}

	private void initMap() {
		//load common
		ByteBuffer bb = ByteBuffer.wrap(new byte[10240]);
		// The same 10240-byte buffer is filled first with the .cmp part (colliders, zones, height
		// maps) and then with the .clt part (meshes). Exceptions are printed, not rethrown, so
		// create() continues with whatever was loaded.
		gMap = new ClientMap();
		try {
			Map.readMapPartFile(CE.getAssetFileHandle(Conf.getMap(Client.instance.currentGame.info.i18nMap) + ".cmp").read(), bb);
			byte[] buff = bb.array();
			MapCmpDecoder mapCmpDecoder = new MapCmpDecoder(){
				@Override
				protected void zoneAndColisions(final ClassMapper[] colliders, final int width, final Chunk[][] map,final byte[][] zoneLinks, final HeightMapZone[] maps) throws FloodsException {
					try {
						gMap.loadCommon(colliders, width, map, zoneLinks, maps);
					} catch (final Exception e) {
						throw new FloodsException("Unable to load map", e);
					}
				}

				@Override
				public byte getMsgSize() {
					return 2;
				}
			};
			mapCmpDecoder.decode(buff);
		} catch (Exception e) {
			e.printStackTrace();
		}
		//load client
		try {
			Map.readMapPartFile(CE.getAssetFileHandle(Conf.getMap(Client.instance.currentGame.info.i18nMap) + ".clt").read(), bb);
			FileHandle ext = CE.getAssetFileHandle(Conf.getMap(Client.instance.currentGame.info.i18nMap) + ".ext");
			// The optional .ext file sets mapOrientCorrectness, which the minimap rotation, the
			// faith FX rotation and the attack jump-back all use.
			if(ext.exists()){
				mapOrientCorrectness = ExtLoader.load(ext);
			}
			byte[] buff = bb.array();
			MapCltDecoder mapCltDecoder = new MapCltDecoder(){
				@Override
				protected void meshes(final ClassMapper[] meshes, final short[][] meshZone) {
					gMap.loadClient(meshes, meshZone);
				}
				
				@Override
				public byte getMsgSize() {
					return 2;
				}
			};
			mapCltDecoder.decode(buff);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initInSceneUIElements() throws FileNotFoundException {
		
		// Every player already in the list becomes selectable; the list is walked up to its tail
		// sentinel.
		for (Anim3D player=players.nextAnim;player.nextAnim!=null;player=player.nextAnim) {
			add2SelectableActors(player);
		}
		
		moveCross = GameHelper.loadUIObj("move");
		// The move marker is turned 35 degrees about the up axis and doubled in scale, once, here.
		moveCross.freeRotation(UP,35);
		moveCross.updateModel();
		moveCross.scale = 2f;
		moveCross.alpha = 1.0f;
		
		selectedCircle = GameHelper.loadUIObj("selected");
		selectedCircle.scale = 2f;
		selectedCircle.alpha = 1;
	}

	/**
	 * rotate map meshes and create zones
	 */
	private void initLevel() {
		// rotate meshes:
		for (Obj3D obj : gMap.meshes) {
			// Each mesh is placed in world space and actionable meshes are appended to the
			// actionable list. Map extensions are then registered with registrar.obj set to the
			// mesh first; a missing extension is logged and skipped.
			obj.transform(obj.x, obj.z, obj.y, obj.rotation, obj.scale);
			if(obj.isActionable()){
				add2Actionables(obj);
			}
			try {
				registrar.setObj(obj);
				ExtLoader.registerIfNeeded(obj, registrar, obj.getMapExtId());
			} catch (IOException e1) {
				Log.log("Missing map extension",e1,Level.WARNING);
			}
		}
		// create zoneGraphs:
		zGraph = new ZoneGraph[gMap.meshZone.length];
		// zoneId is a byte, so zone indices above 127 would turn negative. Each zone gets its own
		// node, followed by one node per linked zone, chained through next.
		byte zoneId = 0;
		for (short[] meshIds : gMap.meshZone) {
			ZoneGraph zg = createGraphNode(meshIds);
			zGraph[zoneId] = zg;

			byte[] linkedZones = gMap.getLinkedZone(zoneId);
			if (linkedZones != null) {
				for (byte z : linkedZones) {
					zg.next = createGraphNode(gMap.meshZone[z]);
					zg = zg.next;
				}
			}
			zoneId++;
		}
	}
	
	private ZoneGraph createGraphNode(final short[] meshIds){
		// Null mesh ids give a null node. Actionable meshes are left out, since the ACTION pass
		// draws them. The rest are sorted by selectable % 10, then by alpha code: 1 is walkable
		// and 2 alpha walkable; otherwise alpha 1 is transparent, alpha 6 or 8 goes to a discarded
		// list with alpha reset to 0, and anything else is solid. A selectable of 21 counts as 1.
		ZoneGraph zg = null;
		if (meshIds != null) {
			zg = new ZoneGraph();
			Obj3D currO = zg.objs;
			Obj3D currAlpha = zg.objAlphas;
			Obj3D currWalk = zg.objWalkable;
			Obj3D currAlphaWalk = zg.objAlphaWalkable;
			Obj3D currAlphaDiscarded = zg.objAlphaDiscarded;
			Obj3D currAlphaDiscardedNL = zg.objAlphaDiscardedNL;
			for (short id : meshIds) {
				Obj3D obj = gMap.meshes[id];
				if(!obj.isActionable()){
					if(obj.selectable%10==1){
						currWalk.nextObj = obj;
						currWalk = obj;
					}else if(obj.selectable%10==2){
						currAlphaWalk.nextObj = obj;
						currAlphaWalk = obj;
					}else{
						if(obj.alpha == 1){
							currAlpha.nextObj = obj;
							currAlpha = obj;
						}else if(obj.alpha == 6){
							currAlphaDiscarded.nextObj = obj;
							currAlphaDiscarded = obj;
							obj.alpha = 0;
						}else if(obj.alpha == 8){
							currAlphaDiscardedNL.nextObj = obj;
							currAlphaDiscardedNL = obj;
							obj.alpha = 0;
						}else{
							currO.nextObj = obj;
							currO = obj;
						}
					}
				}
			}
		}
		return zg;
	}

	private void initPlayerAnim() throws IOException {
		ClientActor p = Client.instance.currentGame.players[Client.instance.playerId];
		//weapon not the same size as other body parts
		int i;
		// Body models in row 0 are resized to 0.6 and those in row 1 to 1. Equipment objects
		// alternate: 0.8 at even indices and 1 at odd ones, with a bounds check for an odd-length
		// array.
		for (i = 0; i < CharacterHall.charactersModels[0].length; i++) {
			CharacterHall.charactersModels[0][i].resize(.6f);
			CharacterHall.charactersModels[1][i].resize(1f);
		}
		for( i = 0; i < CharacterHall.allEquipmentObjs.length; i+=2 ){
			if(CharacterHall.allEquipmentObjs[i] != null){
				CharacterHall.allEquipmentObjs[i].resize(.8f);
			}
			if(i+1<CharacterHall.allEquipmentObjs.length && CharacterHall.allEquipmentObjs[i+1] != null){
				CharacterHall.allEquipmentObjs[i+1].resize(1f);
			}
		}
		p.anim = GameHelper.getCharacter(p);
		p.anim.id = p.id;
		p.anim.type = Obj3D.TYPE.PLAYER;
		p.anim.run(0);
		p.action = ClientActor.ActorAction.IDLE;
		p.mvt = new Movement(p);
		addPlayer(p);
		
		// Two extension slots: 0 holds the weapon and 1 the armour. Each is shown only while that
		// piece is equipped.
		p.anim.addExtension(new Extension3D[]{null,null});

		if (Client.instance.isWeaponEquipped()) {
			p.anim.setExtension((short)0,CharacterHall.allEquipmentObjs[Client.instance.character.equipments[0].skin].deepClone());
			p.anim.showExtension(0, true);
		}else{
			p.anim.showExtension(0, false);
		}
		
		if(Client.instance.isArmorEquipped()){
			Obj3D eo = CharacterHall.getEquipmentObj(p.model,Client.instance.character.equipments[1].id);
			p.anim.setExtension((short)1,eo);
			p.anim.showExtension(1, true);
		}else{
			p.anim.showExtension(1, false);
		}
		CESoundHandler.setAuditor(p.anim);
	}

	/**
	 * Inserts after the head sentinel. removePlayer unlinks a node but leaves its own pointers, so
	 * a node must not be removed twice.
	 */
	public Anim3D addPlayer(final ClientActor p) {
		p.anim.nextAnim = players.nextAnim;
		p.anim.previousAnim = players;
		players.nextAnim.previousAnim = p.anim;
		players.nextAnim = p.anim;
		return p.anim;
	}
	public Anim3D removePlayer(final ClientActor p) {
		p.anim.nextAnim.previousAnim = p.anim.previousAnim;
		p.anim.previousAnim.nextAnim = p.anim.nextAnim;
		return p.anim;
	}

	@Override
	protected void initCam() {
		// Camera with a 70-degree field of view, set up around the player's stored location (x, 0,
		// y); the light starts at the camera position.
		cam = new G3DScene.GameCam(70, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		cam.init(39.4f, 20, 34.39f, new Vector3(pInfo.location.x, 0, pInfo.location.y));
		light.position.set(cam.position);
	}

	/**
	 * Registers the game input controller in the input multiplexer.
	 */
	public void enableCtrller(){
		InputManager.add(im,ioCtrller);
	}
	
	@Override
	protected void initController() {
		ioCtrller = new GameInputController(this);
	}

	/**
	 * The Hidder in use for the current frame. render() resets it to HIDDER_ON, and the LEVEL pass
	 * stores whatever each isHidden call returns, so one object's result decides the test for the
	 * next.
	 */
	public static Obj3D.Hidder hidder;
	/**
	 * One decal reused for every loot billboard.
	 */
	private static final GDecal decal = new GDecal(3, 3, null, false, true, false);
	/**
	 * Render phases. render() stores the current one in step, so checkAlive can report where a
	 * stalled frame stopped.
	 */
	private static enum STEP {
		SOCIAL, EXTANIM, EXTBANIM, INIT, ALPHA_WALKABLES, DISCARDED_ALPHA, DISCARDED_ALPHA_NL, WALKABLES, POSTPONED_EVENTS, EVENTS, SHADOW, HOOK, MOBS, PLAYERS, LOOTS, LOOTS_DECAL, LEVEL, ACTION, SELECTION, FX, FX_BONE, FX_BONE2, FX_MAGIC, FX_FIRE, FX_BLOOM, FXE, TRANSPARENT, UI, EPHEEMER, WEATHER, FX_ICE, FX_BORDER, ELECTRO, HALO, FX_DISCARD, DEFERED
	}
	Texture adTexture;
	float bright;
	/**
	 * Loot data keyed by loot id; the LOOTS pass reads elapsed time and expiry from it.
	 */
	public final LootArray lootRefs = new LootArray(15);
	public boolean initCompleted;
	public Anim3D.AnimSentinel mobs = new Anim3D.AnimSentinel(true);
	public Anim3D.AnimSentinel loots = new Anim3D.AnimSentinel(true);
	public Anim3D lootDecals = Anim3D.createOverlayLinkedList();
	public Anim3D halos = Anim3D.getHaloLinkList();
	public Obj3D ephemerals = Obj3D.getLinkList();
	public Obj3D debugs = null;
	public Fx3D.FXPlayerSentinel bonePlayers = (new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxIcePlayers = (new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxBloomPlayers = (new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxBorderPlayers = (new Fx3D()).new FXPlayerSentinel(true);
	FXEmitter fxEmitts = FXEmitter.getSentinel();
	/**
	 * Index into zGraph of the zone being rendered; it starts at 1.
	 */
	byte currentZone = 1;
	/**
	 * The nearby actionable found by the last ACTION pass (the last qualifying one in list order),
	 * or null. attack() acts on it instead of attacking.
	 */
	public Obj3D pendingActionnable;
	private STEP step;
	private final Obj3D.Hidder HIDDER_ON = new Obj3D.Hidder() {
		@Override
		public Obj3D.Hidder isHidden(G3DScene.GameCam cam, Obj3D obj) {
			return obj.isHidingCam(hidder, cam);
		}
	};
	/**
	 * Three modes. In self-ad mode a full-screen panel replaces the HUD; while the ui is
	 * forwarding, only the ui draws; otherwise a full frame runs: movement and camera, network
	 * events, the passes in STEP order, and finally the HUD.
	 */
	@Override
	public void render() {

		// The panel is built once: the texture loads, the HUD is cleared, and an actor covering
		// the stage takes every tap through hit(), which returns null.
		if (Client.selfAd) {
			if (!adLoaded) {
				adTexture = GUI.loadTexture("ad");
				adLoaded = true;
				ui.clear();
				Actor ad = new Actor() {
					@Override
					public Actor hit(float x, float y, boolean touchable) {
						// The chat channel is switched to 0 for the command and then restored, the
						// same pattern the drop command uses.
						int lastChannel = Conf.getChatMode();
						Conf.setChatChannel(0);
						if (Client.rewardKind == 2) {
							Client.instance.say("!reward@" + Client.instance.checkStr);
						} else {
							Client.instance.say("!ad@" + Client.instance.checkStr);
						}
						Conf.setChatChannel(lastChannel);
						Client.reward = 0;
						// left half of the screen opens the store, right half restarts
						if (x < Client.instance.getXZoomCenter()) {
							Client.intentGooglePlay.doWhenEnded();
						} else {
							Client.intentRestart.doWhenEnded();
						}
						return null;
					}

					@Override
					public void draw(Batch batch, float delta) {
						batch.draw(adTexture, Client.instance.getXZoomCenter() - adTexture.getWidth() / 2 + 20, Client.instance.getYZoomCenter() - adTexture.getHeight() / 2);
					}
				};
				ui.addActor(ad);
			}
			super.render();
			ui.render();
		} else if (ui.isForwarding()) {
			// A new game has started (currentGame no longer holds this map's player): the ui
			// only takes the forward to the next spot.
			ui.render();
		} else {
			// pcChat requests focus for the chat field; it is cleared after one frame whether or
			// not the field is on the stage.
			if (ioCtrller.pcChat) {
				// Map 11 has no chat field: the focus stays, so the keys keep reaching the controller.
				if (chatAnTime.getStage() != null)
					ui.setKeyboardFocus(chatAnTime);
				ioCtrller.pcChat = false;
			}
			// idleTime is measured from the controller's last action.
			lastRendered = System.currentTimeMillis();
			idleTime = lastRendered - ioCtrller.lastAct;
			if (Client.instance.getPlayerInfo().action == ClientActor.ActorAction.MOVE) {
				Client.instance.getPlayerInfo().move(gMap, Gdx.graphics.getDeltaTime(), null);
			}
			cam.computeCam(currentZone, Client.instance.getPlayerInfo().anim);
			hidder = HIDDER_ON;
			// Danger is reset on each frame and recomputed by the MOBS and PLAYERS passes before
			// the HUD draws the attack button.
			Client.instance.getPlayerInfo().stamp.danger = false;
			HidableObj3D.inFrontOfCam = null;
			ambiance.startRenderingLoop();
			step = STEP.INIT;
			super.render();
			setSkyLight();
			Fx3D.bloomHandler.startCapture();
			doSkyBox();
			// Per-map brightness; a value of 0 makes the alpha walkables pass use 2.
			bright = brightnessMaps[Client.instance.currentGame.info.i18nMap];
			CharacterHall.hotClasses[3].call();
			step = STEP.ALPHA_WALKABLES;
			ZoneGraph graph = zGraph[currentZone];
			ZoneGraph zg = zGraph[currentZone];
			shaders.begin(shaders.alphaShader);
			if (bright == 0) {
				brightUnif = 2;
			} else {
				brightUnif = bright;
			}
			shaders.alphaShader.setUniformf("brightness", brightUnif);
			zg.objAlphaWalkable.isWalkable();
			setAmbiantLight(Client.instance.getPlayerInfo().anim);
			renderObjs(zg.objAlphaWalkable, zg);
			shaders.end();
			step = STEP.WALKABLES;
			zg = zGraph[currentZone];
			ambiance.beginShader(shaders);
			renderObjs(zg.objWalkable, zg);
			doFX(shaders.iceShader, STEP.FX_ICE, fxIcePlayers);
			doFX(shaders.alphaNLShader, STEP.FX_ICE, fxEarlyPlayers);
			step = STEP.POSTPONED_EVENTS;
			controls.checkPostPonedPick();
			// move the postponed events into the regular event queue
			GameNetEventCtrller.GameEvent nxtEvt;
			// Each postponed event is cut loose (next = null) after being queued, so the regular
			// queue does not inherit the old chain.
			for (GameNetEventCtrller.GameEvent evt = NetPlug.gameNetEvtCtrller.postponedEvents.next; evt != null; evt = nxtEvt) {
				nxtEvt = evt.next;
				NetPlug.gameNetEvtCtrller.events.add(evt);
				evt.next = null;
			}
			step = STEP.EVENTS;
			NetPlug.gameNetEvtCtrller.postponedEvents.next = null;
			GameNetEventCtrller.GameEvent ge = NetPlug.gameNetEvtCtrller.events.getFirst();
			// The event is removed in finally, so one that throws is still dropped and the queue
			// keeps moving. Before initCompleted, any event that is not a zone change or group
			// join is removed without being processed.
			while (ge != null) {
				try {
					// until init is completed only zone changes and group joins are processed
					if (initCompleted || ge instanceof GameNetEventCtrller.ZoneChanged || ge instanceof GameNetEventCtrller.JoinGroupEvent) {
						ge.process();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					NetPlug.gameNetEvtCtrller.events.removeFirst();
					ge = NetPlug.gameNetEvtCtrller.events.getFirst();
				}
			}
			// A from value starting with .M marks the challenge banner set by notifyChallenge. The
			// banner is cleared 8 s after it appeared unless isNotInTUto() is false, and social
			// events wait while it shows.
			if (infoBar.from != null && infoBar.from.startsWith(".M")) {
				if (System.currentTimeMillis() - infoBar.challengeTime > 8000 && isNotInTUto()) infoBar.challengeNotified();
			} else {
				Client.instance.socialPlug.processEvents(this, lastRendered);
			}
			// A social connection attempt older than 8 s is interrupted and the connecting flag
			// cleared; errors from either step are ignored.
			if (SocialInitiator.connecting && System.currentTimeMillis() - SocialPlug.lastConAttempt > 8000) {
				try {
					SocialInitiator.initiator.interrupt();
				} catch (Exception ex) {
				}
				try {
					SocialInitiator.connecting = false;
				} catch (Exception ex) {
				}
			}
			setProjectorLight();
			prepareRendering();
			step = STEP.SHADOW;
			// Shadows are drawn for players and mobs whose animation index is not 2 and whose spot
			// the map reports as shadowed.
			for (Anim3D currPlayer = players.nextAnim; currPlayer.nextAnim != null; currPlayer = currPlayer.nextAnim) {
				if (currPlayer.animIdx != 2 && gMap.isShadowed(currPlayer.x, currPlayer.z, currPlayer.y)) {
					currPlayer.renderShadow(shaders);
				}
			}
			Anim3D currMob;
			for (currMob = mobs.nextAnim; currMob.nextAnim != null; currMob = currMob.nextAnim) {
				if (currMob.animIdx != 2 && gMap.isShadowed(currMob.x, currMob.z, currMob.y)) {
					currMob.renderShadow(shaders);
				}
			}
			// Loots, actionables, mobs and other players are processed only after init. Before
			// that, only the bone shader is started, so the extras can still draw.
			if (initCompleted) {
				shaders.end();
				shaders.begin(shaders.ballShader);
				step = STEP.LOOTS;
				// Expired loots are unlinked and forgotten; detachFromList leaves the node's own
				// pointers, so the loop still reaches the next loot. Loots showing the first HD
				// item texture are also queued on the overlay list and drawn larger (4 by 4), 1.2
				// units above the ground.
				for (currMob = loots.nextAnim; currMob.nextAnim != null; currMob = currMob.nextAnim) {
					LootArray.LootData data = lootRefs.getData(currMob.id);
					currMob.elapsed = data.getElapsed(lastRendered);
					if (data.hasExpired(lastRendered)) {
						detachFromList(currMob);
						lootRefs.remove(currMob.id);
					} else {
						float yOff = 0.2f;
						decal.texture = currMob.texture;
						final int h = (int) decal.getSizeH();
						final int w = (int) decal.getSizeW();
						if (currMob.texture == CharacterHall.allItemsHD[0]) {
							// queue this loot for the overlay pass below
							currMob.previousDecalOverlay = lootDecals;
							currMob.nextDecalOverlay = lootDecals.nextDecalOverlay;
							lootDecals.nextDecalOverlay.previousDecalOverlay = currMob;
							lootDecals.nextDecalOverlay = currMob;
							yOff = 1.2f;
							decal.setSize(4, 4);
						}
						decal.setPosition(currMob.x, currMob.y + yOff, currMob.z);
						decal.lookAt(cam);
						decal.render(shaders.ballShader, 0);
						decal.setSize(h, w);
					}
				}
				shaders.end();
				shaders.begin(shaders.healShader);
				step = STEP.LOOTS_DECAL;
				// Each overlay node is unlinked right after it is drawn, so the list only lives
				// for this frame. The node keeps its next pointer, which lets the loop continue.
				for (currMob = lootDecals.nextDecalOverlay; currMob.nextDecalOverlay != null; currMob = currMob.nextDecalOverlay) {
					shaders.current.setUniformf("u_time", currMob.elapsed);
					selectedCircle.transform(currMob, 0, 2.5f);
					selectedCircle.render(shaders);
					currMob.nextDecalOverlay.previousDecalOverlay = currMob.previousDecalOverlay;
					currMob.previousDecalOverlay.nextDecalOverlay = currMob.nextDecalOverlay;
				}
				shaders.end();
				ambiance.beginShader(shaders);
				step = STEP.EPHEEMER;
				// Ephemerals whose owner is out of view are skipped; deferred ones are drawn
				// later, in the DEFERED pass.
				for (Obj3D ephemeer = ephemerals.nextObj; ephemeer.nextObj != null; ephemeer = ephemeer.nextObj) {
					if (ephemeer.owner == null || ephemeer.owner.isInView) {
						if (!ephemeer.defered) {
							ephemeer.render(shaders);
						}
					}
				}
				step = STEP.ACTION;
				Obj3D acts = actionnableActors.nextActionable;
				pendingActionnable = null;
				shaders.end();
				controls.nearArrow = false;
				// Actionables with a game action are highlighted within 9.5 units. Others within
				// 13 units that the player does not own are highlighted and clear the current
				// target. Each highlight sets nearArrow and pendingActionnable, so the last one in
				// list order wins. Far game-action objects still draw; other far objects draw only
				// when ephemeral.
				for (Obj3D actionnable = acts; actionnable.nextActionable != null; actionnable = actionnable.nextActionable) {
					boolean isGA = actionnable.hasGameAction();
					if (isGA) {
						if (actionnable.get3DDistance(Client.instance.getPlayerInfo().anim) < 9.5f) {
							shaders.begin(shaders.brightShader);
							prepareRendering();
							controls.nearArrow = true;
							actionnable.render(shaders);
							shaders.end();
							pendingActionnable = actionnable;
						} else {
							actionnable.render(shaders);
						}
					} else {
						if (actionnable.get3DDistance(Client.instance.getPlayerInfo().anim) < 13 && actionnable.owner != Client.instance.getPlayerInfo().anim) {
							target.selectNone();
							shaders.begin(shaders.brightShader);
							controls.nearArrow = true;
							prepareRendering();
							actionnable.render(shaders);
							shaders.end();
							pendingActionnable = actionnable;
						} else if (actionnable.isEphemeer()) {
							actionnable.render(shaders);
						}
					}
				}
				step = STEP.HOOK;
				CharacterHall.hotClasses[11].call();
				shaders.begin(shaders.boneShader);
				long now = System.currentTimeMillis();
				ClientActor pl = Client.instance.getPlayerInfo();
				step = STEP.MOBS;
				currMob = mobs.nextAnim;
				while (currMob.nextAnim != null) {
					// Mob ids go through a signed byte, so only ids 0 to 127 map unchanged: id 200
					// looks up -56.
					ClientActor ca = Client.instance.getMobInfo((short) ((byte) currMob.id));
					scope.set(ca.anim.x, ca.anim.y, ca.anim.z);
					scope = scope.prj(cam.combined);
					ca.sync.doWhenEnded(now);
					boolean onScreen;
					// On screen means the projected point lies within -1..1 on both axes; act()
					// receives this flag.
					if (Math.abs(scope.x) < 1 && Math.abs(scope.y) < 1) {
						onScreen = true;
					} else {
						onScreen = false;
					}
					ca.act(shaders, Gdx.graphics.getDeltaTime(), gMap, onScreen);
					// a living selectable mob close to the player puts him in danger
					if (onScreen && !pl.stamp.danger && ca.health > 0 && ca.selectable && ca.anim.getClient2DDistance(pl.anim) < 8.5f) pl.stamp.danger = true;
					currMob = currMob.nextAnim;
					ca.checkBuff();
					ca.instanceChecker.doIt(now);
				}
				step = STEP.PLAYERS;
				Anim3D currPlayer = players.nextAnim;
				while (currPlayer.nextAnim != null) {
					ClientActor ca = Client.instance.getPlayerInfo((short) ((byte) currPlayer.id));
					scope.set(ca.anim.x, ca.anim.y, ca.anim.z);
					scope = scope.prj(cam.combined);
					// A player with an open shop is posed once with the AFK pose for their model
					// and skin.
					if (ca.shop.open && !ca.anim.isPosed()) {
						ca.anim.setPose(CharacterHall.afks[ca.model][ca.skin]);
					}
					boolean onScreen;
					if (Math.abs(scope.x) < 1 && Math.abs(scope.y) < 1) {
						onScreen = true;
					} else {
						onScreen = false;
					}
					// A living, bewitched, unmounted player on screen with a visible weapon joins
					// the halo list and hides the weapon. The HALO pass draws the halo, shows the
					// weapon again and unlinks the player, so membership lasts one frame.
					if (ca.health > 0 && ca.bewitched && ca.anim.extVisibility[0] && onScreen && ca.mount == 0) {
						add2Bewitched(ca.anim);
						ca.anim.showExtension(0, false);
					}
					ca.act(shaders, Gdx.graphics.getDeltaTime(), gMap, onScreen);
					// Other living, non-teammate players within 8.5 units also put the player in
					// danger.
					if (onScreen && !pl.stamp.danger && ca != pl && ca.health > 0 && !chatAnTime.isTeamMate(ca) && ca.anim.getClient2DDistance(pl.anim) < 8.5f) {
						pl.stamp.danger = true;
					}
					currPlayer = currPlayer.nextAnim;
					ca.checkBuff();
				}
			} else {
				shaders.end();
				shaders.begin(shaders.boneShader);
			}
			step = STEP.EXTBANIM;
			Anim3D currExtra = extraBoned.nextAnim;
			renderExtra(currExtra);
			shaders.end();
			step = STEP.HALO;
			shaders.begin(shaders.haloShader);
			// Unlinking inside the loop works because the halo keeps its own nextHalo pointer.
			for (Anim3D halo = halos.nextHalo; halo.nextHalo != null; halo = halo.nextHalo) {
				halo.renderHalo(shaders);
				halo.showExtension(0, true);
				halo.previousHalo.nextHalo = halo.nextHalo;
				halo.nextHalo.previousHalo = halo.previousHalo;
			}
			shaders.end();
			ambiance.beginShader(shaders);
			setAmbiantLight(Client.instance.getPlayerInfo().anim);
			prepareRendering();
			step = STEP.LEVEL;
			final G3DScene.GameCam gcam = getCam();
			// Solid meshes of the zone and its linked zones. Each object's hiding result is
			// chained into the next through hidder.
			for (zg = zGraph[currentZone]; zg != null; zg = zg.next) {
				for (Obj3D o = zg.objs.nextObj; o != null; o = o.nextObj) {
					hidder = hidder.isHidden(gcam, o);
					o.render(shaders);
				}
			}
			// Debug carpets added by add2Debug are drawn where they stand.
			for (Obj3D debug = debugs; debug != null; debug = debug.nextObj) {
				debug.translate(debug.x, debug.y, debug.z);
				debug.render(shaders);
			}
			setProjectorLight();
			prepareRendering();
			shaders.end();
			shaders.begin(shaders.ballShader);
			step = STEP.SELECTION;
			if (target.info != null) {
				if (target.info.anim != null) {
					selectedCircle.translate(target.info.anim.x, target.info.anim.y, target.info.anim.z);
					selectedCircle.render(shaders);
				}
			}
			// The move marker shows only while running toward a clicked target; it also sets the
			// arrow position that StatFrame draws.
			if (Client.instance.getPlayerInfo().mvt.state == Movement.MvtState.RUN && Client.instance.getPlayerInfo().mvt.clickedTarget) displayMoveMarker(shaders);
			setProjectorLight();
			prepareRendering();
			step = STEP.TRANSPARENT;
			zg = zGraph[currentZone];
			shaders.end();
			// The transparent pass picks its brightness from the map value: 1.85 gives code 2,
			// 1.87 gives code 1, and anything else gives code 3 with brightness 1.15. The exact
			// comparison matches because Float.parseFloat of "1.85" yields the same float as the
			// literal 1.85f.
			if (bright == 1.85f) {
				brightUnif = 1.85f;
			} else
				if (bright == 1.87f) {
					brightUnif = 1.87f;
				} else {
					brightUnif = 1.15f;
				}
			shaders.begin(shaders.alphaShaderLvl);
			if (bright == 1.85f) {
				shaders.alphaShaderLvl.setUniformi("u_bright", 2);
			} else if (bright == 1.87f) {
				shaders.alphaShaderLvl.setUniformi("u_bright", 1);
			} else {
				shaders.alphaShaderLvl.setUniformi("u_bright", 3);
			}

			for (; zg != null; zg = zg.next) {
				for (Obj3D o = zg.objAlphas.nextObj; o != null; o = o.nextObj) {
					o.render(shaders);
				}
			}
			// The FX lists are drawn in a fixed order: bone, default, electric, discard, fire,
			// magic, bloom, border. Fire and magic use a time step of 100 instead of 10 when
			// GUI.isWR() holds.
			doFX(shaders.boneShader, STEP.FX_BONE, bonePlayers);
			doFX(shaders.alphaNLShader, STEP.FX, fxPlayers);
			doFX(shaders.electricShader, STEP.ELECTRO, fxElectricPlayers);
			doFX(shaders.ballShader, STEP.FX_DISCARD, fxDiscardPlayers);
			doFX(shaders.fireShader, STEP.FX_FIRE, fxFirePlayers, GUI.isWR() ? 100f : 10f);
			doFX(shaders.magicShader, STEP.FX_MAGIC, fxMagicPlayers, GUI.isWR() ? 100f : 10f);
			doFX(shaders.bloomShader, STEP.FX_BLOOM, fxBloomPlayers);
			doFX(shaders.borderShader, STEP.FX_BORDER, fxBorderPlayers);
			shaders.begin(shaders.alphaNLShader);
			step = STEP.DEFERED;
			for (Obj3D ephemeer = ephemerals.nextObj; ephemeer.nextObj != null; ephemeer = ephemeer.nextObj) {
				if (ephemeer.owner == null || ephemeer.owner.isInView) {
					if (ephemeer.defered) {
						ephemeer.render(shaders);
					}
				}
			}
			step = STEP.EXTANIM;
			currExtra = extra.nextAnim;
			renderExtra(currExtra);
			shaders.end();
			shaders.begin(shaders.projTexShader);
			step = STEP.FXE;
			// play the emitters and unlink the ones that have finished
			for (FXEmitter fxe = fxEmitts.next; fxe.next != null; fxe = fxe.next) {
				if (fxe.play(Gdx.graphics.getDeltaTime())) {
					fxe.next.previous = fxe.previous;
					fxe.previous.next = fxe.next;
					fxe.terminate();
				}
			}
			setAmbiantLight(Client.instance.getPlayerInfo().anim);
			prepareRendering();
			step = STEP.WEATHER;
			if (!weather.running) {
				weather.run();
			}
			loopingSnd.play();

			// An object found in front of the camera is force-rendered with the ifoc shader.
			if (HidableObj3D.inFrontOfCam != null) {
				shaders.end();
				shaders.begin(shaders.ifocShader);
				HidableObj3D.inFrontOfCam.forceRender(shaders);
			}
			// The discarded alpha meshes (alpha codes 8 and 6 in createGraphNode) are drawn after
			// the effects, the no-light list first.
			step = STEP.DISCARDED_ALPHA_NL;
			zg = zGraph[currentZone];
			shaders.end();
			shaders.begin(shaders.alphaNLShader);
			renderObjs(zg.objAlphaDiscardedNL, zg);
			step = STEP.DISCARDED_ALPHA;
			zg = zGraph[currentZone];
			shaders.end();
			shaders.begin(shaders.alphaShader);
			renderObjs(zg.objAlphaDiscarded, zg);
			doFX(shaders.boneFXShader, STEP.FX_BONE2, fxBonePlayers);
			Fx3D.bloomHandler.render();
			playerHeight = Client.instance.getPlayerInfo().anim.y;
			step = STEP.UI;
			// 999 marks a pending steering request: walk to the farthest point in that direction
			if (cam.steering == 999) {
				// The request is cleared before moving, so it is handled only once. The direction
				// comes from the controller and the camera angle.
				cam.steering = 0;
				Anim3D anim = Client.instance.getPlayerInfo().anim;
				Vector3 v3 = gMap.getFarthestPoint4DirectionAccordingToCamRotation(anim.x, anim.z, anim.y, ioCtrller.computeDirection(), getCam().angle);
				ioCtrller.moveToLocation(v3, false, false);
			}
			shaders.end();
			ui.render();
		}
	}

	public Anim3D.SelectableSentinel selectableActors = new Anim3D.SelectableSentinel(true);
	Obj3D ground;
	public List<Obj3D> walkables = new ArrayList<>(100), road = new ArrayList<>(100);
	public static Texture ghost;
	float arrowX, arrowY, brightUnif;
	/**
	 * Draws the move cross and places the goTo arrow above it. crossDT loops from 0 to 0.5 s and
	 * the arrow falls from 50 pixels above the cross down to it, so at 0.25 s the arrow sits 25
	 * pixels up.
	 */
	private void displayMoveMarker(G3DScene.ShaderCtxt shaders) {
		moveCross.render(shaders);
		crossVector.set(moveCross.x, moveCross.y, moveCross.z);
		cam.project(crossVector);
		if (GUI.zoom) {
			crossVector.x = crossVector.x + ((Client.instance.width / 2) - crossVector.x) * GUI.ZOOM_RATIO;
			crossVector.y = crossVector.y + ((Client.instance.height / 2) - crossVector.y) * GUI.ZOOM_RATIO;
		}
		arrowX = crossVector.x - 7 + GUI.getXZoomOffset();
		crossDT += Gdx.graphics.getDeltaTime();
		if (crossDT > 0.5) {
			crossDT = 0f;
		}
		arrowY = crossVector.y + 50 - 100 * crossDT + GUI.getYZoomOffset();
	}

	/**
	 * False only on maps 2 and 4 while challenge 1 of that map is below 100.
	 */
	private boolean isNotInTUto() {
		return (Client.instance.currentGame.info.i18nMap != 2 || Client.instance.character.challenges[Client.instance.currentGame.info.i18nMap][1] >= 100) && (Client.instance.currentGame.info.i18nMap != 4 || Client.instance.character.challenges[Client.instance.currentGame.info.i18nMap][1] >= 100);
	}

	/**
	 * Prepends to the halo list; the HALO pass empties the list on each frame.
	 */
	private void add2Bewitched(Anim3D o) {
		o.previousHalo = halos;
		o.nextHalo = halos.nextHalo;
		halos.nextHalo.previousHalo = o;
		halos.nextHalo = o;
	}

	private void doFX(ShaderProgram s, STEP fxStep, Fx3D.FXPlayer fxSentinel) {
		doFX(s, fxStep, fxSentinel, 10f);
	}

	/**
	 * u_time is the player's elapsed time times tStep, u_origin is passed as x, z, y, and u_h is
	 * the height. Finished players are unlinked and released, and the loop continues from their
	 * kept next pointer.
	 */
	private void doFX(ShaderProgram s, STEP fxStep, Fx3D.FXPlayer fxSentinel, float tStep) {
		shaders.begin(s);
		prepareRendering();
		step = fxStep;
		for (Fx3D.FXPlayer fxp = fxSentinel.next; fxp.next != null; fxp = fxp.next) {
			s.setUniformf("u_time", fxp.elapsed * tStep);
			s.setUniformf("u_origin", fxp.anim.x, fxp.anim.z, fxp.anim.y);
			s.setUniformf("u_h", fxp.anim.y);
			fxp.anim.alpha = 2f;
			if (fxp.play(shaders)) {
				fxp.next.previous = fxp.previous;
				fxp.previous.next = fxp.next;
				fxp.released();
			}
		}
		shaders.end();
	}

	/**
	 * Prepends a carpet clone at loc to the debug list. That list has no sentinel: debugs is null
	 * when the list is empty.
	 */
	public void add2Debug(Location loc) {
		Obj3D debug = CharacterHall.carpet.clone();
		debug.setFrom(loc);
		if (debugs == null) {
			debugs = debug;
		} else {
			debug.nextObj = debugs;
			debugs = debug;
		}
	}

	/**
	 * Only started extras are drawn. Off-screen ones are inhibited around the update and draw but
	 * are still animated and transformed.
	 */
	private void renderExtra(Anim3D currExtra) {
		while (currExtra.nextAnim != null) {
			scope.set(currExtra.x, currExtra.y, currExtra.z);
			scope = scope.prj(cam.combined);
			boolean isOutOfSight = Math.abs(scope.x) > 1 || Math.abs(scope.y) > 1;
			if (currExtra.isStarted()) {
				if (isOutOfSight) {
					currExtra.inhibates();
					currExtra.animateAndTransform();
					currExtra.render(shaders);
					currExtra.disinhibates();
				} else {
					currExtra.animateAndTransform();
					currExtra.render(shaders);
				}
			}
			currExtra = currExtra.nextAnim;
		}
	}

	private ZoneGraph renderObjs(Obj3D root, ZoneGraph zg) {
		return renderObjs(root, zg, false);
	}

	/**
	 * Objects using the dirt.666 texture are drawn with brightness 1.99, and the uniform is reset
	 * to brightUnif after every object.
	 */
	private ZoneGraph renderObjs(Obj3D root, ZoneGraph zg, boolean debug) {
		while (zg != null) {
			Obj3D o = root.nextObj;
			while (o != null) {
				if ("dirt.666".equals(o.textName)) {
					shaders.current.setUniformf("brightness", 1.99F);
				}
				o.render(shaders);
				shaders.current.setUniformf("brightness", brightUnif);
				o = o.nextObj;
			}
			zg = zg.next;
		}
		return zg;
	}

	private void doSkyBox() {
	}

	public Anim3D getPlayer() {
		return getPlayer(Client.instance.playerId).anim;
	}

	public G3DScene.GameCam getCam() {
		return cam;
	}

	/**
	 * Returns walkables within 35 units, plus any scaled above 2 whatever their distance.
	 */
	public List<Obj3D> getWalkablesAround(Anim3D anim) {
		getWalkablesForZone();
		ArrayList<Obj3D> ret = new ArrayList<>(20);
		for (int i = 0; i < walkables.size(); i++) {
			Obj3D o = walkables.get(i);
			if (o.getClient2DDistance(anim) < 35 || o.scale > 2) {
				ret.add(o);
			}
		}
		return ret;
	}

	/**
	 * Filled lazily, once, for the current zone and its linked zones, and kept until
	 * clearWalkables empties it; road is filled in the same pass.
	 */
	public List<Obj3D> getWalkablesForZone() {
		if (walkables.size() == 0) {
			addAllWalkable4Zone((short) currentZone);
			byte zones[] = gMap.getLinkedZone(currentZone);
			if (zones != null) {
				for (byte b : zones) {
					short zId = (short) b;
					addAllWalkable4Zone(zId);
				}
			}
		}
		return walkables;
	}

	public List<Obj3D> getRoadForZone() {
		getWalkablesForZone();
		return road;
	}

	/**
	 * selectable % 10 of 1 or 2 marks walkable ground, and 4 marks road.
	 */
	private void addAllWalkable4Zone(short zId) {
		short[] mz = gMap.meshZone[zId];
		for (short mId : mz) {
			short w = (short) (gMap.meshes[mId].selectable % 10);
			if (w == 1 || w == 2) {
				walkables.add(gMap.meshes[mId]);
			} else if (w == 4) {
				road.add(gMap.meshes[mId]);
			}
		}
	}

	/**
	 * Tear-down order: meshes attached to the player, the loop sound, then the controller and
	 * network handler are detached from this scene. After that come the map meshes, the marker
	 * objects, music, ground, the mob templates, the HUD and the base scene. Failures in the
	 * guarded blocks are swallowed, so the remaining steps still run.
	 */
	@Override
	public void dispose() {
		ClientActor ca = Client.instance.getPlayerInfo();
		if (ca != null) {
			if (ca.guid != null) {
				ca.guid.disposeMesh();
			}
			if (ca.lugage != null) {
				ca.lugage.disposeMesh();
			}
			if (ca.lugage2 != null) {
				ca.lugage2.disposeMesh();
			}
			if (ca.cage != null) {
				ca.cage.disposeMesh();
			}
			if (ca.store != null) {
				ca.store.disposeMesh();
			}
		}
		try {
			if (loopingSnd != null) {
				loopingSnd.stop();
			}
		} catch (Exception e) {
		}
		if (ioCtrller != null) {
			ioCtrller.game = null;
		}
		if (NetPlug.gameNetEvtCtrller != null) {
			NetPlug.gameNetEvtCtrller.game = null;
		}
		System.gc();
		if (gMap != null && gMap.meshes != null) {
			for (Obj3D obj : gMap.meshes) {
				// Meshes that use the shared cage and luggage textures free only their mesh,
				// keeping the textures that CharacterHall still holds.
				if (obj.texture != CharacterHall.cage.texture && obj.texture != CharacterHall.lugages.texture && obj.texture != CharacterHall.lugages2.texture) {
					obj.dispose();
				} else {
					obj.disposeMesh();
				}
			}
		}
		try {
			if (moveCross != null) {
				moveCross.dispose();
			}
			if (selectedCircle != null) {
				selectedCircle.dispose();
			}
			if (ghost != null) {
				ghost.dispose();
			}
		} catch (Exception e) {
		}
		try {
			if (music != null) {
				music.dispose();
			}
		} catch (Exception e) {
		}
		try {
			if (ground != null) {
				ground.dispose();
			}
		} catch (Exception e) {
		}
		GameHelper.mobCache.clear();
		try {
			// The last 11 templates are kept: with 20 mob types, templates 0 to 8 are disposed.
			// Errors are ignored.
			int limit = Client.instance.currentGame.mobTypes.length - 10 - 1;
			for (int i = 0; i < limit; i++) {
				Anim3D mob = mobTemplates[i];
				mob.dispose();
			}
		} catch (Exception e) {
		}
		ui.dispose();
		super.dispose();
		CharacterHall.hotClasses[4].call();
		System.out.println("Correctly disposed");
	}

	public Obj3D getSelectableActors() {
		return selectableActors.nextSelectableObj;
	}

	public Movement move(float x, float y, final ClientActor actor) {
		return move(x, y, actor, -1);
	}

	/**
	 * Starts a walk toward (x, y): the rotation gives the distance, then the points and speed set
	 * up the movement. Moving closes an open shop, which unlocks the player's listed slots,
	 * removes the stall from the actionables and shows the equipment again.
	 */
	public Movement move(float x, float y, final ClientActor actor, float uTurnRot) {
		Movement mvt = actor.mvt;
		mvt.dist = actor.anim.rotateTo(x, y);
		mvt.setPoints(actor.anim.x, actor.anim.z, x, y);
		mvt.startMove(actor.speed);
		mvt.uTurnRotation = uTurnRot;
		if (actor.shop.open) {
			if (BuyDialog.currentSeller == actor.id) {
				BuyDialog.currentSeller = -1;
			}
			if (actor.id == Client.instance.getPlayerInfo().id) {
				controls.unLockSales(actor.shop.getSales());
			}
			((GameSpot) Client.instance.spot()).removeFromActionables(actor.anim.getLinkObj());
			actor.anim.showExtension(0, true);
			if (actor.anim.getExtensions()[1] != null) {
				actor.anim.showExtension(1, true);
			}
			actor.shop.close();
		}

		// On wet maps a splash callback is chained to the movement. Each time it runs while
		// moving, it spawns a splash and reattaches itself to the new FX player; once stopped, it
		// decrements actor.f. At most 4 chains start, because a new one needs f < 4.
		final byte wet = waterMaps[Client.instance.currentGame.info.i18nMap];
		if (wet != 0) {
			actor.cb = new CallBack() {
				@Override
				public boolean doWhenEnded() {
					if (actor.mvt.state == Movement.MvtState.STOP || actor.mvt.state == Movement.MvtState.END) {
						actor.f--;
					} else {
						Fx3D.FXPlayer p = CharacterHall.splashFX.createPlayerFromPool(actor.anim, actor.anim);
						if (p != null) {
							p.setDelay(0.25f);
							// Integer jitter: (lastRendered % 10 - 5) / 4 is -1, 0 or 1, for
							// example 1 when the time ends in 9. The height is wet plus
							// (lastRendered % 15 - 7) / 6, which is likewise -1, 0 or 1.
							p.anim.x += (lastRendered % 10 - 5) / 4;
							p.anim.y = wet + (lastRendered % 15 - 7) / 6;
							if (actor.anim.y > 2) {
								p.anim.z = -9;
							}
							p.setSticky(p.anim);
							p.anim.alpha = 1f;
							addFxPlayer(fxBonePlayers, p, actor.cb);
						}
					}
					return false;
				}
			};
			if (actor.f < 4) {
				actor.f++;
				actor.cb.doWhenEnded();
			}
		}
		return mvt;
	}

	public ClientActor getPlayer(short pId) {
		return Client.instance.currentGame.players[pId];
	}

	public ClientActor getMob(short id) {
		return Client.instance.currentGame.mobs[id];
	}

	public ClientActor getCurrentPlayer() {
		return Client.instance.currentGame.players[Client.instance.playerId];
	}

	@Override
	public SGUI getUI() {
		return ui;
	}

	/**
	 * Prepends the stamp and puts it at index 0 of the stage root, so it draws behind the HUD. In
	 * type-3 games the player and teammates are blue when the client is on the blue team, and
	 * everyone else gets the other colour.
	 */
	public void addStamp(InfoStamp stamp) {
		stamp.next = stamps.next;
		stamp.previous = stamps;
		stamps.next.previous = stamp;
		stamps.next = stamp;
		ui.getRoot().addActorAt(0, stamp);
		if (Client.instance.currentGame.info.i18nType == 3) {
			if (chatAnTime.isTeamMate(stamp.info) || Client.instance.getPlayerInfo() == stamp.info) {
				if (Client.instance.inBlue) {
					stamp.info.playerColor = Color.BLUE;
				} else {
					stamp.info.playerColor = Color.RED;
				}
			} else {
				if (Client.instance.inBlue) {
					stamp.info.playerColor = Color.RED;
				} else {
					stamp.info.playerColor = Color.BLUE;
				}
			}
		}
	}

	/**
	 * The removed stamp keeps its next pointer, which removeAllStamps uses to advance.
	 */
	public void removeStamp(InfoStamp stamp) {
		stamp.previous.next = stamp.next;
		stamp.next.previous = stamp.previous;
		stamp.remove();
	}

	public void removeAllStamps() {
		InfoStamp s = stamps.next;
		while (s.next != null) {
			removeStamp(s);
			s = s.next;
		}
	}

	public void add2SelectableActors(Anim3D mob) {
		mob.nextSelectableObj = selectableActors.nextSelectableObj;
		mob.previousSelectableObj = selectableActors;
		selectableActors.nextSelectableObj.previousSelectableObj = mob;
		selectableActors.nextSelectableObj = mob;
	}

	/**
	 * Appends before the tail sentinel, unlike the other lists here, which prepend.
	 */
	public void add2Actionables(Obj3D obj) {
		obj.nextActionable = actionnableActors.lastSentinel;
		obj.prevActionable = actionnableActors.lastSentinel.prevActionable;
		actionnableActors.lastSentinel.prevActionable.nextActionable = obj;
		actionnableActors.lastSentinel.prevActionable = obj;
	}

	public void removeFromActionables(Obj3D obj) {
		obj.nextActionable.prevActionable = obj.prevActionable;
		obj.prevActionable.nextActionable = obj.nextActionable;
	}

	/**
	 * Clears off and the node's pointers. The mob must be in the list, since a second removal
	 * dereferences null.
	 */
	public void removeFromSelectableActors(Anim3D mob) {
		mob.off = 0;
		mob.nextSelectableObj.previousSelectableObj = mob.previousSelectableObj;
		mob.previousSelectableObj.nextSelectableObj = mob.nextSelectableObj;
		mob.nextSelectableObj = null;
		mob.previousSelectableObj = null;
	}

	/**
	 * Only the local player's death stops the sounds and movement and opens the respawn dialog.
	 */
	public void death(short id) {
		if (id == Client.instance.playerId) {
			CESoundHandler.stopLastEmitted();
			Client.instance.getPlayerInfo().stop();
			deathDlg.show(true, ioCtrller);
		}
	}

	/**
	 * Empties both lists by joining head and tail; the dropped nodes keep stale pointers.
	 */
	public void clearSelectablesAndMobs() {
		selectableActors.nextSelectableObj = selectableActors.lastSentinel;
		selectableActors.lastSentinel.previousSelectableObj = selectableActors;
		mobs.nextAnim = mobs.lastSentinel;
		mobs.lastSentinel.previousAnim = mobs;
	}

	public void add2Mobs(Anim3D mob) {
		add2AnimList(mobs, mob);
	}

	public void detachFromList(Anim3D currMob) {
		currMob.previousAnim.nextAnim = currMob.nextAnim;
		currMob.nextAnim.previousAnim = currMob.previousAnim;
	}

	public void add2AnimList(Anim3D listSentinel, Anim3D mob) {
		mob.nextAnim = listSentinel.nextAnim;
		mob.previousAnim = listSentinel;
		listSentinel.nextAnim.previousAnim = mob;
		listSentinel.nextAnim = mob;
	}

	public void add2Loots(Anim3D mob) {
		add2AnimList(loots, mob);
	}

	/**
	 * Prepends after the sentinel; the overloads that take a callback attach it after linking.
	 */
	public void addFxPlayer(Fx3D.FXPlayer sentinel, Fx3D.FXPlayer player) {
		sentinel.next.previous = player;
		player.next = sentinel.next;
		player.previous = sentinel;
		sentinel.next = player;
	}

	public void addFxPlayer(Fx3D.FXPlayer sentinel, Fx3D.FXPlayer player, CallBack cb) {
		addFxPlayer(sentinel, player);
		player.callback = cb;
	}

	public void addFxPlayer(Fx3D.FXPlayer player) {
		fxPlayers.next.previous = player;
		player.next = fxPlayers.next;
		player.previous = fxPlayers;
		fxPlayers.next = player;
	}

	public void addFxPlayer(Fx3D.FXPlayer player, CallBack cb) {
		addFxPlayer(player);
		player.callback = cb;
	}

	/**
	 * Looks up CharacterHall.fxs[runeId] directly. The overloads below that take a CallBack add 1
	 * first, so runeId 3 uses fxs[4] and its sound.
	 */
	public Fx3D.FXPlayer addFxPlayer(byte runeId, Anim3D anim, Anim3D anim2) {
		Fx3D.FXPlayer player = CharacterHall.fxs[runeId].createPlayer(anim, anim2);
		player.linkCam(cam);
		addFxPlayer(player);
		return player;
	}

	public Fx3D.FXPlayer addFxPlayer(byte runeId, Anim3D anim, Anim3D anim2, CallBack cb) {
		byte skId = (byte) (runeId + 1);
		CharacterHall.soundHandler.fxSounds[skId].playFromSource(anim2);
		Fx3D.FXPlayer player = addFxPlayer(skId, anim, anim2);
		player.callback = cb;
		return player;
	}

	/**
	 * Pooled variant: plays the sound from anim (the other overload uses anim2) and links the
	 * player into the given list.
	 */
	public Fx3D.FXPlayer addFxPlayer(Fx3D.FXPlayerSentinel sentinel, byte runeId, Anim3D anim, Anim3D anim2, CallBack cb) {
		byte skId = (byte) (runeId + 1);
		CharacterHall.soundHandler.fxSounds[skId].playFromSource(anim);
		Fx3D.FXPlayer player = CharacterHall.fxs[skId].createPlayerFromPool(anim, anim2);
		player.linkCam(cam);
		addFxPlayer(sentinel, player);
		player.callback = cb;
		return player;
	}

	/**
	 * Links an already created player; runeId, anim and anim2 are not used.
	 */
	public Fx3D.FXPlayer addFxPlayer(Fx3D.FXPlayerSentinel sentinel, byte runeId, Fx3D.FXPlayer player, Anim3D anim, Anim3D anim2, CallBack cb) {
		player.linkCam(cam);
		addFxPlayer(sentinel, player);
		player.callback = cb;
		return player;
	}

	/**
	 * Same as the callback overload, but without a sound.
	 */
	public Fx3D.FXPlayer addFxPlayerQuiet(byte runeId, Anim3D anim, Anim3D anim2, CallBack cb) {
		byte skId = (byte) (runeId + 1);
		Fx3D.FXPlayer player = addFxPlayer(skId, anim, anim2);
		player.callback = cb;
		return player;
	}

	public void setGhost(short pid) {
		Client.instance.getPlayerInfo(pid).anim.texture = ghost;
		Client.instance.getPlayerInfo(pid).anim.alpha = 1f;
	}

	/**
	 * All three announcers place the banner at the zoomed centre, a third of the zoomed height up.
	 * warn shows a texture with the text, annouce replaces the current text, and stackAnnouce adds
	 * to it.
	 */
	public void warn(String txt, Texture t) {
		annouce.setX(Client.instance.getXZoomCenter());
		annouce.setY(Client.instance.getYZoomCenter() + Client.instance.getZoomHeight() / 3f);
		annouce.warn(t, txt);
	}

	public void annouce(String txt) {
		annouce.setX(Client.instance.getXZoomCenter());
		annouce.setY(Client.instance.getYZoomCenter() + Client.instance.getZoomHeight() / 3f);
		annouce.addAndReplace(txt);
	}

	public void stackAnnouce(String txt) {
		annouce.setX(Client.instance.getXZoomCenter());
		annouce.setY(Client.instance.getYZoomCenter() + Client.instance.getZoomHeight() / 3f);
		annouce.add(txt, 1f);
	}

	/**
	 * New stamps start shielded with shieldTime -1. InfoStamp.draw then finds now - (-1) far
	 * beyond 5000 ms and clears the shield on the first drawn frame.
	 */
	public void buildPlayerStamp(short playerId) {
		ClientActor p = Client.instance.currentGame.players[playerId];
		InfoStamp stamp = new InfoStamp(p.user, p, ui);
		stamp.shield = true;
		p.shieldTime = -1;
		addStamp(stamp);
	}

	/**
	 * On map 11, travel needs mob 0's animation at index 1. On the same map the player only moves
	 * to the spawn spot; for another map the travel dialog opens, except from map 2 while no
	 * challenge is current.
	 */
	public void goToSpawn(short mid, short sid) {
		if (Client.instance.currentGame.info.i18nMap != 11 || Client.instance.getMobInfo((short) 0).anim.animIdx == 1) {
			if (Client.instance.currentGame.info.i18nMap == mid) {
				Client.instance.goToSpawnSpot(sid);
			} else if (Client.instance.currentGame.info.i18nMap != 2 || Client.instance.character.getCurrentChallenge4Game((short) Client.instance.currentGame.info.i18nMap) != 0) {
				mapDlg.setMap((byte) mid);
				mapDlg.setSpawnSpot((byte) sid);
				mapDlg.show(true, ioCtrller);
			}
		}
	}

    /**
     * True while a buy dialog is open, so attack() does not request the shop again.
     */
    public boolean lookigShop = false;

    private static final Location tmpLoc = new Location();
    public byte numOfTarget;
    /**
     * Synchronized and throttled to one accepted press per 500 ms, and ignored for statues and
     * dead players. A nearby actionable is used instead of attacking; otherwise the player hits
     * the selected or nearest enemy in weapon range, and with no enemy a dash is tried.
     */
    public synchronized void attack() {
        GameSpot.ioCtrller.lastAct = System.currentTimeMillis();
        ClientActor player = Client.instance.getPlayerInfo();
        if (!player.statue && player.action != ClientActor.ActorAction.DEAD && lastRendered - lastAtt > 500) {
            lastAtt = lastRendered;
            boolean oddAttack;
            if (pendingActionnable != null) {
                GameSpot.ioCtrller.keyHistory.pressed = false;
                Client.instance.stop(player.anim.x, player.anim.z, player.anim.y);
                // A primary target of 0 opens the seller's shop, 90 on map 2 opens the NPC dialog,
                // values below 60 offer travel to that map and spawn, and anything else is sent as
                // a game action.
                short mid = pendingActionnable.getActionnablePrimayTarget(),
                        sid = pendingActionnable.getActionnableSecondaryTarget();
                if (mid == 0) {
                    if (!lookigShop)
                        Client.instance.lookShop(pendingActionnable.id);
                } else if (mid == 90 && 2 == Client.instance.currentGame.info.i18nMap) {
                    showNPC();
                } else if (mid < 60) {
                    goToSpawn(mid, sid);
                } else
                    Client.instance.doGameAction((byte) mid);
            } else {
                Anim3D playerAnim = player.anim;
                Obj3D nearest;
                numOfTarget = 0;
                tmpLoc.x = playerAnim.x;
                tmpLoc.y = playerAnim.y;
                tmpLoc.z = playerAnim.z;
                // model here is the weapon class of equipment 0 and indexes ATTACK_DIST; the
                // sounds use character.model instead.
                short model = (short) Client.instance.character.equipments[0].clazz;
                // The selected target is kept only when it is not the player or a teammate and is
                // within range; otherwise the nearest valid actor in range is taken.
                if ((target.info != null && target.info != Client.instance.getPlayerInfo() && !chatAnTime.isTeamMate(target.info) && target.info.anim
                        .getClient2DDistance(Client.instance.getPlayerInfo().anim) < CSTE.ATTACK_DIST[model]))
                    nearest = target.info.anim;
                else nearest = findNearest(playerAnim, CSTE.ATTACK_DIST[model]);

                // A shield or ctxt[0].flag blocks the swing. Stamina drops by 0.2 only when it is
                // above 0.2, so the swing itself never needs stamina.
                if (nearest != null && !player.stamp.shield && !player.ctxt[0].flag) {
                    if (statFrame.stamina > 0.2f)
                        statFrame.stamina -= 0.2f;
                    byte type = GameHelper.convertObjType2ActorType(nearest.type);
                    short actorId = nearest.id;
                    playerAnim.rotateTo(nearest.x, nearest.z);
                    ioCtrller.selectActor(actorId, nearest.type);
                    player.action = ClientActor.ActorAction.ATTACK;
                    tar = Client.instance.getActorInfo(type, nearest.id);
                    // The parity of lastRendered picks the swing: odd uses animation 8 and the
                    // alternate sound, and for model 1 it also jumps and pushes the player 2 units
                    // along the facing corrected by mapOrientCorrectness * 45 - 45 degrees.
                    oddAttack = lastRendered % 2 == 1;
                    if (oddAttack) {
                        (CharacterHall.soundHandler.attacksAlt[Client.instance.character.model]).play();
                        if (Client.instance.character.model == 1) {
                            player.jump = 4.f;
                            player.jumpFloor = player.anim.y;
                            player.jumpTime = 0.f;
                            float d = playerAnim.rotation + ioCtrller.game.mapOrientCorrectness * 45 - 45f;
                            float backX = (float) (playerAnim.x + 2.f * Math.cos(Math.toRadians(d))),
                                    backY = (float) (playerAnim.z + 2.f * Math.sin(Math.toRadians(d)));
                            player.back = 1f;
                            player.backX = backX;
                            player.backY = backY;
                            player.backXOrig = playerAnim.x;
                            player.backYOrig = playerAnim.z;
                        }
                        playerAnim.lockRun(8, attackCallBack);
                    } else {
                        playerAnim.lockRun(6, attackCallBack);
                        (CharacterHall.soundHandler.attacks[Client.instance.character.model]).play();
                    }

                    Client.instance.attack(playerAnim.x, playerAnim.z, playerAnim.y, playerAnim.rotation,
                            tar.id, tar.type);
                    // Even swings with weapon classes other than 1 shoot an arrow FX. Other swings
                    // get a blood FX outside map 11, except on type-2 actors whose name starts
                    // with B or b.
                    if (model != 1 && !oddAttack) {
                        if (target != null) {
                            Fx3D.FXPlayer
                                    fxp = CharacterHall.arrowFX.createPlayer(Client.instance.getPlayerInfo().anim, tar.anim);
                            if (fxp != null)
                                addFxPlayer(fxFirePlayers, fxp);
                        }
                    } else {
                        if (target != null && 11 != Client.instance.currentGame.info.i18nMap) {
                            Fx3D.FXPlayer
                                    fxp = CharacterHall.bloodFX.createPlayer(Client.instance.getPlayerInfo().anim, tar.anim);
                            if (fxp != null && (
                                    tar.type != 2 || (!tar.user.startsWith("B") && !tar.user.startsWith("b"))
                            )) {
                                fxp.setDelay(.1f);
                                addFxPlayer(fxPlayers, fxp);
                            }
                        }
                    }
                } else if (!GameSpot.ioCtrller.dash) {
                    // Dash: it needs 0.25 stamina. The farthest reachable point along the horizon
                    // is searched within 50 units (8 on map 27) and used only when it is more than
                    // 5 units away. Stamina 0.6 allows two dashes and leaves 0.1; StatFrame
                    // refills 0.1 per second while drawn.
                    if (statFrame.stamina < 0.25f) {
                        annouce(I18N.getGUILabel("msg.OOS"));
                    } else {
                        player.stop();
                        Vector3 horiz;
                        if (Client.instance.currentGame.info.i18nMap == 27) {
                            horiz = gMap.findFarestPoint(playerAnim, playerAnim.horizon(15),
                                    8.f);
                        } else {
                            horiz = gMap.findFarestPoint(playerAnim, playerAnim.horizon(15),
                                    50.f);
                        }
                        float dx = horiz.x - playerAnim.x, dy = horiz.z - playerAnim.z;
                        if (Math.sqrt(dx * dx + dy * dy) > 5.d) {
                            float ospeed = player.speed;
                            // Speed is doubled only around the moveToLocation call and restored
                            // right after, so the doubled value reaches only what that call reads.
                            player.speed *= 2.f;
                            statFrame.stamina -= 0.25f;
                            if (player.model == 1) {
                                (CharacterHall.soundHandler.dashM).play();
                            } else {
                                (CharacterHall.soundHandler.dashF).play();
                            }
                            GameSpot.ioCtrller.moveToLocation(horiz, false, true);

                            playerAnim.lockRun(7, new CallBack() {
                                @Override
                                public boolean doWhenEnded() {
                                    // At the end of the dash animation the player stops. The
                                    // player then either idles and tells the server, or runs on
                                    // toward the far horizon if a move key is still down.
                                    player.stop();
                                    playerAnim.lock = false;
                                    GameSpot.ioCtrller.dash = false;
                                    if (GameSpot.ioCtrller.isNotMoveKeyPushed()) {
                                        Client.instance.stop(playerAnim.x, playerAnim.z, playerAnim.y);
                                        player.action = ClientActor.ActorAction.IDLE;
                                        playerAnim.run(0, true);
                                    } else {
                                        Vector3 horiz = gMap.findFarestPoint(playerAnim, playerAnim.horizon(100));
                                        GameSpot.ioCtrller.moveToLocation(horiz, false, false);
                                        player.action = ClientActor.ActorAction.MOVE;
                                        playerAnim.run(5, true);
                                    }
                                    return false;
                                }
                            });
                            player.speed = ospeed;
                        }
                    }
                }

            }
        }
    }

    /**
     * Linear scan of the selectable list. A candidate must be closer than r, within 4 units of
     * height, not the player, not a teammate and alive. On a tie the first one found is kept; the
     * result is null when none qualifies.
     */
    private Obj3D findNearest(Anim3D playerAnim, float r) {
        Obj3D actor = getSelectableActors(),
                nearest = null;
        float near = Float.MAX_VALUE;

        while (actor.nextSelectableObj != null) {
            float d = actor.getClient2DDistance(playerAnim);
            ClientActor candidate = Client.instance.getActorInfo(actor);
            if (d < r && Math.abs(actor.y - playerAnim.y) < 4
                    && actor != playerAnim
                    && !chatAnTime.isTeamMate(candidate)
                    && candidate.health > 0) {
                if (near > d) {
                    near = d;
                    nearest = actor;
                }
            }
            actor = actor.nextSelectableObj;
        }
        return nearest;
    }

    @Override
    public void checkAlive(long time) {
        // Logs the stalled render phase when more than 3 s have passed since the last frame.
        if (time - lastRendered > 3000)
            Log.log("Rendering is stuck at step " + step, Level.SEVERE);
    }

    /**
     * Prepends the emitter after the sentinel; the FXE pass plays it until it reports done.
     */
    public void registerEmitter(FXEmitter fxe) {
        fxe.previous = fxEmitts;
        fxe.next = fxEmitts.next;
        fxEmitts.next.previous = fxe;
        fxEmitts.next = fxe;
    }

    public void stopPlayer() {
        Client.instance.getPlayerInfo().stop();
        Client.instance.getPlayerInfo().action = ClientActor.ActorAction.IDLE;
        Client.instance.getPlayerInfo().anim.smoothRun(0, true);
    }

    public void clearWalkables() {
        walkables.clear();
    }

    public void removeFromEphemerals(Obj3D cage) {
        cage.nextObj.prevObj = cage.prevObj;
        cage.prevObj.nextObj = cage.nextObj;
    }

    public void add2Ephemerals(Obj3D cage) {
        cage.prevObj = ephemerals;
        cage.nextObj = ephemerals.nextObj;
        ephemerals.nextObj.prevObj = cage;
        ephemerals.nextObj = cage;
    }

    public void hideDeathDlg() {
        deathDlg.show(false, GameSpot.ioCtrller);
    }

    /**
     * Opens the virtual keyboard for the chat field with a 50-character limit, the same as the
     * field filter. Menu mode is switched on and the HUD layer detached until done() reattaches
     * the layer and leaves menu mode; menu mode stays on when GUI.ouya or GUI.tv is set.
     */
    private Browsable showVK() {
        final VKeyBoard kb =
                new VKeyBoard() {

                    @Override
                    public void done() {
                        super.done();
                        if (!GUI.ouya && !GUI.tv)
                            GameSpot.ioCtrller.menuMode(false);
                        GameSpot.this.gui.attach(GameSpot.this.ui);
                    }

                };
        kb.maxLength = 50;
        GameSpot.ioCtrller.menuMode(true);
        gui.detach(ui);
        VKeyBoard.instance = kb;
        return kb.show(ui, chatAnTime, GameSpot.ioCtrller, true, chatAnTime.chat);
    }
    /**
     * Created on first use and reused, so slot, data and context carry over between calls.
     */
    public ValrofenHandler getPH() {
        if (psCtxt == null) {
            psCtxt = new ValrofenHandler(this, Client.instance);
        }
        return psCtxt;
    }
    /**
     * Context handed to hot items and hot classes; the caller sets data and slot before each use.
     */
    public static class ValrofenHandler {
        public GameSpot game;
        public Client client;

        public byte[] data;
        public byte slot;
        public HashMap<String, Object> context = new HashMap<String, Object>();

        public ValrofenHandler(GameSpot gameSpot, Client instance) {
            game = gameSpot;
            client = instance;
        }

        public void hotClass(int id) throws Exception {
            CharacterHall.hotClasses[id].call();
        }

        /**
         * Reads a 15-byte record: [0] FX id, [1] actor type, [2..3] actor id, [4] player count,
         * [5..8] delay, [9..12] entropy, [13] sticky flag, [14] index into shaderPlays.
         */
        public void registerEmitter() {
            byte fxId = data[0], actorType = data[1],
                    num = data[4],
                    shaderPlayType = data[14];
            short actorId = ByteUtil.getShortFromByte(data[2], data[3]);
            float delay = ByteUtil.getFloatFromByte(data[5], data[6], data[7], data[8]),
                    entropy = ByteUtil.getFloatFromByte(data[9], data[10], data[11], data[12]);
            boolean z = data[13] != 0;

            ClientActor actor = Client.instance.getActorInfo(actorType, actorId);
            FXEmitter fxe = new FXEmitter(CharacterHall.fxs[fxId], actor.anim, num, delay, entropy) {
                @Override
                protected void schedulePlayer(Fx3D.FXPlayer fxp) {
                    ValrofenHandler.this.game.addFxPlayer(ValrofenHandler.this.game.shaderPlays[shaderPlayType], fxp);
                }
            };
            fxe.sticky = z;
            game.registerEmitter(fxe);
        }

        public SoundHandler sound() {
            return CharacterHall.soundHandler;
        }

        public StatFrame stat() {
            return game.statFrame;
        }

        public void debug(Object msg) {
            System.out.println(msg);
        }
    }
    /**
     * The actions of item ids below ItemAction.NUM, used from the inventory and on purchase.
     */
    public final ItemAction[] itemAtions = ItemAction.getAll(this);
    /**
     * Hit point of the ray that picks the pending actionnable.
     */
    public static final Vector3 localIntersection = new Vector3();

    /**
     * Ids below itemAtions.length use their ItemAction, and ids from 36 up go through the switch.
     * Ids in between map to the hot item at id - itemAtions.length and are ignored past the end of
     * that table; with 30 actions, id 32 runs hot item 2.
     */
    public void triggerItem(int id, byte slot) {
        if (id >= itemAtions.length) {
            if (id >= 36) {
                switch (id) {
                    case 38:
                        annouce(I18N.getAssetLabel("msg.quest.item"));
                        break;
                    // Item 39 works only with armour (equipment 1) equipped and below 100
                    // enhancement, and the item is spent only when useMoonStone accepts the use.
                    case 39: {
                        if (Client.instance.character.equipments[1] != CSTE.UNEQUIPED
                                && Client.instance.character.getEquipmentEnhancement((short) 1) < 100) {
                            if (controls.useMoonStone(slot))
                                Client.instance.useItem(slot);
                        } else {
                            annouce(I18N.getGUILabel("msg.fullyEnhanced"));
                        }
                        break;
                    }
                    case 40: {
                        // Item 40 is throttled to one use per 500 ms, needs challenge 23 to be
                        // complete, and stops once its progress reaches 100. Each use adds 5 max
                        // HP and 10 points of attack plus defence, split 6/4 or 4/6 by speciality
                        // and 5/5 otherwise, plus one progress point.
                        if (lastRendered - lastFaith < 500)
                            break;
                        lastFaith = lastRendered;
                        if (Client.instance.character.challenges[23][0] != 100) {
                            annouce(I18N.getAssetLabel("msg.faith.lvl"));
                        } else {
                            if (Client.instance.character.challenges[23][1] < 100) {
                                Client.instance.getPlayerInfo().maxHP += 5;
                                if (Client.instance.character.speciality == 1) {
                                    statFrame.ataBonus += 6;
                                    statFrame.defBonus += 4;
                                } else if (Client.instance.character.speciality == 2) {
                                    statFrame.defBonus += 6;
                                    statFrame.ataBonus += 4;
                                } else {
                                    statFrame.defBonus += 5;
                                    statFrame.ataBonus += 5;
                                }
                                FXEmitter fxe = new FXEmitter(CharacterHall.faithFX, Client.instance.getPlayerInfo().anim, (byte) 10, 0.01f, 0.6f) {
                                    @Override
                                    protected void schedulePlayer(Fx3D.FXPlayer fxp) {
                                        Fx3D.FXPlayer faithPlayer = CharacterHall.faithFX.createPlayer(fxp.anim, fxp.anim);
                                        GameSpot.this.addFxPlayer(faithPlayer.setRot(GameSpot.this.mapOrientCorrectness * -45 + 90 - GameSpot.this.lastRendered % 90));

                                    }
                                };
                                registerEmitter(fxe);
                                statFrame.refreshStats();
                                CharacterHall.soundHandler.divine.play();
                                Client.instance.character.challenges[23][1]++;
                                annouce(I18N.getAssetLabel("msg.faith.+") + " " + (int) Client.instance.character.challenges[23][1] + "%");
                                Client.instance.useItem(slot);
                            } else {
                                annouce(I18N.getAssetLabel("msg.faithfull"));
                            }
                        }
                        break;
                    }
                    default:
                        Client.instance.useItem(slot);
                }
            } else {
                ValrofenHandler valrofenHandler = getPH();
                valrofenHandler.slot = slot;
                int c = id - itemAtions.length;
                if (c < CharacterHall.hotItems.length)
                    CharacterHall.hotItems[c].execute(valrofenHandler);
            }
        } else
            itemAtions[id].doIt(slot);
    }

    public void showNPC() {
        NPCDialog npxDlg = new NPCDialog(stampStyle,
                Client.instance.getXCenter(), Client.instance.getYCenter(), ui, gui) {

            @Override
            protected void do2ndChoice() {
                show(false, GameSpot.ioCtrller);
            }

            @Override
            protected void do1stChoice() {
                show(false, GameSpot.ioCtrller);
            }
        };
        npxDlg.show(true, ioCtrller);
    }

    @Override
    public GameInputController getIC() {
        return ioCtrller;
    }

	/**
	 * Non-interactive actor that draws a texture centred horizontally, 100 pixels above the screen
	 * centre.
	 */
	class Splash extends Actor{

		Texture texture;
		public Splash(Texture j) {
			texture = j;
			}

		@Override
		public void draw(Batch arg0, float arg1) {
			arg0.setColor(1, 1, 1, 1);
			arg0.draw(texture, Client.instance.getXCenter()-texture.getWidth()/2 , Client.instance.getYCenter()+100);
		}
		@Override
		public Actor hit(float x, float y, boolean touchable) {
			return null;
		}
	}
	
	class BattleScore extends Actor{
		private final BitmapFont font = GUI.skin.getFont("fixedlen-font");
		public BattleScore() {
		}
		/**
		 * Scores are stored as strings, and the fifteenth point ends the match: result 1 plus 100
		 * gems if the client's side scored it, result 2 otherwise. Blue at 14 scoring, with the
		 * client on blue, gives result 1 and +100 gems.
		 */
		public void score(boolean isblue){
			if(isblue){ // if score blue
				int v = Short.valueOf(Client.instance.blue) + 1;
				if(v==15)// it's the winner!
					if(Client.instance.inBlue) {
						Client.instance.gameResult = 1;
						Client.instance.character.gems += 100;
						}
					else
						Client.instance.gameResult = 2;
				Client.instance.blue = String.valueOf(v);
			}else{
				int v = Short.valueOf(Client.instance.red) + 1;
				if(v==15)// it's the winner!
					if(Client.instance.inBlue) {
						Client.instance.gameResult = 2;
                    }
					else {
						Client.instance.gameResult = 1;
						Client.instance.character.gems += 100;
                        }
				Client.instance.red = String.valueOf(v);
			}
		}
		@Override
		public void draw(Batch g, float parentAlpha) {
			// Result 0 draws the score beside the timer, with the red score shifted 10 pixels left
			// per digit; results 1 and 2 draw the victory or failure image centred.
			switch(Client.instance.gameResult) {
			case 0:
				float scoreOffset = chatAnTime.timer.getY() + GUI.FIT2DENSITY_10;
				font.setColor(Color.BLUE);
				font.draw(g, Client.instance.blue, chatAnTime.timer.getX() - 45, scoreOffset);
				font.setColor(1, 1, 1, 1);
				font.draw(g, "-", chatAnTime.timer.getX() - 70, scoreOffset);
				font.setColor(Color.RED);
				font.draw(g, Client.instance.red, chatAnTime.timer.getX() - 80 - Client.instance.red.length()*10, scoreOffset);
				font.setColor(1, 1, 1, 1);
				break;				
				case 1: 
					g.draw(Client.victory, Client.instance.getZoomWidth()/2.0F - Client.victory.getWidth()/2, Client.instance.getZoomHeight()/2.0F - Client.victory.getHeight()/2);
					break;
				case 2: 
					g.draw(Client.failure, Client.instance.getZoomWidth()/2.0F - Client.failure.getWidth()/2, Client.instance.getZoomHeight()/2.0F - Client.failure.getHeight()/2);
					break;
				default: // nothing
			}
		}
		@Override
		public Actor hit(float x, float y, boolean touchable) {
			return null; // always click through
		}
	}
	// Diff stamp types
	public class InfoStamp extends Label{
		/**
		 * Name stamp for one actor (info), drawn above that actor on the HUD. Stamps form the list
		 * headed by GameSpot.stamps, and ui.render places them on each frame.
		 */
		ClientActor info;
		Label clan;
		float cPos, Upos;
		public boolean shield = false;
		boolean danger = false;
        public TextureRegion greyHP = new TextureRegion( Client.hpBarTexture, 1, 0, 1, 3 );
        public TextureRegion fillHP = new TextureRegion( Client.bloodBar, 0, 0, Client.bloodBar.getWidth(), Client.bloodBar.getHeight() );
        public TextureRegion emptyHP = new TextureRegion( Client.bloodBorder, 0, 0, Client.bloodBorder.getWidth(),
                (int) ( Client.bloodBorder.getHeight() / 1.5D ) );
        GlyphLayout layout = new GlyphLayout();
        float size = GUI.fit2FLD(80);
		int halfSize = (int)(size/2);
		float offset, shieldOffset, dangerOffset, selTargetOffset, zzzOffset;
		BlaBla blabla;
		protected boolean hidden;
		private final com.badlogic.gdx.utils.StringBuilder ssb = new com.badlogic.gdx.utils.StringBuilder();
		float zzzTime = 0;
		InfoStamp next;
		InfoStamp previous;
		public InfoStamp(){
			super("", GUI.skin);
		}
		/**
		 * The parent flag builds a sentinel pair: this head plus an empty tail.
		 */
		public InfoStamp(boolean parent){
			super("", GUI.skin);
			if(parent){
				next = new InfoStamp(false);
				next.previous = this;
			}
		}

		/**
		 * Centres the clan tag and the name on halfSize and links the stamp back into the actor
		 * (i.stamp).
		 */
		public InfoStamp(String user, ClientActor i, GUI u) {
			super(user, stampStyle);
			info=i;
			if(info.guild.length()>0){
				ssb.delete(0, ssb.length());
				ssb.append("<").append(info.guild).append(">");
				clan= new Label(ssb.toString(), worldStyle);
				layout.setText(clan.getStyle().font, clan.getText());
				cPos = halfSize-layout.width/2;
			}
			layout.setText(getStyle().font, getText());
			Upos = halfSize-layout.width/2;
			i.stamp = this;
			blabla = new BlaBla(u);
			shieldOffset = halfSize-Client.shieldBright.getWidth()/2;
			dangerOffset = halfSize-Client.excla.getWidth()/2;
			selTargetOffset = halfSize-Client.selTarget.getWidth()/2;
			zzzOffset = halfSize-CharacterHall.fxs[14].animTemplate.texture.getWidth()/2;
		}

		@Override
		public void draw(Batch batch, float parentAlpha) {
			// Stamps are not drawn for unnamed actors, for off-screen actors, or for non-players
			// that are not the current target.
			if (info.user.length()==0||hidden||(info!=target.info&&info.anim.type!=Obj3D.TYPE.PLAYER)) return;
			if (shield) {
				batch.setColor( 1.0f, 1.0f, 1.0f, 0.6f );
				batch.draw(Client.shieldBright, getX()+shieldOffset, getY()+ GUI.FIT2DENSITY_40);
				batch.setColor( 1.0f, 1.0f, 1.0f, 1f );
				// The shield icon lasts 5 s after shieldTime.
				shield = (System.currentTimeMillis()-info.shieldTime<5000L);
			} else
			if (danger) {
				batch.draw(Client.excla, getX()+dangerOffset,getY()+ GUI.FIT2DENSITY_40);
			}
			if(info==target.info && target.info.type == info.type) {
				batch.draw(Client.selTarget, getX()+selTargetOffset, getY() - Client.selTarget.getHeight());
			}
			// ctxt[0].flag shows the fxs[14] texture rising over a repeating 1.5 s cycle.
			if (info.ctxt[0].flag) {
				zzzTime+=Gdx.graphics.getDeltaTime();
				if (zzzTime>1.5f) zzzTime = 0;
				batch.draw(CharacterHall.fxs[14].animTemplate.texture, getX()+zzzOffset, getY()+ GUI.FIT2DENSITY_40+zzzTime*10);
			}else zzzTime = 0;
			if( info.guild.length()>0){
				clan.setX(getX()+cPos);
				if (GUI.isLowDensity()) clan.setY(getY()+15);
				else clan.setY(getY()+25);
				clan.draw(batch, parentAlpha);
				if(info.rank>0){
					batch.draw( Client.boneHead,getX()-30,getY());
				}
			}
			// x is shifted by Upos so the name draws centred, then restored, leaving the stamp's
			// own position unchanged.
			drawBars(batch,getX(),getY());
			setX(getX()+Upos); 
			setColor(info.playerColor);
			if (Client.instance.currentGame.info.i18nMap!=6 && info.user.charAt(0)=='.')
				setColor(0.4f, 0.8f, 0.8f, 1f);
			else
			if (info.type==2&&(byte)info.user.charAt(1)<91) 
				setColor(0.9f, 0.8f, 0.2f, 1f);
			super.draw(batch, parentAlpha);
			setColor(1, 1, 1, 1);
			setX(getX()-Upos);
			// Buffs are drawn to the right at half alpha, 35 density pixels apart going down. With
			// no buffs, an open shop lists its items the same way.
			if(info.buffs.length>0) {
				batch.setColor(1, 1, 1, 0.5f);
				float xD = getX()+size;
				for(int i=0;i<info.buffs.length;i++){
					float yD = getY()-GUI.fit2Density(i*35);
					batch.draw(CharacterHall.allRunes[info.buffs[i]+1] ,xD,yD);
				}
				batch.setColor(1, 1, 1, 1);
			}else if(info.shop.open){
				// drawing vendors here
				batch.setColor(1, 1, 1, 1);
				float xD = getX()+size;
				for(int i=0;i<info.shop.itemCount();i++){
					float yD = getY()-GUI.fit2Density(i*35);
					Sale sale = info.shop.getItemId(i);
					info.shop.getIconCategory(sale).drawIcon(batch,sale.itemId, xD, yD);
				}
				batch.setColor(1, 1, 1, 1);
			}
		}
	
			/**
			 * Health is clamped to the maximum, so overhealing never widens the bar past the empty
			 * frame.
			 */
			private void drawBars(Batch batch, float px, float py) {
				batch.draw( greyHP, px, py - 5F, emptyHP.getRegionWidth(), emptyHP.getRegionHeight() );
		        int hp = (int) ( emptyHP.getRegionWidth() * ( Math.min( info.health, info.maxHP ) / info.maxHP ) );
		        
		        fillHP.setRegion( 0, 0, hp, emptyHP.getRegionHeight() );
		        batch.draw( fillHP, px, py - 5F, hp, emptyHP.getRegionHeight() );
		        batch.draw( emptyHP, px, py - 5F, emptyHP.getRegionWidth(), emptyHP.getRegionHeight() );
			}
		class BlaBla extends GAnnounce{

			public BlaBla(GUI ui){
				super(false, uiStyle, 6,ui);
				contrast = true;
				InfoStamp.this.layout.setText(InfoStamp.this.getStyle().font, InfoStamp.this.getText());
				InfoStamp.this.offset = InfoStamp.this.layout.width/2;
			}

			@Override
			public void draw(Batch batch,float parentAlpha) {
				setX(InfoStamp.this.getX()+InfoStamp.this.halfSize);
				setY(InfoStamp.this.getY()+ GUI.FIT2DENSITY_40);
				super.draw(batch, 0.75f);
			}
		}
		
		/**
		 * Damage numbers appear only when the local player dealt or took the hit and the target is
		 * in view; they come from scorePool.
		 */
		public void hit(ClientActor target, ClientActor hiter, short dammages, float delay) {
			if (hiter==Client.instance.getPlayerInfo()||target==Client.instance.getPlayerInfo())
				if (target.anim.isInView){
					ScoreStamp st = scorePool.obtain();
					st.set("-", dammages, hitStyle, delay);
				}
		}
		public void heal(ClientActor target, ClientActor healer, short life, float delay) {
			if (healer==Client.instance.getPlayerInfo()||target==Client.instance.getPlayerInfo())
				if (target.anim.isInView){
					new ScoreStamp("+", life, healStyle, delay);
				}
		}
		
		/**
		 * libGDX Pool with an initial capacity of 20, keeping at most 50 free stamps.
		 */
		Pool<ScoreStamp> scorePool = new Pool<ScoreStamp>(20, 50) {
		    @Override
		    protected ScoreStamp newObject () {
		    	return new ScoreStamp();
		    }
		};
		
		/**
		 * Level-up marker that climbs from 20 and removes itself above 60. high is a short, so
		 * increments below one pixel are truncated: the marker starts to move only once time * 1.5
		 * reaches 1, at a time of about 0.67.
		 */
		class UPStamp extends Actor{
			float halfSize,time;
 
			short high;
			private float effoff;
			
			private float effoffY;
			public UPStamp(){
				
		        if( GUI.isLowDensity() )
		        {
		            effoff = GUI.FIT2DENSITY_50;
		            effoffY = GUI.FIT2DENSITY_10;
		        } else
		        {
		        	effoff = GUI.FIT2DENSITY_70;
		        	effoffY = GUI.FIT2DENSITY_20;
		        }
		        
				high = (short)GUI.FIT2DENSITY_20;
				setX(InfoStamp.this.getX()+halfSize); setY(InfoStamp.this.getY()+high);
				ui.addActor(this);
			}

			@Override
			public void draw(Batch batch,float parentAlpha) {
				time+=Gdx.graphics.getDeltaTime()*1.5f;
				setX(InfoStamp.this.getX()+halfSize); setY(InfoStamp.this.getY()+high);
				
				high = (short)(high+time*1.5f);
				if(high>60) {
					remove();
				}
				batch.draw(Client.lvup, getX(), getY());
			}
			@Override
			public Actor hit(float x, float y, boolean touchable) {
				return null; // always click through
			}
		}
		
		/**
		 * Floating score number. It waits until time passes delay, then rises and is removed above
		 * 60. Pooled hit stamps go back to the pool on removal, and the fatal kind pulses an image
		 * instead of drawing text.
		 */
		class ScoreStamp extends Label{
			float halfSize;
			float time, zLevel;
			boolean isHit, isFatal;
			
			short high;
			
			float delay;
			
			// Fatal stamp, drawn as a pulsing image
			public ScoreStamp(Label.LabelStyle style) {
				super("Fatal", style);	
				isFatal = true;
				halfSize = InfoStamp.this.getWidth()/2;
				high = (short)GUI.FIT2DENSITY_20;
				setX(InfoStamp.this.getX()+halfSize); setY(InfoStamp.this.getY()+high);
				delay = 0;
				ui.addActor(this);
				// The fatal stamp moves itself to index 0 of its parent, so it draws behind the
				// other actors.
				Group p = getParent();
				p.removeActor(this);
				p.addActorAt(0, this);
			}
			
			// Pooled hit stamp
			public ScoreStamp() {
				super("", hitStyle);
				isHit=true;
			}

			public void set(String string, short dammages, Label.LabelStyle style, float delay) {
				this.setText(""+((int)dammages));
				time = 0; zLevel = 0;
				this.delay = delay;
				halfSize = InfoStamp.this.getWidth()/2;
				high = (short)GUI.FIT2DENSITY_20;
				setX(InfoStamp.this.getX()+halfSize); setY(InfoStamp.this.getY()+high);
				this.delay = delay;
				ui.addActor(this);
			}
						
			public ScoreStamp(String string, short dammages, Label.LabelStyle style, float delay) {
				super(""+((int)dammages), style);
				halfSize = InfoStamp.this.getWidth()/2;
				high = (short)GUI.FIT2DENSITY_20;
				setX(InfoStamp.this.getX()+halfSize); setY(InfoStamp.this.getY()+high);
				this.delay = delay;
				ui.addActor(this);
			}

			public ScoreStamp(String string, Label.LabelStyle style, float delay) {
				super(string,style);
				halfSize = InfoStamp.this.getWidth()/2;
				high = (short)GUI.FIT2DENSITY_20;
				setX(InfoStamp.this.getX()+halfSize); setY(InfoStamp.this.getY()+high);
				this.delay = delay;
				ui.addActor(this);
			}

			@Override
			public void draw(Batch arg0,float parentAlpha) {
				time+=Gdx.graphics.getDeltaTime()*1.5f;
				setX(InfoStamp.this.getX()+halfSize); setY(InfoStamp.this.getY()+high);
				if(time>delay){
					high = (short)(high+time*1.5f);
					if(high>60) {
						remove();
						if(isHit) scorePool.free(this);
					}
					// Scaled fatal image
					else if (isFatal) {
						// scale = 0.1 + |sin(pi/4 + high/60 * 0.75 pi)|: at high 20 this is 1.1,
						// and at high 60 it falls to 0.1.
						float scale = 0.1f+Math.abs( (float) Math.sin((Math.PI / 4) +high / 60.0F * 0.75F * Math.PI));
						float wfx = Client.fatal.getWidth()*scale;
						float hfx = Client.fatal.getHeight()*scale;
						float xfx = getX()+(Client.fatal.getWidth()-wfx)/2;
						float yfx = InfoStamp.this.getY()+(Client.fatal.getHeight()-hfx)/2;
						arg0.draw(Client.fatal, xfx, yfx, wfx, hfx);
					}
					else super.draw(arg0, parentAlpha);
				}
			}
		}

		/**
		 * XP number that falls from 60 until it drops below FIT2DENSITY_20. xp() keeps adding into
		 * the live stamp and starts a new one only after this stamp clears xpStamp.
		 */
		class XPStamp extends Label{
			float halfSize;
			float time;
  
			short high=60;
			int pts;
			
			float delay;

			@Override
			public void draw(Batch arg0,float parentAlpha) {
				time+=Gdx.graphics.getDeltaTime();
				setX(InfoStamp.this.getX()+halfSize); setY(InfoStamp.this.getY()+high);
				
				high = (short)(high-time);
				if(high<GUI.FIT2DENSITY_20) {
					remove();
					InfoStamp.this.xpStamp = null;
				}
				super.draw(arg0, parentAlpha);
			}
			
			public XPStamp(String string, int dammages, Label.LabelStyle style, float delay) {
				super(dammages+" ", style);
				halfSize = getWidth()/2;
				pts = dammages;
				setX(InfoStamp.this.getX()+halfSize); setY(InfoStamp.this.getY()+high);
				this.delay = delay;
				ui.addActor(this);
			}

			public void sum(int pts){
				this.pts += pts;
				setX(InfoStamp.this.getX()+halfSize); setY(InfoStamp.this.getY()+high);
				setText(this.pts+"");
			}
		}

		/**
		 * Fatal stamp, shown under the same local-player and in-view rule as hits.
		 */
		public void os(ClientActor hiter, ClientActor target) {
			if (hiter==Client.instance.getPlayerInfo()||target==Client.instance.getPlayerInfo())
				if (target.anim.isInView)
				new ScoreStamp(hitStyle);
			}

		public void up() {
			new UPStamp();			
		}

		public void xp(int pts) {
			if(xpStamp==null) xpStamp = new XPStamp("+", pts, xpStyle, 0);
			else  xpStamp.sum(pts);
		}
		
		public void say(String text) {
			blabla.add(text);
		}
		
		public void setHidden() {
			remove();
		}
		
		/**
		 * Creates the clan label on first use and recentres it on halfSize.
		 */
		public void setClan(String c){
			if(clan==null) clan = new Label(c, worldStyle);
			clan.setText("<"+c+">");
			layout.setText(clan.getStyle().font, clan.getText());
			cPos = halfSize-layout.width/2;
		}

        XPStamp xpStamp;
	}

    public final TextureRegion fillHP = new TextureRegion(Client.bloodBar, 0, 0, Client.bloodBar.getWidth(), Client.bloodBar.getHeight());
    public final TextureRegion emptyBAR = new TextureRegion(Client.hpBarTexture, 1, 0, 1, 3);
    /**
     * HUD panel for the selected actor: avatar, health bar, level bubble, buffs and name; its draw
     * also draws statFrame. Avatars are reference counted with use() and free().
     */
    public class Target extends Label implements Socialized {
        volatile GTexture avatar = CharacterHall.avatar;
        public ClientActor info;

        int size = GUI.fit2FLD(80), halfSize = size / 2;

        float buffOffset = 0;

        GlyphLayout layout = new GlyphLayout();

        private final com.badlogic.gdx.utils.StringBuilder sbhp = new com.badlogic.gdx.utils.StringBuilder();
        int avaW, avaH;

        /**
         * The avatar is scaled to 65% when GUI.ouya or GUI.tv is set. The constructor also creates
         * statFrame and caches the offsets that draw uses.
         */
        public Target() {
            super("", stampStyle);

            if (GUI.ouya || GUI.tv) {
                avaW = (int) (avatar.getWidth() * 0.65f);
                avaH = (int) (avatar.getHeight() * 0.65f);
            } else {
                avaW = avatar.getWidth();
                avaH = avatar.getHeight();
            }
            hp = new Label("", GUI.skin);
            lvl = new Label("", uiStyle);
            // panel
            setX(avaW + GUI.FIT2DENSITY_15 + GUI.getLeftOverScan());
            setY(Client.instance.height - 14 + GUI.getTopOverScan());

            layout.setText(getStyle().font, getText());
            frame = new GFrame((int) getX(), (int) getY(), (int) layout.width, (int) (layout.height * 2 + GUI.FIT2DENSITY_10), true);

            setupFrame();
            statFrame = new StatFrame(0, (int) getY() - 80 - (avaW - 100), GUI.fit2Density(50), GUI.fit2Density(130));

            LVL_OFFSET_Y_1 = getY() - (float) frame.getHeight() / 2 - Client.buble.getHeight() / 2;
            LVL_OFFSET_Y_2 = LVL_OFFSET_Y_1 + 19 + GUI.fit2Density(5);
            LVL_OFFSET_X_1 = getX() + frame.getWidth();
            LVL_OFFSET_X_2 = LVL_OFFSET_X_1 + 18;

            AVA_Y = getY() - avaH + 15;
            AVA_X = getX() - avaW - GUI.FIT2DENSITY_15;

            HP_Y = getY() - GUI.FIT2DENSITY_20;
        }

        /**
         * Grouping needs a selected player other than the local one, fewer than two teammates, and
         * a name not already among them.
         */
        public boolean canGroup() {
            return isPlayerTargeted() && !target.isCurrentPlayer() && chatAnTime.countTeamMate() < 2
                    && (chatAnTime.teamMate1 == null || !chatAnTime.teamMate1.user.equals(target.info.user))
                    && (chatAnTime.teamMate2 == null || !chatAnTime.teamMate2.user.equals(target.info.user));
        }

        public boolean canLeaveGroup() {
            return Client.instance.currentGame.info.i18nType != 3 && chatAnTime.countTeamMate() >= 1;
        }

        public boolean isCurrentPlayer() {
            return info.anim == getPlayer();
        }

        public boolean isPlayerTargeted() {
            return info != null && info.type == 0;
        }

        Label hp, lvl;
        GFrame frame;

        // rank frame offset
        float LVL_OFFSET_Y_1, LVL_OFFSET_Y_2;
        float LVL_OFFSET_X_1, LVL_OFFSET_X_2;
        float AVA_Y;
        float AVA_X;
        float HP_Y;

        @Override
        public void draw(Batch batch, float parentAlpha) {
            if (info != null) {
                // A target farther than 52.5 units is dropped.
                if (info.anim.getClient2DDistance(Client.instance.getPlayerInfo().anim) > 52.5f) {
                    selectNone();
                } else {
                    frame.draw(batch, 0.3f);

                    // health bar and avatar
                    Texture t = avatar;
                    batch.draw(emptyBAR, getX(), getY() - GUI.FIT2DENSITY_15, Client.bloodBar.getWidth(), Client.bloodBar.getHeight());
                    short realHP = (short) Math.min(info.health, info.maxHP);
                    int hps = (int) (Client.bloodBar.getWidth() * (realHP / info.maxHP));
                    fillHP.setRegion(0, 0, hps, Client.bloodBar.getHeight());
                    batch.draw(fillHP, getX(), getY() - GUI.FIT2DENSITY_15, hps, Client.bloodBar.getHeight());
                    if (GUI.ouya || GUI.tv) {
                        batch.draw(t, AVA_X, AVA_Y, avaW, avaH);
                    } else {
                        batch.draw(t, AVA_X, AVA_Y);
                        batch.draw(Client.avaFrame, AVA_X, AVA_Y);
                    }
                    // level
                    batch.setColor(1, 1, 1, 1);
                    batch.draw(Client.buble, LVL_OFFSET_X_1, LVL_OFFSET_Y_1);
                    // HP float
                    hp.setX(getX());
                    hp.setY(HP_Y - GUI.FIT2DENSITY_5);
                    sbhp.delete(0, sbhp.length);
                    sbhp.append(realHP).append("/").append((short) info.maxHP);
                    hp.setText(sbhp.toString());
                    if (GUI.zoom) {
                        hp.setFontScale(1.1f);
                    }
                    hp.draw(batch, 0.6f);

                    if (info.lvl > 9 && GUI.hd) {
                        lvl.setFontScale(0.75f);
                    } else {
                        lvl.setFontScale(1f);
                    }
                    lvl.setText(String.valueOf(info.lvl));
                    if (GUI.hd) {
                        lvl.setY(LVL_OFFSET_Y_2 - 9);
                        if (info.lvl > 9) {
                            lvl.setX(LVL_OFFSET_X_2 - 12);
                        } else {
                            lvl.setX(LVL_OFFSET_X_2 - 7);
                        }
                    } else if (GUI.zoom) {
                        lvl.setY(LVL_OFFSET_Y_2 - 5);
                        if (info.lvl > 9) {
                            lvl.setX(LVL_OFFSET_X_2 - 15);
                        } else {
                            lvl.setX(LVL_OFFSET_X_2 - 7);
                        }
                    } else {
                        lvl.setY(LVL_OFFSET_Y_2 - 5);
                        if (info.lvl > 9) {
                            lvl.setX(LVL_OFFSET_X_2 - 10);
                        } else {
                            lvl.setX(LVL_OFFSET_X_2 - 5);
                        }
                    }
                    lvl.draw(batch, 1);
                    // buffs
                    if (info.buffs.length > 0) {
                        for (int i = 0; i < info.buffs.length; i++) {
                            batch.draw(CharacterHall.allRunes[info.buffs[i] + 1], getX() + i * 35,
                                    frame.getY() - frame.getHeight() - 50 + GUI.FIT2DENSITY_30 + buffOffset);
                        }
                    }

                    if (GUI.hd) {
                        setFontScale(0.85f);
                    } else {
                        setFontScale(1.0f);
                    }
                    setColor(info.playerColor);
                    if (info.user.charAt(0) == '.') setColor(0.4f, 0.8f, 0.8f, 1);
                    else if (info.type == 2 && (byte) info.user.charAt(1) < 91) setColor(0.9f, 0.8f, 0.2f, 1);
                    super.draw(batch, parentAlpha);
                    setColor(1, 1, 1, 1);
                }
            }
            statFrame.draw(batch, 8);
        }

        private void setupFrame() {
            frame.setWidth(size + 5);
            frame.setHeight(GUI.FIT2DENSITY_17 * 2 - 15 + GUI.FIT2DENSITY_5);

            frame.setX(getX() - 10);
            frame.setY(getY() + 2 - GUI.FIT2DENSITY_17 * 2 - GUI.FIT2DENSITY_5);

            if (GUI.zoom) {
                buffOffset = 10;
                frame.setHeight(frame.getHeight() + buffOffset);
                frame.setY(frame.getY() - buffOffset);
            }
        }

        /**
         * The previous avatar is freed before the new one is taken. Mobs use the mob avatar for
         * their skin; everyone else uses the social avatar for their name.
         */
        public void select(ClientActor inf) {
            if (info != null) avatar.free();

            setText(inf.user);
            info = inf;
            if (inf.type == 2) avatar = Client.instance.currentGame.mobsAvatars[inf.skin];
            else avatar = Client.instance.socialPlug.getAvatar(info.user);
            avatar.use();
        }

        @Override
        public Actor hit(float x, float y, boolean touchable) {
            return null;
        }

        public void selectNone() {
            if (info != null) avatar.free();
            target.info = null;
        }

        /**
         * Swaps in an avatar that has arrived for the selected user.
         */
        @Override
        public void update(GTexture avatar, String id) {
            if (info != null && info.user.equals(id)) {
                this.avatar.free();
                this.avatar = avatar;
                this.avatar.use();
            }
        }
    }

	/**
	 * The chat panel and icon to access menu
	 */
	class ChatAndTime extends TextField
	{
		/**
		 * Chat field with the abc... placeholder, plus the HUD icon buttons.
		 * goUp/goRight/goLeft/goDown wire the buttons for browsing, and Enter or the chat button
		 * sends through talk().
		 */
		com.badlogic.gdx.utils.StringBuilder sb = new com.badlogic.gdx.utils.StringBuilder();
		MenuDialog menuDlg = null;
		TeamMate teamMate1 = null, teamMate2 = null;
		float partyIdxX = 0, partyIdxY =0;
		boolean talking = false;
		private final com.badlogic.gdx.utils.StringBuilder sbInput = new com.badlogic.gdx.utils.StringBuilder();
		float giftBlink = 0;
		
		Label timer;
		BrowsableIconButton reward, gift, www, keyboard, chat, menu, msg;
		boolean menuDisplayed;
		
		public ChatAndTime(Skin skin) {
			super("abc...", skin);
			addListener(new ClickListener()
			{
				@Override
				public void clicked(InputEvent event, float x, float y)
				{
					// Outside menu mode, a tap inside the field clears the placeholder.
					if(x > 0 && x < getWidth()
					   && y > 0 && y < getHeight() && !ioCtrller.menuMode)
					   if(("abc...").equals(getText()))
						   setText("");
					super.clicked(event, x, y);
				}
			});
			setTextFieldFilter(new TextFieldFilter()
			{
				@Override
				public boolean acceptChar(TextField field, char c)
				{
					// Rebuilds the text as it would read with c inserted at the cursor and accepts
					// c only if the result stays at 50 characters or fewer; 50 characters plus one
					// makes 51 and is rejected. A leading placeholder is stripped first.
					boolean h=false;
					String t = getText();
					if(t.startsWith("abc..."))
						setText(t.substring(6, t.length()));
					sbInput.delete(0, sbInput.length);
					sbInput.append(field.getText());
					if(field.getCursorPosition() < sbInput.length)
						sbInput.insert(field.getCursorPosition(), c);
					else sbInput.append(c);
					return sbInput.length <= 50 ? h=true : h;
				}
			});
			// Teammate labels sit near the right edge: above the pad on Android and just over it
			// elsewhere.
			partyIdxX = Client.instance.width-GUI.fit2Density(100)+GUI.getRightOverScan();
			if(GUI.android) partyIdxY = controls.dirPad.getY()+controls.dirPad.getHeight()*1.5f;
			else partyIdxY = controls.dirPad.getY()+GUI.FIT2DENSITY_15;
			timer = new Label("", skin);

			// Non-premium Android only: reward and gift share one slot. A tap on gift swaps it for
			// reward and asks a question; No restores gift, and Yes runs Client.adCB with
			// rewardKind 2 if the character still qualifies.
			if(GUI.android && !".premium".equals(Client.edit)) {
				reward = new BrowsableIconButton((Client.instance.character.model == 0)?Client.rewF:Client.rewM) {
					@Override
					public void action() {}
					
					@Override
					public Browsable goUp() {return menu;}
					
					@Override
					public Browsable goRight() {return menu;}
					
					@Override
					public Browsable goLeft() {return menu;}
					
					@Override
					public Browsable goDown() {return menu;}
					
					@Override
					public void draw(Batch b, float t) {
						if(Client.instance.character.getEquipped((short) 0).lvl == 1
								&& Client.instance.character.getEhancementAtSlot(Client.instance.character.getWeaponSlot()) < 100) {
							giftBlink += Gdx.graphics.getDeltaTime() * 3f;
							// Blink alpha is sin / 2 + 0.5, so it stays between 0 and 1.
							super.draw(b, (float)(Math.sin(giftBlink)/2.0+0.5));
						}
					}
				};
				gift = new BrowsableIconButton(Client.gift) {
					@Override
					public void selection() {rewardNoobs();}
					@Override
					public void action() {rewardNoobs();}
					
					@Override
					public Browsable goUp() {return menu;}
					
					@Override
					public Browsable goRight() {return menu;}
					
					@Override
					public Browsable goLeft() {return menu;}
					
					@Override
					public Browsable goDown() {return menu;}
					
					@Override
					public void draw(Batch b, float t) {
						if(Client.instance.character.getEquipped((short) 0).lvl == 1
								&& Client.instance.character.getEhancementAtSlot(Client.instance.character.getWeaponSlot()) < 100) {
							giftBlink += Gdx.graphics.getDeltaTime() * 3f;
							super.draw(b, (float)(Math.sin(giftBlink)/2.0+0.5));
						}
					}
					
					@Override
					public void chat() {rewardNoobs();}
					
					private void rewardNoobs() {
						BrowsableDialog rewardDlg = new BrowsableDialog(Client.instance.getXCenter(), Client.instance.getYCenter(), ui, gui,
								I18N.getGUILabel("gui.button.no"),
								I18N.getGUILabel("gui.button.yes"),
								I18N.getGUILabel("gui.msg.gift")) {
							@Override
							protected void do1stChoice() {
								show(false, ioCtrller);
								reward.remove();
								ui.addActor(chatAnTime.gift);
							}
							
							@Override
							protected void do2ndChoice() {
								if(Client.instance.character.getEquipped((short) 0).lvl == 1
										&& Client.instance.character.getEhancementAtSlot(Client.instance.character.getWeaponSlot()) < 100) {
									Client.rewardKind = 2;
									Client.adCB.doWhenEnded();
								}
							}
						};
						gift.remove();
						ui.addActor(chatAnTime.reward);
						rewardDlg.show(true, ioCtrller);
					}
				};
			}
			www = new BrowsableIconButton(Client.link) {
					@Override
					public void selection() {outOfMenu();}
					@Override
					public void action() {outOfMenu(); ShopGrid.goWWW(false); }
					
					@Override
					public Browsable goUp() {return menu;}
					
					@Override
					public Browsable goRight() {return menu;}
					
					@Override
					public Browsable goLeft() {return menu;}
					
					@Override
					public Browsable goDown() {return menu;}
					
					@Override
					public void chat() {outOfMenu();}
			};
			www.setX(GUI.getLeftOverScan());
			www.setY(statFrame.getY()-40f);
			if(gift!=null) {
				gift.setY(www.getY()-gift.getHeight());
				gift.setX(GUI.getLeftOverScan());
				reward.setX(GUI.getLeftOverScan());
				reward.setY(www.getY()-reward.getHeight());
			}
			
			keyboard = new BrowsableIconButton(Client.keyboard) {
				@Override
				public void selection() {outOfMenu();}
				@Override
				public void action() {
					outOfMenu();
					ChatAndTime.this.setText("");
					VKeyBoard.forceHide();
					showVK();
				}
				
				@Override
				public Browsable goUp() {return menu;}
				
				@Override
				public Browsable goRight() {return menu;}
				
				@Override
				public Browsable goLeft() {return menu;}
				
				@Override
				public Browsable goDown() {return menu;}
				
				@Override
				public void chat() {outOfMenu();}
			};
			
			chat = new BrowsableIconButton(Client.chat) {
				
				@Override
				public void selection() {outOfMenu();}
				// The chat button's browse action handles voice. With teammates and empty text, it
				// asks for audio permission when voice is unavailable and starts talking when
				// voice is waiting; with empty text and no teammates, it announces that voice is
				// team-only.
				@Override
				public void action() {
					outOfMenu();
					VKeyBoard.forceHide();
					if(countTeamMate() > 0) {
						if(chatAnTime.getText().length()==0) {
							if(!VoIP.instance.available) {
								BrowsableDialog dlg = new BrowsableDialog(Client.instance.getXCenter(), Client.instance.getYCenter(), ui, gui,
										I18N.getGUILabel("gui.button.ok"), I18N.getGUILabel("gui.button.no"),
										I18N.getGUILabel("voice.msg.permission")) {
											@Override
											protected void do2ndChoice() {show(false, ioCtrller);}

											@Override
											protected void do1stChoice() {
												Client.intentPermissionAudio.doWhenEnded();
												show(false, ioCtrller);
											}
								};
								dlg.show(true, ioCtrller);
							}
							if(VoIP.instance.state==VoIP.STATE.WAITING) talking = true;
						}
					} else if(chatAnTime.getText().length()==0)
						annouce(I18N.getGUILabel("msg.voip.teamonly"));
				}
				
				@Override
				public Browsable goUp() {return this;}

				@Override
				public Browsable goRight() {return showVK();}

				@Override
				public Browsable goLeft() {return msg;}

				@Override
				public Browsable goDown() {return this;}
				
				@Override
				public void chat() {outOfMenu();}
			};
			
			menu = new BrowsableIconButton(Client.speak) {
				
				@Override
				public void selection() {outOfMenu();}
				@Override
				public void action() {outOfMenu();}

				@Override
				public Browsable goUp() {return this;}

				@Override
				public Browsable goRight() {return msg;}

				@Override
				public Browsable goLeft() {return www;}

				@Override
				public Browsable goDown() {return this;}

				@Override
				public void chat() {outOfMenu();}
			};
			msg = new BrowsableIconButton(Client.msg) {

				@Override
				public void selection() {outOfMenu();}
				@Override
				public void action() {outOfMenu();}

				@Override
				public Browsable goUp() {return chat;}

				@Override
				public Browsable goRight() {return chat;}

				@Override
				public Browsable goLeft() {return menu;}

				@Override
				public Browsable goDown() {return chat;}
				@Override
				public void chat() {outOfMenu();}
			};
			setTextFieldListener(new TextFieldListener()
			{
				@Override
				public void keyTyped(TextField field, char c)
				{
					// Character 13 (carriage return) sends the text.
					if((byte)c==13) {
						talk();
					}
				}
			});
			// The three top buttons are laid out from the right: menu at the edge, then msg, then
			// chat. The field takes the width left of them and starts no further left than 260
			// density pixels. On Android the keyboard button takes the field's first slot.
			float buttonsWidth = 0;
			float buttonOffset = GUI.fit2Density(30);
			if(!GUI.isLowDensity()) buttonOffset = 24f;
			setY(Client.instance.height-GUI.fit2Density(18)+GUI.getTopOverScan());
			timer.setY(getY()-GUI.FIT2DENSITY_10);
			timer.setX(Client.instance.width-GUI.fit2Density(35)-menu.getWidth()*3f+GUI.getRightOverScan());
			
			buttonsWidth += menu.getWidth();
			menu.setX(Client.instance.width-buttonsWidth+GUI.getRightOverScan());
			menu.setY(getY()-buttonOffset);
			menu.addListener(new ClickListener()
			{
				@Override
				public void clicked(InputEvent event, float x, float y)
				{
					// Only one MenuDialog opens at a time; menuDisplayed is cleared when it
					// closes.
					if(!ioCtrller.menuMode) {
						VKeyBoard.forceHide();
						if(!menuDisplayed) {
							menuDlg = new MenuDialog(uiStyle, Client.instance.getXCenter(), Client.instance.getYCenter(), ui, gui) {
								@Override
								protected void do1stChoice() {
									show(false, ioCtrller);
									menuDisplayed = false;
								}
								
								@Override
								protected void do2ndChoice() {}

								@Override
								public void party() {
									if(canGroup) {
										menuDlg.disableParty();
										annouce(target.info.user+" "+I18N.getGUILabel("msg.PR"));
										Client.party(target.info.id);
									} else if(canLeave) {
										annouce(I18N.getGUILabel("msg.disband"));
										MenuDialog.lastPartyRequest = 0;
										Client.disband();
										teamMate1 = null;
										teamMate2 = null;
									}
								}

								@Override
								public void shop() {
									ShopGrid shop = new ShopGrid(uiStyle, Client.instance.getXCenter(), Client.instance.getYCenter()+GUI.fit2Density(20), ui, gui,
																 I18N.getGUILabel("gui.button.close"), "", "") {
										@Override
										protected void do2ndChoice() {}
										
										@Override
										protected void do1stChoice() {
											show(false, ic);
											menuDlg.fastShow(menuDlg.shop);
											controls.slotChanged = true;
											ShopGrid.instance = null;
											
										}
										@Override
										public void selection() {
											show(false, ic);
											menuDlg.fastShow(menuDlg.shop);
										}
										@Override
										public void chat() {
											show(false, ic);
											menuDlg.fastShow(menuDlg.shop);
										}
									};
									menuDlg.fastHide();
		        					shop.show(true, ic);
								}

								@Override
								public void skills() {
									SkillGrid.instance = new SkillGrid(uiStyle, Client.instance.getXCenter(), Client.instance.getYCenter(), ui, gui,
																	   I18N.getGUILabel("gui.button.save"),
																	   I18N.getGUILabel("gui.button.cancel"),
																	   I18N.getGUILabel("gui.msg.availableSP")) {
										@Override
										protected void do1stChoice() {
											// Skills are saved only when the points changed: the
											// bars are rebuilt and the server is told. The two
											// steps around the two-bar ring leave the inventory
											// bar selected and reattached.
											if(Client.instance.character.sp != (byte)dlgSP) {
												List<SkillButton> skillList = getSkills();
												byte [] skills = new byte[skillList.size()];
												byte [] skillPts = new byte[skillList.size()];
												int idx = 0;
												for(SkillButton sb : skillList) {
													skills[idx] = (byte) sb.runeId;
													skillPts[idx] = sb.lvl;
													idx ++;
												}
												Client.instance.character.skills = skills;
												Client.instance.character.skillPts = skillPts;
												controls.rebuildSkills();
												Client.instance.character.sp = (byte) dlgSP;
												Client.instance.learn(skills, skillPts);
												controls.selectNextSlotbar();
												controls.selectNextSlotbar();
											}
											show(false, ioCtrller);
											menuDlg.fastShow(menuDlg.skills);
										}
										
										@Override
										protected void do2ndChoice() {
											show(false, ioCtrller);
											menuDlg.fastShow(menuDlg.skills);
										}
										@Override
										public void chat() {do2ndChoice();}
										@Override
										public void selection() {do2ndChoice();}
									};
									SkillGrid.instance.show(true, ioCtrller);
									menuDlg.fastHide();
								}

								@Override
								public void guild() {
									// Ranked members get the clan dialog, whose buttons send the
									// typed account name with an action code; everyone else is
									// asked to confirm leaving the clan.
									if(Client.instance.getPlayerInfo().rank > 0) {
										ClanDialog cdlg = new ClanDialog(Client.instance.getXCenter(), Client.instance.getYCenter(), ui, gui,
																		 I18N.getGUILabel("gui.button.close"),
																		 I18N.getGUILabel("gui.button.clan.lead"),
																		 I18N.getGUILabel("gui.button.clan.invit"),
																		 I18N.getGUILabel("gui.button.clan.kick"),"") {
											@Override
											protected void do3rdChoice() {
												if(account.getText().length() > 0)
													Client.instance.guild(account.getText(), (byte)0);
											}
											@Override
											protected void do4thChoice() {
												if(account.getText().length() > 0)
													Client.instance.guild(account.getText(), (byte)1);}
											@Override
											protected void do1stChoice() {
												VKeyBoard.forceHide();
												show(false, ic);
												menuDlg.fastShow(menuDlg.guild);
											}
											@Override
											protected void do2ndChoice() {
												if(account.getText().length() > 0)
													Client.instance.guild(account.getText(), (byte)2);
											}
										};
										cdlg.show(true, ic);
										menuDlg.fastHide();
									} else {
										BrowsableDialog leaveGuild = new BrowsableDialog(Client.instance.getXCenter(), Client.instance.getYCenter(),ui,gui,
																						 I18N.getGUILabel("gui.button.no"), I18N.getGUILabel("gui.button.yes"),
																						 I18N.getGUILabel("gui.msg.clan.leave")) {
											@Override
											protected void do2ndChoice() {
												Client.instance.leaveClan();
												show(false, ic);
												menuDlg.fastShow(menuDlg.guild);
												}
											@Override
											protected void do1stChoice() {
												show(false, ic);
												menuDlg.fastShow(menuDlg.guild);
											}};
										leaveGuild.opacityRate = 1;
										leaveGuild.show(true, ic);
										menuDlg.fastHide();
									}
								}

								@Override
								public void selection() {
									menuDisplayed = false;
									menuDlg.show(false, ioCtrller);
								}

								@Override
								public void chat() {
									menuDisplayed = false;
									menuDlg.show(false, ioCtrller);
								}

								@Override
								public void advanced() {
									AdvDialog adlg = new AdvDialog(worldStyle, Client.instance.getXCenter(), Client.instance.getYCenter(), ui, gui) {
										@Override
										protected void do1stChoice() {
											show(false, ic);
											lock = false;
											menuDisplayed = false;
										}
									};
									adlg.show(true, ioCtrller);
								}
							};
							menuDisplayed = true;
							menuDlg.opacityRate = 0.9f;
							menuDlg.show(true, ioCtrller);
						}
					}
				}
			});

			buttonsWidth += msg.getWidth();
			msg.setX(Client.instance.width-buttonsWidth-GUI.fit2Density(0)+GUI.getRightOverScan());
			msg.setY(getY()-buttonOffset);
			msg.addListener(new ClickListener()
			{
				@Override
				public void clicked(InputEvent event, float x, float y)
				{
					if(!ioCtrller.menuMode) {
						VKeyBoard.forceHide();
						if(RecipientGrid.instance == null)
						{
							new RecipientGrid(Client.instance.getXCenter(), Client.instance.getYCenter(), ui, gui
									, I18N.getGUILabel("gui.button.close")
									, I18N.getGUILabel("gui.button.send")
									, uiStyle, uiStyle)
							{
								@Override
								protected void do2ndChoice()
								{
									// Sending needs real text. A recipient starting with < gets a
									// clan message, one starting with @ a party message to the
									// teammates, and anything else a direct message.
									if(chatAnTime.getText().length() > 0 && !chatAnTime.getText().equals("abc..."))
									{
										RecipientGrid.instance.show(false, ioCtrller);
										if(!StringUtil.isEmpty(chatAnTime.getText()) && RecipientGrid.instance.isAnyoneSelected()) {
											if(RecipientGrid.instance.account.getText().startsWith("<"))
												Client.instance.socialPlug.message2Clan(chatAnTime.getText());
											else if(RecipientGrid.instance.account.getText().startsWith("@"))
												Client.instance.socialPlug.message2Party(chatAnTime.getTeamMates(), chatAnTime.getText());
											else Client.instance.socialPlug.message(chatAnTime.getText(), RecipientGrid.instance.account.getText());
										}
										chatAnTime.setText("");
										RecipientGrid.instance = null;
									} else annouce(I18N.getGUILabel("msg.pm"));
								}

								@Override
								protected void do1stChoice()
								{
									RecipientGrid.instance.show(false, ioCtrller);
									RecipientGrid.instance = null;
								}
							};
							RecipientGrid.instance.show(true, ioCtrller);
							Client.instance.socialPlug.getConnectedAccounts();
						}
					}
				}
			});

			buttonsWidth += chat.getWidth();
			chat.setX(Client.instance.width-buttonsWidth-GUI.fit2Density(0)+GUI.getRightOverScan());
			chat.setY(getY()-buttonOffset);
			chat.addListener(new ClickListener()
			{
				@Override
				public void clicked(InputEvent event, float x, float y)
				{
					VKeyBoard.forceHide();
					talk();
				}
			});
			float dxx=Client.instance.getZoomWidth()-GUI.fit2Density(550);
			if(dxx < GUI.fit2Density(260))
				setX(GUI.fit2Density(260));
			else setX(dxx);

			setWidth(Client.instance.width-getX()-buttonsWidth+GUI.getRightOverScan());
			setHeight(GUI.fit2Density(17));
			
			if(GUI.android) {
				keyboard.setX(getX());
				setX(getX()+keyboard.getWidth());
				setWidth(getWidth()-keyboard.getWidth());
				keyboard.setY(getY()-buttonOffset);
			}
		}
		@Override
		public Actor hit(float x, float y, boolean touchable) {
			Actor ret = null;
			
			// On Android a tap inside opens the virtual keyboard and hit returns null, so the
			// field itself never takes focus.
			if (!GUI.android) {
				ret = super.hit(x, y, touchable);
			} else {
				if (x > 0 && x < getWidth() && y > 0 && y < getHeight()) {
					if (!ioCtrller.menuMode) {					
						if ("abc...".equals(getText())) {
							setText("");
						}
						showVK();
					}
				}
			}
			return ret;
		}

		float TUT_ARROW_X;

		float TUT_ARROW_Y;

		float TUT_PTS_X;

		float TUT_PTS_Y;
    	String [] members = new String[0];

		/**
		 * The array is reallocated only when the teammate count changes; mate 1 fills it before
		 * mate 2.
		 */
		protected String [] getTeamMates() {
			if (members.length != countTeamMate()) {
				members = new String[countTeamMate()];
			}
			
			int i = 0;
			if (teamMate1 != null) {
				members[i++] = teamMate1.user;
			}
			
			if (teamMate2 != null) {
				members[i] = teamMate2.user;
			}
			return members;
		}

		public ChatAndTime(String text, Skin skin) {
			super(text, skin);
		}

		private void talk() {
    		String text = getText();

			// Focus returns to the pad first, so typing stops reaching the field.
			ui.setKeyboardFocus(controls.getPad());
			// Empty text sends the voice label, but only when there are teammates.
			if (text.length() == 0) {
				if (chatAnTime.countTeamMate() <= 0) {
					return;
				}
				text = I18N.getGUILabel("chat.action.voip");
			}
			// chat commands: !x,y  !v  !go x,y  !lock [user]
			if (text.charAt(0) == '!') {
				// !x,y and !v are replaced by the position or the version and then sent as normal
				// chat, while !go and !lock act locally and clear the field. For example, !go
				// 120,45 sets the point of interest to x 120, z 45 and walks there; bad numbers
				// are ignored.
				if (text.equals("!x,y")) {
					text = ((int) (short) Client.instance.getPlayerInfo().anim.x) + "," + ((int) (short) Client.instance.getPlayerInfo().anim.z);
				} else if (text.equals("!v")) {
					 text = "v" + Client.version + ".014 release#" + Client.release;
				} else {
					if (text.startsWith("!go")) {
						int sepIdx = text.indexOf(",");
						try {
							float cx = Short.parseShort(text.substring(3, sepIdx));
							float cy = Short.parseShort(text.substring(sepIdx + 1, text.length()));

							ioCtrller.pointOfInterest = new Location();
							ioCtrller.pointOfInterest.x = cx;
							ioCtrller.pointOfInterest.z = cy;
							ioCtrller.goTo(cx, cy);
						} catch (Exception e) {}
						setText("");
						return;
					} else if (text.startsWith("!lock")) {
						int sepIdx = text.indexOf(" ");
						try {
							String usr = null;
							// !lock without a name locks onto the selected target; an unknown name
							// is ignored.
							if (sepIdx == -1 && target != null && target.info != null) {
								usr = target.info.user;
							} else {
								usr = text.substring(sepIdx + 1, text.length());
							}
							ioCtrller.pointOfInterest = Client.instance.getPlayerByName(usr).anim;
						} catch (Exception e) {}
						setText("");
						return;
					}
				}
			}

			Client.instance.say(text);
			setText("");
    	}
    	
    	/**
    	 * Remaining time is the duration minus the seconds since start, floored at 0: 125.7 s
    	 * gives 2 minutes and 5 seconds, shown as 2:05. Under one minute the label is swapped,
    	 * once, for a red one.
    	 */
    	public void updateTime() {
    		if (Client.instance.currentGame.info.i18nType >= 2) {
        		long now = System.currentTimeMillis();
        		Client.instance.currentGame.timeLimit = Client.instance.currentGame.duration - ((float) (now - Client.instance.currentGame.startTime) / 1000.0f);
        		float secTotal = Math.max(0, Client.instance.currentGame.timeLimit);
        		float min = secTotal / 60.0f;
    			float sec = secTotal % 60.0f;
    			if (noHurryUp && min < 1) {
    				noHurryUp = false;
    				Label nt = new Label("", uiRedStyle);
    				nt.setX(timer.getX());
    				nt.setY(timer.getY());
    				timer.remove();
    				timer = nt;
    				ui.addActor(chatAnTime.timer);
    			}
    			sb.delete(0, sb.length);
        		sb.append((int) min).append(":");
        		String t = String.valueOf((int) sec); 
        		if (t.length() == 1) {
        			sb.append("0");
        		}
        		sb.append(t);
    			timer.setText(sb.toString());
        	}
    	}
    	
    	boolean tutoInit = false;

        boolean noHurryUp = true;

        @Override
        public void draw(Batch graph, float parentAlpha) {
        	// Skipped on map 11. With unspent skill points, a blinking arrow and count point at
        	// the menu button; their positions are computed once.
        	if (Client.instance.currentGame.info.i18nMap != 11) {
    			if (Client.instance.character.sp > 0) {
    				double ms = System.currentTimeMillis();
    				float b = (float) Math.abs(Math.cos((ms / 500) % 360));
    				graph.setColor(1, 1, 1, b);
    				if (!tutoInit) {
    					tutoInit = true;
    					
						float yp = getY() + 15;
						if (GUI.hd) {
	        				float TUT_OFFSET = 10;
	        				float TUT_OFFSET2 = -20;
	        				float TUT_OFFSET3 = 12;
	        				
	        				TUT_ARROW_X = menu.getX() + menu.getWidth() / 2 - Client.tuto.getWidth();
	        				TUT_ARROW_Y = yp - Client.tuto.getHeight() - 2 - TUT_OFFSET;
			
	        				TUT_PTS_X = menu.getX() + menu.getWidth() / 2 - Client.tuto.getWidth() + TUT_OFFSET3;
	        				TUT_PTS_Y = yp - Client.tuto.getHeight() - TUT_OFFSET2;
						} else {
	        				float TUT_OFFSET = 20;
	        				float TUT_OFFSET2 = -5;
	        				float TUT_OFFSET3 = 14;
	        				
	        				TUT_ARROW_X = menu.getX() + menu.getWidth() / 2 - Client.tuto.getWidth();
	        				TUT_ARROW_Y = yp - Client.tuto.getHeight() - 2 - TUT_OFFSET;
	
	        				TUT_PTS_X = menu.getX() + menu.getWidth() / 2 - Client.tuto.getWidth() + TUT_OFFSET3;
	        				TUT_PTS_Y = yp - Client.tuto.getHeight() - TUT_OFFSET2;
						}
    				}
    				graph.draw(Client.tuto, TUT_ARROW_X, TUT_ARROW_Y);
    				uiStyle.font.setColor(1, 1, 1, b);
    				uiStyle.font.draw(graph, ((int) Client.instance.character.sp) + " PTS", TUT_PTS_X, TUT_PTS_Y);
        			uiStyle.font.setColor(1, 1, 1, 1);
    				graph.setColor(1, 1, 1, 1);
    			}
    	    	updateTime();
    			
    			if (teamMate1 != null) {
    				teamMate1.pos(partyIdxX, partyIdxY + 10);
    				teamMate1.draw(graph, parentAlpha);
    			}
    			
    			if (teamMate2 != null) {
    				teamMate2.pos(partyIdxX, partyIdxY + GUI.getSFSize() + 20);
    				teamMate2.draw(graph, parentAlpha);
    			}
    			
    			super.draw(graph, .6f);
	        }
    	}
		
		public void ended() {
			if (Client.instance.currentGame.info.i18nType >= 2) {
    			timer.remove();
    		}
		}
    	
    	/**
    	 * Compares by user name, so a teammate is recognised even after their actor object
    	 * changes.
    	 */
    	public boolean isTeamMate(ClientActor info) {
    		return (teamMate1 != null && info.user.equals(teamMate1.user))
    				|| (teamMate2 != null && info.user.equals(teamMate2.user));
    	}
    	
    	public byte countTeamMate() {
    		byte num = 0;
    		if (teamMate1 != null) {
    			num++;
    		}
    		
    		if (teamMate2 != null) {
    			num++;
    		}
    		return num;
    	}
	}

	public static boolean tutoMode = false;
    /**
     * Party label. Its health bar is drawn only while player pId still has the same name.
     */
    class TeamMate {
    	public Label l2;
    	
    	String user;

    	short pId;
    	
    	public TeamMate(String user, short pId) {
    		l2 = new Label(user, GTelex.style);
    		this.user = user;
    		this.pId = pId;
    	}
    	
    	public void draw(Batch batch, float parentAlpha) {
    		ClientActor mate = Client.instance.getActorInfo((byte) 0, pId);
    		
    		if (mate != null && mate.user.equals(user)) {
        		mate.stamp.drawBars(batch, l2.getX(), l2.getY());
        		
        		l2.draw(batch, parentAlpha);
    		} else {
    			l2.draw(batch, parentAlpha);
    		}
    	}
    	
    	public void pos(float x, float y) {
    		l2.setX(x);
    		
    		l2.setY(y - 5);
    	}
    }
    /**
     * Left-side stat panel: vertical XP and stamina bars, the defence, attack, speed and gem
     * labels, and a row of item icons.
     */
    public class StatFrame extends GFrame {
    	
    	public float stamina = 1f;

    	public float xOffset = 0;

		public float xOffset2 = 0;
		
		public float xOffset1 = 0;
		
		public float defY = 0, ataY = 0, speY = 0, gemY = 0;
        int staminaBarWidth = 18;
        int xpBarWidth = 18;
        /**
         * The labels step down one font line plus 7 per row; the bars and icons use offsets from
         * the left overscan.
         */
        public StatFrame(int x, int y, int width, int height) {
			super();

			setHeight(height * .7f);
			setY(y - GUI.fit2Density(140) + 15);
			
			def = new Label("", GUI.skin);
			ata = new Label("", GUI.skin);
			gem = new Label("", GUI.skin);
			spe = new Label("", GUI.skin);
			
			int i = (int) (x + GUI.getLeftOverScan());
			
			def.setY(y - (GUI.getFLFSize() + 7) * 2);
			defY = def.getY() - 10;
			def.setX(i + 35 + 8 + staminaBarWidth + xpBarWidth);
			
			ata.setY(y - (GUI.getFLFSize() + 7) * 3);
			ata.setX(i + 35 + 8 + staminaBarWidth + xpBarWidth);
			ataY = ata.getY() - 10;

			spe.setY(y - (GUI.getFLFSize() + 7) * 4);
			spe.setX(i + 35 + 8 + staminaBarWidth + xpBarWidth);
			speY = spe.getY() - 10;

			gem.setY(y - (GUI.getFLFSize() + 7) * 5);
			gem.setX(i + 35 + 8 + staminaBarWidth + xpBarWidth);
			gemY = gem.getY() - 14;
			
			xOffset = i + 18 + staminaBarWidth + xpBarWidth;
			xOffset2 = i + 10 + staminaBarWidth;
			xOffset1 = i + 2;

			computeNextLvlXP();
			refreshStats();
		}

        /**
         * Power-up plays the potion sound and, on refresh, adds 25% of the health and mental
         * stats.
         */
        public void powerUp() {
        	CharacterHall.soundHandler.potz.play();
        	powerUp = true;
        	refreshStats();
        }

		
		public float defBonus, speBonus, ataBonus;

        public void computeNextLvlXP() {
        	nextLvl = Client.instance.character.nextlvl();
        }
        
		/**
		 * XP fill: 450 of 600 gives 0.75 of the frame height, and reaching the next level clamps
		 * the fill to 1 and returns true. Defence and attack add the equipment, power-up and jewel
		 * effects and are shown as absolute values.
		 */
		public boolean refreshStats() {
			boolean ret = false;
			double p = Client.instance.character.xp / nextLvl;
			if (p >= 1) {
				p = 1;
				ret = true;
			}

			xp = (int) (getHeight() * p);
			
			float defStat = Client.instance.stat.stats.def + Client.instance.character.equipmentStats.health;
			float attackStat = Client.instance.stat.stats.magic + Client.instance.character.equipmentStats.mental;

			if (powerUp) {
				defStat += (short) (Client.instance.character.getStat(Client.instance.character.health) * .25f);
				attackStat += (short) (Client.instance.character.getStat(Client.instance.character.mental) * .25f);
			}
    		
    		attackStat = Client.instance.character.applyJewelsOnStat((short) 12, attackStat);
    		defStat = Client.instance.character.applyJewelsOnStat((short) 14, defStat);
			
			def.setText(String.valueOf(Math.abs((short) (defBonus + defStat))));
			spe.setText(String.valueOf((short) (Client.instance.stat.stats.speed + Client.instance.character.equipmentStats.speed + speBonus)));
			ata.setText(String.valueOf(Math.abs((short) (ataBonus + attackStat))));
			gem.setText(String.valueOf(Client.instance.character.gems));
			return ret;
		}

		public Label def, ata, gem, spe;

		public int xp;

		public TextureRegion stamReg = new TextureRegion(Client.staminaBar, 0, 0, Client.staminaBar.getWidth(), Client.staminaBar.getHeight());
        
		public TextureRegion xpReg = new TextureRegion(Client.xpBar, 0, 0, Client.xpBar.getWidth(), Client.xpBar.getHeight());

        public short [] items = new short[5]; 
        
		public boolean powerUp;
		
		private float premItemOffset = 0;
        public double nextLvl;

    	@Override
        public void draw(Batch graph, float arg1) {
        	// The goTo arrow position comes from displayMoveMarker.
        	if (Client.instance.getPlayerInfo().mvt.state == Movement.MvtState.RUN && Client.instance.getPlayerInfo().mvt.clickedTarget) {
        		graph.draw(Client.goTo, arrowX, arrowY);
        	}
        	
        	if (GUI.android) {
        		premItemOffset = GUI.getLeftOverScan();
        	} else {
        		premItemOffset = 0;
        	}
        	def.draw(graph, .7f);
        	ata.draw(graph, .7f);
        	spe.draw(graph, .7f);
        	gem.draw(graph, .7f);
        	graph.setColor(1, 1, 1, 1);
    		graph.draw(Client.stat_def, xOffset, defY);
        	graph.draw(Client.stat_ata, xOffset, ataY);
        	graph.draw(Client.stat_spe, xOffset, speY);
        	graph.draw(Client.stat_gem, xOffset, gemY);
        	graph.setColor(1, 1, 1, 1);
        	graph.setColor(1, 1, 1, .5f);
        	xpReg.setRegion(0, 0, Client.xpBar.getWidth(), Client.xpBar.getHeight());
        	float yS = getY();
        	if (GUI.isLowDensity()) {
        		yS = getY() - 3;
        	}
    		graph.draw(xpReg, xOffset2, yS, xpBarWidth, Client.xpBar.getHeight());
        	graph.setColor(1, 1, 1, 1);
        	xpReg.setRegion(0, Client.xpBar.getHeight() - xp, Client.xpBar.getWidth(), xp);
    		graph.draw(xpReg, xOffset2, yS, xpBarWidth, xp);
        	
        	// The bars fill upward from the bottom of the texture: with a 100-pixel bar and
        	// stamina 0.4, the region starts at 60 and is 40 high. Stamina then refills 0.1 per
        	// second, up to 1.
        	int diff = (int) (stamina * Client.staminaBar.getHeight());
        	graph.setColor(1, 1, 1, .5f);
        	stamReg.setRegion(0, 0, Client.staminaBar.getWidth(), Client.staminaBar.getHeight());
        	yS = getY();
        	if (GUI.isLowDensity()) {
        		yS = getY() - 3;
        	}
        	graph.draw(stamReg, xOffset1, yS, staminaBarWidth, Client.staminaBar.getHeight());
        	graph.setColor(1, 1, 1, 1);
        	stamReg.setRegion(0, Client.staminaBar.getHeight() - diff, Client.staminaBar.getWidth(), diff);
        	graph.draw(stamReg, xOffset1, yS, staminaBarWidth, diff);
        	stamina += (float) Gdx.graphics.getDeltaTime() * .1f;
        	stamina = Math.min(1f, stamina);

        	// Icons in order: extra inventory slots beyond 5, XP boost, drop boost, power-up,
        	// items, jewel and the application step counter.
        	if (controls.inventorySlotBar.slots.length > 5) {
        		displayPremiumItem(graph, 4, controls.inventorySlotBar.slots.length - 5);
        	}
        	if (Client.instance.character.xpBoost > 0) {
        		displayPremiumItem(graph, 5, Client.instance.character.xpBoost);
        	}
        	if (Client.instance.character.dropBoost > 0) {
        		displayPremiumItem(graph, 7, Client.instance.character.dropBoost);
        	}
        	if (powerUp) {
        		displayItem(graph, 9);
        	}
        	// The loop stops at the first 0 entry, so items needs a zero before its end.
        	int i = 0;
        	while (items[i] > 0) {
        		displayItem(graph, items[i]);
        		i ++;
        	}
        	if (Client.instance.character.jewel > 0) {
        		displayItem(graph, Client.instance.character.jewel);
        	}
        	if (Client.instance.application < 0) {
        		displayLastItem(graph, 10, -Client.instance.application);
        	}
        	// Tutorial hint: a drag arrow sweeps 200 pixels at 200 pixels per second, then wraps
        	// back.
        	if (GUI.android && !GUI.ouya && !GUI.tv && tutoMode) {
        		float QUATERX = controls.currentSlotBar.getX() + 100;
        		float QUATERY = controls.currentSlotBar.getY() + 100;
        		if (controls.currentSlotBar == controls.inventorySlotBar) {
        			if (controls.currentSlotBar.firstSlot.contentType != 1 ||
        					controls.currentSlotBar.firstSlot.contentId != 1) {
        				graph.draw(Client.dragRight, tutoX, QUATERY);
        				tutoX += Gdx.graphics.getDeltaTime() * 200;
        				if (tutoX - QUATERX > 200) {
        					tutoX = QUATERX;
        				}
        			}
        		} else {
    				graph.draw(Client.dragUp, QUATERX, tutoY);
    				tutoY += Gdx.graphics.getDeltaTime() * 200;
    				if (tutoY - QUATERY > 200) {
    					tutoY = QUATERY;
    				}
        		}
        	}
    	}
    	
    	private float tutoX;

		private float tutoY;

		/**
		 * Icons go left to right from premItemOffset, which is reset on each draw: 36 pixels apart
		 * at low density and 66 otherwise.
		 */
		public void displayPremiumItem(Batch graph, int id, int quty) {
        	if (GUI.isLowDensity()) {
        		graph.draw(CharacterHall.allItems[id],
        			premItemOffset + xOffset1 - 10, getY() + getHeight());
        		GProgress.font.draw(graph, String.valueOf(quty), premItemOffset + xOffset1 + 12, getY() + getHeight() + 40);
        		premItemOffset += 36;
        	} else {
        		graph.draw(CharacterHall.allItemsHD[id],
        			premItemOffset - 10, getY() + getHeight() - 15);
        		GProgress.font.draw(graph, String.valueOf(quty), premItemOffset, getY() + getHeight() + 70);
        		premItemOffset += 66;
        	}
		}

		/**
		 * The step text is cached once in Client.stepCacheStr, so later values show only after
		 * that cache is cleared. The total shown is fixed at 6.
		 */
		public void displayLastItem(Batch graph, int id, int step) {
			if (Client.instance.stepCacheStr == null) {
				Client.instance.stepCacheStr = String.valueOf(step);
			}
        	if (GUI.isLowDensity()) {
        		graph.draw(CharacterHall.allItems[id],
        			premItemOffset + xOffset1 - 10, getY() + getHeight());
        		GProgress.font.draw(graph, Client.instance.stepCacheStr, premItemOffset + xOffset1 + 12, getY() + getHeight() + 40);
        		GProgress.font.draw(graph, "/", premItemOffset + xOffset1 + 17, getY() + getHeight() + 40);
        		GProgress.font.draw(graph, "6", premItemOffset + xOffset1 + 26, getY() + getHeight() + 40);
        	} else {
        		graph.draw(CharacterHall.allItemsHD[id],
        			premItemOffset - 10, getY() + getHeight() - 15);
        		GProgress.font.draw(graph, Client.instance.stepCacheStr, premItemOffset, getY() + getHeight() + 70);
        		GProgress.font.draw(graph, "/", premItemOffset + 12, getY() + getHeight() + 70);
        		GProgress.font.draw(graph, "6", premItemOffset + 26, getY() + getHeight() + 70);
        	}
		}

		public void displayItem(Batch graph, int id) {
        	if (GUI.isLowDensity()) {
        		graph.draw(CharacterHall.allItems[id],
        			premItemOffset + xOffset1 - 10, getY() + getHeight());
        		premItemOffset += 36;
        	} else {
        		graph.draw(CharacterHall.allItemsHD[id],
        			premItemOffset - 10, getY() + getHeight() - 15);
        		premItemOffset += 66;
        	}
		}
    }

	public final static I18N.Counter challengeCounter = new I18N.Counter();
	/**
	 * Minimap of the collision matrix, 3 pixels per cell, growing left and up from its position
	 * and rotated to the map orientation; points are transformed the same way.
	 */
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

			// Set up on the first draw: the map button, the matrix size and the rotation count.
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
				// Rotation count by orientation: 0→2, 1→3, 2→4, 3→0, 4→1, 5→2, 6→8, 7→4. On map
				// 27, orientation 1 gives -2, so no rotation happens.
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

			for (int i = 0; i < map.length; i++)
				for (int j = 0; j < map[0].length; j++)
					if (map[i][j] > 0) {
						// Cells whose collider orientation is -99 use the HP bar texture; all
						// other cells use the fill texture.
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
			for (Obj3D act = actionnableActors.nextActionable; act.nextActionable != null; act = act.nextActionable) {
				short mid = act.getActionnablePrimayTarget();
				if (mid > 0 && mid < 60)
					drawPoint(batch, Client.interestPtTexture, act);
			}
			// The challenge marker pulses with (cos + 1) / 2, floored at 0.1. It is drawn last, so
			// its chalX and chalY place the showChal hotspot.
			if (challengePoint != null) {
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
		 * Each left rotation maps (I, J) to (W[i % 2] - 1 - J, I); W alternates because rotating
		 * swaps the matrix dimensions. The last drawn point is kept in chalX and chalY.
		 */
		private void drawPoint(Batch batch, Texture t, Location l) {
			int I1 = gMap.toMapCoord(l.x);
			int J = gMap.toMapCoord(l.z);
			// correct coordinate because of rotation while
			// matrix allways keep the same dimension.
			int oldJ;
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

	/**
	 * Bottom info bar that also shows a message banner with an avatar. from holds the sender, or
	 * .M.gritz for challenges.
	 */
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
			// Moved to index 0 on each draw, so it stays behind the other stage actors.
			setZIndex(0);
			batch.setColor(1, 1, 1, 1);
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

		/**
		 * Sets the counter, places the challenge marker from an x,y label offset by half the
		 * marker width, and sizes the banner. With progress 50 and a counter of 10, count becomes
		 * 5. Map 4, challenge 1 turns on tutorial mode.
		 */
		public void notifyChallenge(String line1, String line2) {
			I18N.setCounterIfAny(line1, challengeCounter);
			byte currChallenge = Client.instance.character
					.getCurrentChallenge4Game((short) Client.instance.currentGame.info.i18nMap);
			String loc = I18N.getIfAny("loc.challenge."
					+ Client.instance.currentGame.info.i18nMap + "."
					+ currChallenge);
			if (loc != null) {
				String[] xy = loc.split(",");
				challengePoint = new Location(Integer.parseInt(xy[0])
						+ Client.here.getWidth() / 2, 0f, Integer.parseInt(xy[1])
						- Client.here.getWidth() / 2);
			}
			byte p = Client.instance.character.challenges[Client.instance.currentGame.info.i18nMap][currChallenge];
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
			// One-line banners use half the height offset.
			chalOffset = multi ? 2 * h : h;
			chalHeight = (chalOffset + h) * 2;
			if (!multi) {
				chalOffset /= 2;
			}
			msgAvatar = CharacterHall.gritz;
			msgAvatar.use();
			layout.setText(text.getStyle().font, text.getText());
			double layoutW2 = layout.width;
			float maxLayout = (float) Math.max(layoutW1, layoutW2);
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
			if (Client.instance.currentGame.info.i18nMap == 4 && currChallenge == 1)
				tutoMode = true;
		}

		/**
		 * Direct message banner: the avatar is fetched for the sender, and the layout mirrors the
		 * challenge banner.
		 */
		public void message(String from, String header, String text) {
			chalWidth = 0;
			this.from = from;
			this.header.setText(header);
			this.text.setText(text);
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
			float h = layout.height;
			chalOffset = h * 2;
			chalHeight = (chalOffset + h) * 2;
		}

		public void update(GTexture t, String id) {
			if (msgAvatar != null && id.equals(from)) {
				msgAvatar.free();
				msgAvatar = t;
				msgAvatar.use();
			}

		}
	}

	/**
	 * Holds the input widgets, the two slot bars linked as a ring, the pending pick and the potion
	 * cooldowns.
	 */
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
		 * With a skill bar, each bar is the other's next and previous. Without one, the inventory
		 * bar links to null, so switching bars does nothing.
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
		 * Completes an earlier successful useHPPotz; without one, lastHPotzSlot is null.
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
		 * A null selection is ignored; otherwise the old bar detaches and the new one attaches.
		 */
		public void selectSlotbar(SlotBar selected) {
			if (selected != null) {
				currentSlotBar.attach2UI(ui, false);
				currentSlotBar = selected;
				selected.attach2UI(ui, true);
				slotChanged = true;
			}
			
		}

		/**
		 * Left-handed control puts the pad at an eighth of the width and a quarter of the height;
		 * otherwise it returns above the attack button.
		 */
		public void setDirPadToHome() {
			if (!Conf.isCtrlLeft()) {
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

		/**
		 * Converted to a top-left origin, the one libGDX touch coordinates use.
		 */
		public float getPadY() {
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

		/**
		 * One HP potion per second, only while alive; the slot stays locked until
		 * decreaseHPotzStock runs.
		 */
		public boolean useHPPotz(byte slotIdx) {
			long time = System.currentTimeMillis();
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
		/**
		 * XP potions apply at once: the server call, stats and stock all change in one step, at
		 * most once per second.
		 */
		public boolean useXPPotz(byte slotIdx) {
			long time = System.currentTimeMillis();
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

		/**
		 * Buying debits price times quantity. Equipment needs an empty slot and keeps its meta;
		 * other items are added with their quantity.
		 */
		public void bought(Sale sale, byte quantity) {
			CharacterHall.soundHandler.cash.play();
			int price = sale.price * quantity;
			Client.instance.character.gems -= price;
			GameSpot.this.statFrame.refreshStats();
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

		/**
		 * Selling credits the gems, removes the stock and rebuilds the inventory bar.
		 */
		public void sold(Sale sale, byte quantity) {
			CharacterHall.soundHandler.cash.play();
			int price = sale.price * quantity;
			Client.instance.character.gems += price;
			GameSpot.this.statFrame.refreshStats();
			inventorySlotBar.remove(sale.slotIdx, quantity);
			rebuildInventory();
		}

		public void showBuyDlg(short sellerId) {
			if (pendingActionnable != null && sellerId == pendingActionnable.id) {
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
			if (inventorySlotBar != currentSlotBar) {
				controls.currentSlotBar.attach2UI(ui, false);
				currentSlotBar = inventorySlotBar;
				controls.currentSlotBar.attach2UI(ui, true);
			}
			controls.linkAllBars();
		}

		/**
		 * Detaches the current bar when it is the inventory bar, rebuilds the inventory bar and
		 * selects it again.
		 */
		public void rebuildInventory() {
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

		/**
		 * Retries the postponed pick on each frame until it fits.
		 */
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

		/**
		 * Stores a single pending pick; a later call replaces it.
		 */
		public void postPonePick(short itemId, byte slotTypeEquipment,
				byte meta, byte count) {
			pickMeLater.count = count;
			pickMeLater.todo = true;
			pickMeLater.itemId = itemId;
			pickMeLater.type = slotTypeEquipment;
			pickMeLater.meta = meta;
		}
	}
	/**
	 * Challenge marker location set by notifyChallenge; null hides the marker and disables the
	 * hotspot click.
	 */
	public Location challengePoint = null;
}
