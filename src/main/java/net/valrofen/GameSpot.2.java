package net.valrofen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import net.ce.CEButton;
import net.ce.CESoundHandler;
import net.ce.ClientMap;
import net.ce.GUI;
import net.ce.I18N;
import net.ce.gfx.Anim3D;
import net.ce.gfx.ExtLoader;
import net.ce.gfx.FXEmitter;
import net.ce.gfx.Fx3D;
import net.ce.gfx.G3DScene;
import net.ce.gfx.GAnnounce;
import net.ce.gfx.GFrame;
import net.ce.gfx.GLayer;
import net.ce.gfx.GTelex;
import net.ce.gfx.Obj3D;
import net.ce.gfx.PaddedIcons;
import net.britenix.CallBack;
import net.britenix.util.struct.SmallArray;
import net.valrofen.common.Equipment;
import net.valrofen.common.GameActor;
import net.valrofen.common.InventoryItem;
import net.valrofen.common.MutableActorInfo;
import net.valrofen.common.Sale;
import net.valrofen.common.SkillCfg;
import net.valrofen.gui.KeyboardFocusHelper;
import net.valrofen.gui.S3DScene;
import net.valrofen.gui.SGUI;
import net.valrofen.gui.SlotBar;
import net.valrofen.util.ClientActor;
import net.valrofen.util.Conf;
import net.valrofen.util.GameHelper;

public class GameSpot extends S3DScene implements KeyboardFocusHelper.TextFieldFocusable {
	public static GameInputController ioCtrller;
	public GAnnounce annouce;
	public BattleScore battle;
	public ChatAndTime chatAnTime;
	float d;
	public BrowsableDialog deathDlg;
	long delay;
	public ClientMap gMap;
	public GLayer gui;
	public Label.LabelStyle healStyle;
	public Label.LabelStyle hitStyle;
	public Info infoBar;
	public JoinClanDlg joinClan;
	public long lastRendered;
	MapDlg mapDlg;
	MutableActorInfo pInfo;
	FileHandle s;
	public int score;
	public Label.LabelStyle stampStyle;
	public StatFrame statFrame;
	public ClientActor tar;
	public Target target;
	public GTelex telex;
	public Label.LabelStyle uiRedStyle;
	public Label.LabelStyle uiStyle;
	public Label.LabelStyle worldStyle;
	public Label.LabelStyle xpStyle;
	public boolean restat = false;
	public final Control controls = new Control();
	public final InfoStamp stamps = new InfoStamp(true);
	public Anim3D.AnimSentinel extra = new Anim3D.AnimSentinel(true);
	public Anim3D.AnimSentinel extraBoned = new Anim3D.AnimSentinel(true);
	public Anim3D.ActionnableSentinel actionnableActors = new Anim3D.ActionnableSentinel(true);
	/**
	 * FXPlayerSentinel is an inner class of Fx3D, so each sentinel is created on its own new Fx3D
	 * instance.
	 */
	public Fx3D.FXPlayerSentinel fxPlayers = (new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxBonePlayers = (new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxEarlyPlayers = (new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxFirePlayers = (new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxMagicPlayers = (new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxElectricPlayers = (new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxDiscardPlayers = (new Fx3D()).new FXPlayerSentinel(true);
	float loading = 0.0F;
	final float CHAT_OFFSET = 25.0F;

	public SGUI ui = new SGUI(Client.instance.getZoomWidth(),
			Client.instance.getZoomHeight(), false) {

		private byte rebornIn = 5;
		final Vector3 v3 = new Vector3();
		final Vector3 v3_2 = new Vector3();

		public void create() {
			BitmapFont fnt = skin.getFont("default-font");
			if (GUI.zoom)
				fnt.getData().setScale(1.25f);
			else
				fnt.getData().setScale(1.0f);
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
			infoBar.setX(GUI.getLeftOverScan());
			infoBar.setY(GUI.getBottomOverScan() + GUI.FIT2DENSITY_20);

			target = new Target();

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
					// The pressed overlay is drawn at 75% alpha, then the batch color is reset to
					// opaque white so later draws are not tinted.
					if (isPressed()) {

						batch.setColor(1.0f, 1.0f, 1.0f, 0.75f);
						batch.draw(Client.buttonCtrlDownTexture, getX(), getY(),
								controls.attackButton.getWidth(),
								controls.attackButton.getHeight());
						batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
					}
				}
			};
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

			// autoSelection sits at the right edge with a 5-unit margin, and the attack button one
			// attack-button width to its left.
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

			controls.shortcutButton = new CEButton(Client.buttonActiveSlotTexture) {
				public void draw(Batch batch, float parentAlpha) {
					if (isShortcutDisplayable()) {
						batch.draw(Client.buttonActiveSlotTexture, getX(), getY(),
								controls.attackButton.getWidth(),
								controls.attackButton.getHeight());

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
					if (isShortcutDisplayable())
						ioCtrller.shortcut();
				}
			});

			// The shortcut button stacks directly above auto-selection.
			controls.shortcutButton.setX(Client.instance.width
					- controls.autoSelection.getWidth() + GUI.getRightOverScan()
					- 5.0f);
			controls.shortcutButton.setY(controls.autoSelection.getY()
					+ controls.autoSelection.getHeight());

			// steer
			if (GUI.android || fakeAndro) {
				controls.dirPad = new Button() {
					public void draw(Batch batch, float parentAlpha) {
						ioCtrller.initCurrentPadCoord();
						batch.draw(Client.steerTexture, getX(), getY());
					}
				};
				controls.dirPad.addListener(new InputListener() {
					public void touchUp(InputEvent event, float x, float y,
							int pointer, int button) { 

						// Releasing the pad recenters it, stops pad movement and leaves PAD mode,
						// so the next touchDown sets a new center.
						controls.setDirPadToHome();
						ioCtrller.endOfPadMove();
						ioCtrller.mode = GameInputController.CtrlMode.NONE;
					}

					public boolean touchDown(InputEvent event, float x, float y,
							int pointer, int button) {
						// Returning true keeps touchDragged and touchUp coming to this listener. A
						// second touch while already in PAD mode keeps the original center.
						if (ioCtrller.mode == GameInputController.CtrlMode.PAD)
							return true;
						ioCtrller.mode = GameInputController.CtrlMode.PAD;
						ioCtrller.xCenter = x;
						ioCtrller.yCenter = y;

						return true;
					}

					public void touchDragged(InputEvent event, float x,
							float y, int pointer) {

						float dX = x - ioCtrller.xCenter;
						float dY = y - ioCtrller.yCenter;

						if (dX == 0 && dY == 0)
							return;

						// Acute angle
						float alpha = (float) Math.toDegrees(Math.atan(Math
								.abs(dY) / Math.abs(dX)));

						// Worked values: (10, -10) gives 45, (-10, -10) gives 135, (-10, 10) gives
						// 225, (10, 10) gives 315.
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
						// Past a 20-unit radius the pad drifts toward the finger, by a step that
						// grows with distance. A drag 40 to the right gives r = 1 and moves the
						// pad 4 units. This local d shadows the field d.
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
				controls.dirPad = new Actor() {

					@Override
					public Actor hit(float x, float y, boolean touchable) {
						// Returning null keeps this invisible pad from catching any touch where no
						// steering pad is shown.
						return null;
					}

					public void draw(Batch batch, float parentAlpha) {
					}
				};
			}

			controls.dirPad.setWidth(Client.steerTexture.getWidth());
			controls.dirPad.setHeight(Client.steerTexture.getHeight());
			// The pad is centered on the attack button's right edge and raised a quarter of its
			// own height above the buttons.
			controls.dirPad.setX(controls.attackButton.getX()
					+ controls.attackButton.getWidth()
					- controls.dirPad.getWidth() / 2.0f);
			controls.dirPad.setY(controls.attackButton.getY()
					+ controls.attackButton.getHeight()
					+ controls.dirPad.getHeight() / 4.0f);

			// Each frame is 23 units narrower and shorter than its button.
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
			GameSpot.this.gui = new GLayer(controls.autoSelection, controls.attackButton,
					controls.shortcutButton, target, autoSelFrame, attackFrame,
					shortCutFrame);
			GameSpot.this.gui.attach(this);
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
			addActor(controls.miniMap.showChal);

			if (Client.instance.currentGame.info.i18nType == 3) {
				battle = new BattleScore();
				addActor(battle);
			}
			// Everything up to the closing brace after addActor(chatAnTime) is skipped on map 11,
			// so telex stays null there; the timer and the dialogs below are still built.
			if (Client.instance.currentGame.info.i18nMap != 11) {
			// Taller screens get more telex lines: 4 on hd, 5 otherwise, and 3 at a height of 600
			// or less.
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

			if (Conf.getChatMode() == 2) {
				telex.showNone();
			} else {
				telex.showMin();
			}
			addActor(chatAnTime.chat);
			addActor(chatAnTime.menu);
			if (Client.instance.currentGame.info.i18nType != 3)
				addActor(chatAnTime.www);

			// The gift button needs android outside the premium edit, a level 1 item in equipment
			// position 0, enhancement below 100 on the weapon slot, and a map other than 11.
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
			if (Client.instance.currentGame.info.i18nType >= 2)
				addActor(chatAnTime.timer);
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
					// Setting t back to 5 after the rejoin makes later clicks do nothing until
					// onShow restarts the countdown, because hourOfDeath is 0 and draw no longer
					// updates t.
					if (t <= 0 && !respawnLock) {
						Client.instance.character.jewel = 0;
						statFrame.refreshStats();
						Client.instance.joinGame(Client.instance.character.lastMap,
								Client.instance.character.lastSpawn);
						t = 5;
					}
				}

				public void draw(Batch batch, float parentAlpha) {
					super.draw(batch, parentAlpha);
					// In type 3 games with a result set, the dialog hides itself every frame and
					// respawn is blocked.
					if (Client.instance.currentGame.info.i18nType == 3
							&& Client.instance.gameResult != 0) {

						respawnLock = true;
						show(false, ic);
					} else {
						respawnLock = false;
						if (hourOfDeath != 0) {
							// Remaining seconds use integer division: 2300 ms after death gives 5
							// - 2 = 3. At 0 or below the countdown stops and the button reads
							// respawn again.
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

			buildInventoryBar();
			buildSkillBar();

			controls.currentSlotBar = controls.inventorySlotBar;

			controls.linkAllBars();

			Client.instance.character.setEquipmentsFromLocations();

			controls.currentSlotBar.attach2UI(this, true);
			addActor(infoBar);
			controls.setDirPadToHome();
		}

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
							// -1 marks the label position as not yet computed; it is worked out on
							// the first selected draw and then reused.
							if (skillLabelX == -1) {
								skillLabelX = activeActionFrame.getWidth()
										- GUI.FIT2DENSITY_15 + GUI.getLeftOverScan();
								skillLabelY = scoreOffset + GUI.getBottomOverScan()
										+ getY();
							}

							if (GUI.hd) {
								// The stamp font is shared through the skin, so its color and
								// scale are put back to white and 1 after drawing.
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
			// Without skill points the skill bar is not built now; skillBarBuilder stays available
			// to build it later. The inventory bar is always built.
			if (Client.instance.character.getSkillPts() > 0)
				controls.skillBarBuilder.doWhenEnded();
		}

		private void buildInventoryBar() {
			controls.inventoryBarBuilder = new CallBack() {
				@Override
				public boolean doWhenEnded() {
					controls.inventorySlotBar = new SkillLauncherBar(
							CharacterHall.iconCatalog,
							(byte) Client.instance.character.inventories.length) {

						@Override
						public void useCurrentSlotContent() {
							if (firstSlot.number > 0)
								useCurrentSlotContent(firstSlot.contentId);
						}

						private boolean dlgDisplayed;

						private void useItem() {

							// Equipment (type 3) counts as valid even with content id 0. In far
							// mode, or for equipment, a confirm dialog appears unless the slot is
							// locked; otherwise only type 1 items are triggered directly.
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

						private void useItemOrEquip() {
							if (firstSlot.contentType == 3) {
								// The level check comes before the model check, so an item above
								// the player's level reports the level message even if it also
								// does not fit the model.
								if (Equipment.getEquipment(firstSlot.contentId).lvl > Client.instance.character.lvl) {
									annouce(I18N.getGUILabel("msg.badLvl"));
									return;
								}
								if (Equipment.isEquippable(firstSlot.contentId,
										Client.instance.character.model)) {
									final Equipment oldEquipment;
									// The slot is locked first, so the equipped item cannot be
									// used or sold from the bar.
									firstSlot.lock = true;
									short model = Equipment
											.getModel(firstSlot.contentId);
									oldEquipment = Client.instance.character
											.getEquipped(model);

									// A worn item in that position is detached, its inventory slot
									// unlocked and its stats removed before the new one is
									// equipped and its stats added.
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

									// bewitched is true when the item at equipment location 0
									// carries meta 100.
									Client.instance.getPlayerInfo().bewitched = slots[Client.instance.character.equipmentLocations[0]].meta == 100;
									Client.instance.character
											.addStatForEquipment(newEquip);
									CharacterHall.soundHandler.tick.play();
									statFrame.refreshStats();
									Client.instance.useItem(firstSlot.idx);

								} else {

									annouce(I18N.getGUILabel("msg.badGender"));
								}

							} else
								triggerItem(firstSlot.contentId, firstSlot.idx);
						}

						@Override
						public void useCurrentSlotContent(short contentId) {

							if (ioCtrller.menuMode)
								return;

							boolean validOne = firstSlot.contentId != 0
									|| firstSlot.contentType == 3;

							if ((!validOne)) {
								return;
							}
							// Only one trade dialog at a time; both of its choices reset
							// dlgDisplayed.
							if (dlgDisplayed)
								return;
							// Only type 0 games ask through a dialog here; other types go straight
							// to useItem.
							if (Client.instance.currentGame.info.i18nType == 0) {

								boolean inSale = Client.instance.getPlayerInfo().shop.open;
								Obj3D actacts = actionnableActors.nextActionable;
								while (actacts.nextActionable != null) {
									if (actacts != Client.instance
											.getPlayerInfo().store) {
										// An actionable other than the player's own store within
										// 10 units takes over the button. Above 60 its primary
										// target triggers an attack, otherwise a message is shown;
										// the item is not used in either case.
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

								if (firstSlot.lock)
									annouce(I18N
											.getGUILabel("msg.notSalable"));

								// Using needs an unlocked slot with stock, and while the shop is
								// open the shop must also have room.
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

											// Far mode is off only while useItemOrEquip runs and
											// is restored after it returns.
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
									// For a trash, the chat channel is set to 0 only while the
									// drop command is sent, then restored.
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
										Client.instance.getPlayerInfo()
												.add2Shop(firstSlot.idx, sale);
										Client.instance.forSale(firstSlot.idx,
                                                price, quty, (short) -1);
										// A slot put on sale is locked, so useItem skips it and a
										// later sale attempt announces that it is not salable.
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
                                // Two-digit counts are shifted left so both digits stay inside the
                                // icon.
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

						@Override
						public void notifyStockUpdated(PaddedIcons.Slot s) {
							// A count of zero or less clears id and type, so the entry reads as
							// empty and is skipped when the bar is rebuilt.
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
					// idx advances for empty entries too, so a slot index always equals its
					// inventory index. Equipment sitting in equipment slot 0 or 1 is locked.
					int idx = 0;
					for (InventoryItem item : Client.instance.character.inventories) {
						if (item.itemCount != 0) {
							controls.inventorySlotBar.setInBar(item.itemId,
									item.itemType, item.itemCount, idx);
							controls.inventorySlotBar.slots[idx].meta = item.meta;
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

		public void render() {
			InfoStamp s = stamps.next;
			Anim3D chara;
			float yOffset;
			// Each stamp projects the feet and the head separately, so its placement follows the
			// actor's height on screen.
			while (s.next != null) {
				chara = s.info.anim;
				yOffset = s.info.maxHeight;
				v3.set(chara.x, chara.y, chara.z);
				GameSpot.this.cam.project(v3);
				v3_2.set(chara.x, chara.y + yOffset, chara.z);
				GameSpot.this.cam.project(v3_2);
				// Zoom pulls each projected point toward the screen center by ZOOM_RATIO of the
				// gap: with width 800, x 100 and ratio 0.25, x becomes 100 + 300 * 0.25 = 175.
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
				// Only the feet position decides visibility, with edges excluded. The stamp is
				// centered on the midpoint of the feet and head x and placed 30 above the head.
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

			// The info bar text is rebuilt only when the slot changed, then the flag is cleared.
			if (controls.slotChanged) {
				infoBar.setText(controls.currentSlotBar.getInfo(ioCtrller));
				controls.slotChanged = false;
			}

			super.render();
			// restat is checked after the frame is drawn and sends the player back to the hall
			// with register mode on; the flag is not cleared here.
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

		class SkillLauncherBar extends SlotBar {

			private final short initSW() {

				// Low-density screens use a 150 by 20 bar, others 250 by 30; the half width is 75
				// or 125.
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
			 * The bar is centered horizontally: with width 800 and SW 250, scoreX is 400 - 125 =
			 * 275, plus the zoom offset.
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

			protected void init() {
				this.score = new Label("0 %",
						skin.get("blood", Label.LabelStyle.class));
				// scoreOffset is a fixed 21 on low density and scaled from 17 otherwise.
				if(GUI.isLowDensity())
					scoreOffset = 21;
				else
					scoreOffset = GUI.fit2Density(17);
			}

			public TextureRegion powerBar = new TextureRegion(Client.power, 0,
					0, Client.power.getWidth(), Client.power.getHeight());

			public void useCurrentSlotContent(short contentId) {

				// Each cast restarts the progress clock and clears scored.
				scored = false;
				ClientActor pInfo = Client.instance.getPlayerInfo();
				castTime = GameActor.getCastTime(pInfo.speed);
				castElapsed = 0.0f;

				// Skill content ids start at 1, so rId is the zero-based index into the SkillCfg
				// tables (contentId 5 gives 4).
				byte rId = (byte) (contentId - 1);
				Obj3D nearest = null;
				if (contentId == 2
						&& target.isPlayerTargeted()
						&& target.info.fall != 0.0F) {
					annouce(I18N.getGUILabel("msg.TOOS"));
					return;
				} else {
					int i;
					// Target overrides run in order: forced self, then a mob swapped for self,
					// then filling an empty target, then replacing self for skills that forbid it.
					// A skill listed in several tables is affected by each step.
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

					if (target.info == null) {
						boolean self = false;
						for (i = 0; i < SkillCfg.selfTargetIfNone.length; i++) {
							if (contentId == SkillCfg.selfTargetIfNone[i]) {
								nearest = pInfo.anim;
								self = true;
								break;
							}
						}
						// Skills not in selfTargetIfNone take the nearest object within 35 units;
						// if none is found the target stays empty.
						if (!self)
							nearest = findNearest(pInfo.anim, 35);
						if (nearest != null)
							target.select(Client.instance.getActorInfo(
									GameHelper.convertObjType2ActorType(nearest.type),
									nearest.id));

					} else if (target.info == Client.instance.getPlayerInfo()) {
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
					if ((firstSlot.contentId == 0) || lock
							|| Client.instance.getPlayerInfo().statue)
						return;
					// && binds tighter than ||, so rId 4 satisfies the test on its own and skips
					// the target, distance and map checks.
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
							// Any remaining cooldown on this skill blocks the cast with a message.
							if ((iconsRef.categories[0].getCoolDown(firstSlot.contentId) != 0.0f)) {
								annouce(I18N.getGUILabel("msg.SOCD"));
								return;
							} else {
								if (target.info.isAlreadyBuffed(rId)) {
									annouce(I18N
											.getGUILabel("game.msg.alreadyBuff"));
									return;
								}
								// Rotation is skipped when the player targets itself.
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

			public void drawWhenSelected(Batch g) {

				if (firstSlot.contentId != 0) {
					ClientActor pa = Client.instance.getPlayerInfo();
					if (ClientActor.ActorAction.SKILL == pa.action) {
						// Progress reaches 1 when castElapsed is 4.5 times castTime; with castTime
						// 0.4 that takes 1.8 s. The percentage is floored to a multiple of ten, so
						// 0.37 shows as "30 %".
						float progress = castElapsed / castTime / 4.5F;
						if (progress < 1 && !scored) {
							castElapsed += Gdx.graphics.getDeltaTime();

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
							// The lock and the SKILL action are released only after lastRendered
							// has moved more than 6000 past spellSnd and the player is alive; a
							// dead player stays in SKILL here.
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
						// The region grows with progress: at 0.5 with SCORE_WIDTH 250 it is 125
						// wide and starts 8 down.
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

	private final ExtLoader.ExtRegister registrar = new ExtLoader.ExtRegister() {
		public void registerEmitter(Fx3D fx, byte numOfPlayer, float delay, float antropy) {
			FXEmitter fxe = new FXEmitter(fx, obj, numOfPlayer, delay, antropy) {

				@Override
				protected void count() {
					// we don't care about this emitter's inner counter
				}

				@Override
				protected void schedulePlayer(Fx3D.FXPlayer fxp) {
					// yOffset is read from the registrar each time a player is scheduled, not when
					// the emitter is built, so a later setYoffset call also shifts players of
					// emitters registered earlier; obj, by contrast, is fixed when the emitter is
					// constructed.
					fxp.anim.y += yOffset;
					addFxPlayer(fxp);
				}
			};
			GameSpot.this.registerEmitter(fxe);
		}

		public void registerAnim(Anim3D anim, boolean useBone) {
			// The animation is positioned from obj, unlocked and started before it joins a list;
			// useBone picks extraBoned over extra.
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

		public void registerAmbiance(byte lightType, float x, float y, float z) {
			// Types 2, 3, 5 and 6 add lights to one shared ambiance built by the first call,
			// together with a 16-entry lights array. The existing ambiance must be null or of that
			// same class, otherwise the cast throws ClassCastException. Other types replace any
			// ambiance and leave lights as they are.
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

		public void registerBoneEmitter(Fx3D fx, byte numOfPlayer, float delay, float antropy) {
			FXEmitter fxe = new FXEmitter(fx, obj, numOfPlayer, delay, antropy) {

				@Override
				protected void count() {
					// we don't care about this emitter's inner counter
				}

				@Override
				protected void schedulePlayer(Fx3D.FXPlayer fxp) {
					fxp.anim.y += yOffset;
					// Only bone emitters set slowRate, to 12.
					fxp.slowRate = 12.0F;
					addFxPlayer(fxBonePlayers, fxp);
				}
			};
			GameSpot.this.registerEmitter(fxe);
		}

	};

	private Vector3 scope = new Vector3();
	private boolean adLoaded = false;
	Vector3 crossVector = new Vector3();
	final Vector3 UP = new Vector3(0, 1, 0);
	float crossDT = 0.0F;
	public short[] tarIds = new short[5];
	public byte[] tarTypes = new byte[5];
	public SmallArray multipleTargetAttack = new SmallArray((byte)5);

	public final CallBack attackCB = new CallBack() {
		@Override
		public boolean doWhenEnded() {
			// tar must be set before this callback runs; its id and type go into the attack
			// request.
			Anim3D playerAnim = Client.instance.getPlayerInfo().anim;
			Client.instance.attack(playerAnim.x, playerAnim.z, playerAnim.y,
					playerAnim.rotation, tar.id, tar.type);
			return false;
		}
	};

	public final CallBack attackCallBack = new CallBack() {
		@Override
		public boolean doWhenEnded() {
			// When the attack ends the player returns to IDLE or MOVE depending on the movement
			// keys; a dead player is left unchanged.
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

	long lastAtt = 0L;
	public ValrofenHandler psCtxt = null;
	/**
	 * fxBonePlayers is not part of this array.
	 */
	public Fx3D.FXPlayerSentinel[] shaderPlays = new Fx3D.FXPlayerSentinel[] {
			fxFirePlayers, fxDiscardPlayers, fxElectricPlayers, fxPlayers,
			fxEarlyPlayers, fxMagicPlayers };
	long lastFaith = 0L;
	InputMultiplexer im;

	public abstract class MapDlg extends BrowsableDialog {
		byte mapId;
		byte spawnId;

		public MapDlg(int posX, int posY, GUI ui, GLayer gui,
				String Button1Label, String Button2Label, String message) {
			super(posX, posY, ui, gui, Button1Label, Button2Label, message);
			stickUp = true;
		}

		public void setMap(byte id) {
			this.mapId = id;
			String msg = I18N.getGUILabel("gui.msg.goto")
					+ I18N.getAssetLabel("game.map." + id);
			// A cap above zero adds a max level suffix; id must be a valid non-negative index into
			// mapCaps.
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

		public boolean displayed;

		@Override
		public void show(boolean b, GameInputController imputCtrller) {
			super.show(b, imputCtrller);
			// displayed mirrors the last show call.
			displayed = b;
		}
	}

	public GameSpot(InputMultiplexer im) {
		this.im = im;
		// ui is added as an input processor as soon as the scene is built.
		im.addProcessor(ui);
	}
}
