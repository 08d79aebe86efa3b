package net.valrofen;

import com.badlogic.gdx.Gdx;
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

/**
 * Game scene that builds the in-game HUD, the dialogs, the slot bars and the registrar used by the
 * extension loader for map effects, ambiances and sounds.
 */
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
	public boolean restat=false;
	public final Control controls=new Control();
	public final InfoStamp stamps=new InfoStamp(true);
	public Anim3D.AnimSentinel extra=new Anim3D.AnimSentinel(true);
	public Anim3D.AnimSentinel extraBoned=new Anim3D.AnimSentinel(true);
	public Anim3D.ActionnableSentinel actionnableActors=new Anim3D.ActionnableSentinel(true);
	/**
	 * FXPlayerSentinel is an inner class, so each sentinel needs its own enclosing Fx3D instance.
	 */
	public Fx3D.FXPlayerSentinel fxPlayers=(new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxBonePlayers=(new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxEarlyPlayers=(new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxFirePlayers=(new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxMagicPlayers=(new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxElectricPlayers=(new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxDiscardPlayers=(new Fx3D()).new FXPlayerSentinel(true);
	float loading=0;
	final float CHAT_OFFSET;
	public SGUI ui;
	private final ExtLoader.ExtRegister registrar;
	private Vector3 scope;
	private boolean adLoaded;
	Vector3 crossVector;
	final Vector3 UP;
	float crossDT;
	public short[] tarIds;
	public byte[] tarTypes;
	public SmallArray multipleTargetAttack;
	public final CallBack attackCB;
	public final CallBack attackCallBack;
	long lastAtt;
	public ValrofenHandler psCtxt;
	public Fx3D.FXPlayerSentinel[] shaderPlays;
	long lastFaith;

	public abstract class MapDlg extends BrowsableDialog{
		byte mapId, spawnId;
		public MapDlg(int x, int y, GUI container, GLayer underLayer,
				String choice1, String choice2, String msg) {
			super(x, y, container, underLayer, choice1, choice2, msg);
			stickUp=true;
		}
		public void setMap(byte id){
			this.mapId=id;
			String msg=I18N.getGUILabel("gui.msg.goto")+I18N.getAssetLabel("game.map."+id);
			// A cap of 0 shows no level limit.
			if (Client.instance.mapCaps[id]>0){
				msg+=" (max lvl "+Client.instance.mapCaps[id]+")";
			}
			this.setMsg(msg);
		}
		public void setSpawnSpot(byte sid){
			this.spawnId=sid;
		}
	}
	public abstract class JoinClanDlg extends BrowsableDialog{
		public JoinClanDlg(int x, int y, GUI container, GLayer underLayer,
				String guiLabel) {
			super(x, y, container, underLayer, guiLabel);
		}
		public JoinClanDlg(int x, int y, SGUI sgui, GLayer underLayer,
				String choice1, String choice2, String msg) {
			super(x, y, sgui, underLayer, choice1, choice2, msg);
		}
		public boolean displayed;
		@Override
		public void show(boolean b, GameInputController imputCtrller){
			super.show(b, imputCtrller);
			// displayed mirrors the last value passed to show.
			displayed=b;
		}
	}

	public GameSpot(){
		CHAT_OFFSET=25;
		ui=new SGUI(Client.instance.getZoomWidth(), Client.instance.getZoomHeight(), false){
			private byte rebornIn=5;
			private final Vector3 basePoint=new Vector3();
			private final Vector3 topPoint=new Vector3();
			@Override
			public void create(){
				BitmapFont fnt=skin.getFont("default-font");
				// The scale goes on the skin's default font itself, so every widget drawing with
				// it is affected.
				if (zoom){
					fnt.getData().setScale(1.25f);
				}else{
					fnt.getData().setScale(1);
				}

				stampStyle=skin.get("fixedlen", Label.LabelStyle.class);
				hitStyle=skin.get("hit", Label.LabelStyle.class);
				healStyle=skin.get("heal", Label.LabelStyle.class);
				xpStyle=skin.get("xp", Label.LabelStyle.class);
				uiStyle=skin.get("default", Label.LabelStyle.class);
				uiRedStyle=skin.get("uiRed", Label.LabelStyle.class);
				worldStyle=skin.get("world", Label.LabelStyle.class);

				annouce=new GAnnounce(true, worldStyle, 4f, this);
				annouce.setBold();
				infoBar=new Info("", uiStyle);
				infoBar.setX(getLeftOverScan());
				infoBar.setY(getBottomOverScan()+GUI.FIT2DENSITY_20);

				target=new Target();
				controls.attackButton=new CEButton(Client.buttonAttackTexture){
					@Override
					public void draw(Batch g, float a){
						// Near an arrow the button shows the question texture. The attack texture
						// appears only while the player's stamp reports danger, and the dash
						// texture otherwise.
						if (controls.nearArrow){
							g.draw(Client.buttonQuestionTexture, getX(), getY(), controls.attackButton.getWidth(), controls.attackButton.getHeight());
						}else{
							if (Client.instance.getPlayerInfo().stamp.danger)
							{
								super.draw(g, 1.0f);
							}else{
								g.draw(Client.buttonDashTexture, getX(), getY(), controls.attackButton.getWidth(), controls.attackButton.getHeight());
							}
						}
						if (isPressed()){
							g.setColor(1, 1, 1, 0.75f);
							g.draw(Client.buttonCtrlDownTexture, getX(), getY(), controls.attackButton.getWidth(), controls.attackButton.getHeight());
							g.setColor(1, 1, 1, 1);
						}
					}
				};
				controls.autoSelection=new CEButton(Client.buttonAutoSelTexture){
					@Override
					public void draw(Batch g, float a) {
						super.draw(g, 1.0f);
						if (isPressed()){
							g.setColor(1, 1, 1, 0.75f);
							g.draw(Client.buttonCtrlDownTexture, getX(), getY(), controls.attackButton.getWidth(), controls.attackButton.getHeight());
							g.setColor(1, 1, 1, 1);
						}
					}
				};
				controls.autoSelection.addListener(new ClickListener() {
					public void clicked(InputEvent event, float x, float y) {
						ioCtrller.autoSelect();
					}
				});
				controls.attackButton.addListener(new ClickListener() {
					public void clicked(InputEvent event, float x, float y) {
						ioCtrller.attack();
					}
				});

				// Auto-select sits flush with the right overscan edge. Attack sits one button
				// width to its left, and the shortcut sits above auto-select.
				controls.autoSelection.setX(Client.instance.width-controls.autoSelection.getWidth()+getRightOverScan()-5);
				controls.autoSelection.setY(getBottomOverScan());

				controls.attackButton.setX(Client.instance.width-2*controls.attackButton.getWidth()+getRightOverScan()-5);
				controls.attackButton.setY(getBottomOverScan());

				controls.shortcutButton=new CEButton(Client.buttonActiveSlotTexture){
					@Override
					public void draw(Batch g, float a) {
						if (isShortcutDisplayable()){
							g.draw(Client.buttonActiveSlotTexture, getX(), getY(), controls.attackButton.getWidth(), controls.attackButton.getHeight());
							controls.inventorySlotBar.iconsRef.drawIconHD(controls.inventorySlotBar.firstSlot, g, controls.shortcutButton.getX(),controls.shortcutButton.getY()+5);
						}
					}
				};
				controls.shortcutButton.addListener(new ClickListener() {
					public void clicked(InputEvent event, float x, float y) {
						if (isShortcutDisplayable()){
							ioCtrller.shortcut();
						}
					}
				});
				controls.shortcutButton.setX(Client.instance.width-controls.autoSelection.getWidth()+getRightOverScan()-5);
				controls.shortcutButton.setY(controls.autoSelection.getY()+controls.autoSelection.getHeight());
				if (android || fakeAndro){
					controls.dirPad=new Button(){
						@Override
						public void draw(Batch g, float a) {
							ioCtrller.initCurrentPadCoord();
							g.draw(Client.steerTexture, getX(), getY());
						}
					};
					controls.dirPad.addListener(new InputListener(){
						public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
							controls.setDirPadToHome();
							ioCtrller.endOfPadMove();
							ioCtrller.mode=GameInputController.CtrlMode.NONE;
						}
						public boolean touchDown(InputEvent event, float x, float y, int pointer, int button){
							// Only the first touch sets the centre. Further touches while already
							// in PAD mode keep the original centre.
							if (ioCtrller.mode!=GameInputController.CtrlMode.PAD){
								ioCtrller.mode=GameInputController.CtrlMode.PAD;
								ioCtrller.xCenter=x;
								ioCtrller.yCenter=y;
							}
							return true;
						}
						public void touchDragged (InputEvent event, float x, float y, int pointer){
							final float dX=x-ioCtrller.xCenter;
							final float dY=y-ioCtrller.yCenter;
							if (dX!=0 || dY!=0){
								// When dX is 0 the float division gives Infinity and atan returns
								// 90 degrees, so a vertical drag is still handled. The result is
								// an angle in [0, 360) with dY's sign inverted: dX=10, dY=-10
								// gives 45, dX=10, dY=10 gives 315 and dX=-10, dY=-10 gives 135.
								float alpha=(float)Math.toDegrees(Math.atan(Math.abs(dY)/Math.abs(dX)));
								if (dX<0){
									if (dY<0){
										alpha=180-alpha;
									}else{
										alpha+=180;
									}
								}else{
									if (dY>0){
										alpha=360-alpha;
									}
								}
								ioCtrller.moveToLocation(alpha);
								final float d=(float)Math.sqrt(dX*dX+dY*dY);
								// Beyond 20 px from the centre the pad image follows the finger.
								// dX=24 and dY=32 give d=40 and r=1, so the pad moves by 2.4 and
								// 3.2.
								final float r=(d-20)/20f;
								if (d>20){
									controls.dirPad.setX(controls.dirPad.getX()+dX*r*0.1f);
									controls.dirPad.setY(controls.dirPad.getY()+dY*r*0.1f);
								}
							}
						}
					});
				}else{
					controls.dirPad=new Actor(){
						@Override
						public Actor hit(float arg0, float arg1, boolean arg2) {
							return null;
						}
						@Override
						public void draw(Batch g, float a) {

						}
					};
				}

				controls.dirPad.setWidth(Client.steerTexture.getWidth());
				controls.dirPad.setHeight(Client.steerTexture.getHeight());
				// The pad is centred on the attack button's right edge and raised a quarter of its
				// own height above the button.
				controls.dirPad.setX(controls.attackButton.getX()+controls.attackButton.getWidth()-controls.dirPad.getWidth()/2);
				controls.dirPad.setY(controls.attackButton.getY()+controls.attackButton.getHeight()+controls.dirPad.getHeight()/4);

				// Each frame is 23 px smaller than the button it outlines.
				GFrame autoSelFrame=new GFrame((int)controls.autoSelection.getX(), (int)controls.autoSelection.getY(), (int)controls.autoSelection.getWidth()-23, (int)controls.autoSelection.getHeight()-23, true);
				GFrame attackFrame=new GFrame((int)controls.attackButton.getX(), (int)controls.attackButton.getY(), (int)controls.attackButton.getWidth()-23, (int)controls.attackButton.getHeight()-23, true);
				int sch=(int)controls.autoSelection.getHeight();


				GFrame shortCutFrame=new GFrame((int)controls.autoSelection.getX(),(int)controls.autoSelection.getY()+sch, (int)controls.autoSelection.getWidth()-23, sch-23, true){
					@Override
					public void draw(Batch g, float a) {
						if (isShortcutDisplayable()){
							super.draw(g, a);
						}
					}
				};

				chatAnTime=new ChatAndTime(skin);
				controls.miniMap=new MiniMap();
				gui=new GLayer(controls.autoSelection, controls.attackButton,controls.shortcutButton, target, autoSelFrame, attackFrame, shortCutFrame);
				gui.attach(this);
				if (!android && !fakeAndro){
					controls.miniMap.setX(Client.instance.getZoomWidth()-getLeftOverScan());
					controls.miniMap.setY(150);
				}else{
					controls.miniMap.setX(controls.dirPad.getX());
					controls.miniMap.setY(controls.dirPad.getY());
					addActor(controls.dirPad);
				}
				addActor(controls.miniMap);
				addActor(controls.miniMap.showChal);
				if (Client.instance.currentGame.info.i18nType==3){
					battle=new BattleScore();
					addActor(battle);
				}
				// Map 11 gets no telex and none of the chat widgets.
				if (Client.instance.currentGame.info.i18nMap!=11){
					if (Client.instance.getZoomHeight()>600){
						if (hd){
							telex=new GTelex(chatAnTime.getX(), chatAnTime.getY()-25+getFLFSize(), getWidth()-chatAnTime.getX(), 4, 4, this);
						}else{
							telex=new GTelex(chatAnTime.getX(), chatAnTime.getY()-25+getFLFSize(), getWidth()-chatAnTime.getX(), 5, 5, this);
						}
					}else{
						telex=new GTelex(chatAnTime.getX(), chatAnTime.getY()-25+getFLFSize(), getWidth()-chatAnTime.getX(), 3, 3, this);
					}
					addActor(telex);
					if (Conf.getChatMode()==2){
						telex.showNone();
					}else{
						telex.showMin();
					}
					//chat message area
					addActor(chatAnTime.chat);
					//chat btn
					addActor(chatAnTime.menu);
					if (Client.instance.currentGame.info.i18nType!=3){
						addActor(chatAnTime.www);
					}
					// The gift button needs Android, a non-premium edit, a level 1 piece in
					// equipment slot 0 and a weapon enhancement below 100.
					if (android && (!".premium".equals(Client.edit)) &&
							(Client.instance.character.getEquipped((short)0).lvl==1) &&
							Client.instance.character.getEhancementAtSlot(Client.instance.character.getWeaponSlot())<100 &&
							Client.instance.currentGame.info.i18nMap!=11){
						addActor(chatAnTime.gift);
					}
					//Keyboard BTN
					if (android){
						addActor(chatAnTime.keyboard);
					}
					addActor(chatAnTime.msg);
					addActor(chatAnTime);
				}
				if (Client.instance.currentGame.info.i18nType>=2){
					addActor(chatAnTime.timer);
				}

				deathDlg=new BrowsableDialog(Client.instance.getXCenter(), Client.instance.getYCenter(), this, gui, I18N.getGUILabel("gui.button.respawn"), I18N.getGUILabel("gui.button.respawn"), I18N.getGUILabel("gui.msg.respwan")){
					long hourOfDeath;
					byte countdown;
					boolean respawnLock=false;
					@Override
					protected void do2ndChoice(){
					}
					@Override
					protected void do1stChoice(){
						// A respawn is accepted only after the countdown has run out and while no
						// result locks the dialog. Setting countdown back to 5 blocks repeated
						// clicks, because draw stops updating it once hourOfDeath is 0; only
						// onShow restarts it.
						if (countdown<=0 && !respawnLock){
							Client.instance.character.jewel=0;
							statFrame.refreshStats();
							Client.instance.joinGame(Client.instance.character.lastMap, Client.instance.character.lastSpawn);
							countdown=5;
						}
					}
					@Override
					public void draw(Batch g, float a){
						super.draw(g, a);
						// In type 3 games, once a result exists the dialog hides itself on every
						// frame and respawn is blocked.
						if (Client.instance.currentGame.info.i18nType==3 && Client.instance.gameResult!=0){
							respawnLock=true;
							show(false, ic);
						}else{
							respawnLock=false;
							if (hourOfDeath!=0){
								// Integer division counts whole seconds: 2300 ms after death gives
								// 5 - 2 = 3. When it reaches 0, hourOfDeath is cleared so the
								// label is set to the respawn text once and then left alone.
								countdown=(byte)(5-(System.currentTimeMillis()-hourOfDeath)/1000);
								if (countdown<=0){
									hourOfDeath=0;
									choice1.setText(I18N.getGUILabel("gui.button.respawn"));
								}else{
									choice1.setText(""+countdown);
								}
							}
						}
					}
					@Override
					protected void onShow(){
						hourOfDeath=System.currentTimeMillis();
						countdown=5;
						super.onShow();
					}
				};
				deathDlg.monoChoice=true;

				joinClan=new JoinClanDlg(Client.instance.getXCenter(), Client.instance.getYCenter(), this, gui, I18N.getGUILabel("gui.button.accept"), I18N.getGUILabel("gui.button.refuse"),I18N.getGUILabel("gui.msg.clan.join")){
					@Override
					protected void do2ndChoice(){
						// Accepting and refusing both send code 3 and clear the pending
						// invitation.
						Client.instance.guild("N", (byte)3);
						joinClan.show(false, ic);
						Client.instance.invited=false;
					}
					@Override
					protected void do1stChoice(){
						Client.instance.guild("Y", (byte)3);
						joinClan.show(false, ic);
						Client.instance.invited=false;
					}
				};

				mapDlg=new MapDlg(Client.instance.getXCenter(), Client.instance.getYCenter(),this, gui, I18N.getGUILabel("gui.button.ok"), I18N.getGUILabel("gui.button.no"), ""){
					@Override
					protected void do2ndChoice(){
						show(false, ic);
					}
					@Override
					protected void do1stChoice(){
						// The chosen map and spawn are stored first, so a later respawn returns
						// here.
						Client.instance.character.lastMap=mapId;
						Client.instance.character.lastSpawn=spawnId;
						Client.instance.joinGame(mapId, spawnId);
					}
				};

				// The inventory bar must exist before it becomes the current bar. The skill bar is
				// built only while skill points exist; otherwise its builder is kept in controls
				// for a later run.
				buildInventoryBar();

				buildSkillBar();

				controls.currentSlotBar=controls.inventorySlotBar;
				controls.linkAllBars();

				Client.instance.character.setEquipmentsFromLocations();

				controls.currentSlotBar.attach2UI(this, true);

				this.addActor(infoBar);

				controls.setDirPadToHome();
			}

			private void buildSkillBar() {
				controls.skillBarBuilder=new CallBack(){
					@Override
					public boolean doWhenEnded() {
						controls.skillSlotBar=new SkillLauncherBar(CharacterHall.iconCatalog, (byte)Client.instance.getSkillSlotsSize()){
							@Override
							public void done(){}
							@Override
							public void drawWhenSelected(Batch g){
								super.drawWhenSelected(g);
								// -1 marks the label position as not yet computed. It is worked
								// out on the first selected draw and then reused.
								if (skillLabelX==-1){
									skillLabelX= activeActionFrame.getWidth()-GUI.FIT2DENSITY_15+getLeftOverScan();
									skillLabelY=scoreOffset+getBottomOverScan()+getY();
								}
								if (hd){
									// The stamp font is shared with the info stamps, so the
									// smaller hd scale is restored right after drawing the count.
									stampStyle.font.setColor(0, 0, 0, 1);
									stampStyle.font.getData().setScale(0.8f, 0.8f);
									stampStyle.font.draw(g, "+"+firstSlot.number, skillLabelX-10, skillLabelY+PaddedIcons.ACTIVE_OFFSET+10);
									stampStyle.font.setColor(1, 1, 1, 1);
									stampStyle.font.getData().setScale(1f, 1f);
								}else{
									stampStyle.font.setColor(0, 0, 0, 1);
									stampStyle.font.draw(g, "+"+firstSlot.number, skillLabelX, skillLabelY+PaddedIcons.ACTIVE_OFFSET+3);
									stampStyle.font.setColor(1, 1, 1, 1);
								}
								g.setColor(1, 1, 1, 1);
							}
						};
						controls.skillSlotBar.addAllToBar((byte)0, Client.instance.character.skills, Client.instance.character.skillPts);
						return false;
					}
				};
				if (Client.instance.character.getSkillPts()>0){
					controls.skillBarBuilder.doWhenEnded();
				}
			}

			private void buildInventoryBar() {
				controls.inventoryBarBuilder=new CallBack(){
					@Override
					public boolean doWhenEnded(){
						controls.inventorySlotBar = new SkillLauncherBar(CharacterHall.iconCatalog, (byte)Client.instance.character.inventories.length) {
							private boolean dlgDisplayed;
							@Override
							public void useCurrentSlotContent(short contentId){
								if (!ioCtrller.menuMode && (firstSlot.contentId!=0 || firstSlot.contentType==3) && !dlgDisplayed){
									if (Client.instance.currentGame.info.i18nType==0){
										boolean inSale = Client.instance.getPlayerInfo().shop.open;
										// The list starts at the sentinel's successor, and the
										// node whose next is null ends the loop without being
										// visited. Within 10 units of any actionable object other
										// than the player's own store, the slot either attacks
										// (primary target above 60) or announces msg.TDFA, and
										// never opens the item dialog.
										for(Obj3D actacts=actionnableActors.nextActionable;actacts.nextActionable!=null;actacts=actacts.nextActionable){
											if (actacts!=Client.instance.getPlayerInfo().store && actacts.getClient2DDistance(Client.instance.getPlayerInfo().anim) < 10){
												if (actacts.getActionnablePrimayTarget()>60){
													attack();
													return;
												}
												annouce(I18N.getGUILabel("msg.TDFA"));
												return;
											}
										}
										// This announces but does not return. The check below also
										// requires an unlocked slot, so no dialog opens.
										if (firstSlot.lock){
											annouce(I18N.getGUILabel("msg.notSalable"));
										}
										// A dialog needs stock, and either no open shop or a shop
										// with free room.
										if (!firstSlot.lock && firstSlot.number>0 && (!inSale || (!firstSlot.lock && Client.instance.getPlayerInfo().shop.isNotFull()))){
											String lib, actlib;
											if (firstSlot.contentType==3){
												lib=I18N.getGUILabel("gui.msg.wtdw")+I18N.getAssetLabel("equip."+firstSlot.contentId);
												actlib=I18N.getGUILabel("gui.button.equip");
											}else{
												lib=I18N.getGUILabel("gui.msg.wtdw")+I18N.getAssetLabel("item."+firstSlot.contentId);
												actlib=I18N.getGUILabel("gui.button.use");
											}
											BrowsableDialog bd=new BrowsableDialog(Client.instance.getXCenter(), Client.instance.getYCenter(), ui, gui, actlib, I18N.getGUILabel("gui.button.sale"), lib){
												@Override
												protected void do2ndChoice(){
													show(false, ioCtrller);
													displayTradeDlg();
												}
												@Override
												protected void do1stChoice(){
													// Far mode is forced off only for this one use, then
													// restored. useItem reads it to choose between
													// confirming and triggering directly.
													boolean lastMod=Conf.isInvFarMode();
													show(false, ioCtrller);
													Conf.setInvMode(false);
													useItemOrEquip();
													Conf.setInvMode(lastMod);
												}
											};
											bd.show(true, ioCtrller);
										}
									}else{
										useItem();
									}
								}
							}
							private void useItem() {
								if (firstSlot.contentId!=0 || firstSlot.contentType==3){
									if ( Conf.isInvFarMode() || firstSlot.contentType==3){
										if (!firstSlot.lock){
											final String lib, act;
											if (firstSlot.contentType==3){
												lib=I18N.getGUILabel("gui.msg.wtdw")+I18N.getAssetLabel("equip."+firstSlot.contentId);
												act=I18N.getGUILabel("gui.button.equip");
											}else{
												lib=I18N.getGUILabel("gui.msg.wtdw")+I18N.getAssetLabel("item."+firstSlot.contentId);
												act=I18N.getGUILabel("gui.button.use");
											}
											BrowsableDialog dlg=new BrowsableDialog(Client.instance.getXCenter(), Client.instance.getYCenter(), ui, gui, act, I18N.getGUILabel("gui.button.trash"), lib){
												@Override
												protected void do1stChoice(){
													useItemOrEquip();
													show(false, ioCtrller);
												}
												@Override
												protected void do2ndChoice(){
													//drop action
													Client.dropItem(firstSlot.idx);
													if (firstSlot.number>1){
														firstSlot.number=1;
														notifyStockUpdated(firstSlot);
													}
													show(false, ioCtrller);
												}
											};
											dlg.show(true, ioCtrller);
										}
									}else{
										if (firstSlot.contentType==1){
											triggerItem(firstSlot.contentId, firstSlot.idx);
										}
									}
								}
							}
							private void useItemOrEquip() {
								if (firstSlot.contentType==3){
									if (Equipment.getEquipment(firstSlot.contentId).lvl>Client.instance.character.lvl){
										annouce(I18N.getGUILabel("msg.badLvl"));
									}else{
										if (Equipment.isEquippable(firstSlot.contentId, Client.instance.character.model)){
											firstSlot.lock=true;
											final short model=Equipment.getModel(firstSlot.contentId);
											final Equipment oldEquipment=Client.instance.character.getEquipped(model);
											// The old equipment's stats are removed and its slot
											// unlocked before the new piece is equipped and its
											// stats added, so they are never counted twice.
											if (oldEquipment.isNotNone()){
												Client.instance.getPlayerInfo().anim.disposeExtension(model);
												byte slotId=Client.instance.character.getEquipmentSlotIdx(model);
												slots[slotId].lock=false;
												Client.instance.character.removeStatForEquipment(oldEquipment);
												Client.instance.character.unequip(firstSlot.contentId);
											}
											final Obj3D eo=CharacterHall.getEquipmentObj(Client.instance.character.model, firstSlot.contentId);
											Client.instance.getPlayerInfo().anim.setExtension(model, eo);
											Client.instance.getPlayerInfo().anim.showExtension(model, true);
											final Equipment newEquip=Client.instance.character.equip(firstSlot.contentId);
											Client.instance.character.setEquipmentLocation(model, firstSlot.idx);
											// bewitched is true only when the slot referenced by
											// equipmentLocations[0] carries meta 100.
											Client.instance.getPlayerInfo().bewitched=(slots[Client.instance.character.equipmentLocations[0]].meta==100);
											Client.instance.character.addStatForEquipment(newEquip);
											CharacterHall.soundHandler.tick.play();
											statFrame.refreshStats();
											Client.instance.useItem(firstSlot.idx);
										}else{
											annouce(I18N.getGUILabel("msg.badGender"));
										}
									}
								}else{
									triggerItem(firstSlot.contentId, firstSlot.idx);
								}
							}
							@Override
							public void useCurrentSlotContent(){
								if (firstSlot.number>0){
									useCurrentSlotContent(firstSlot.contentId);
								}
							}
							private void displayTradeDlg(){
								final TradeDialog tradeDlg=new TradeDialog(getCurrentIcon(), (short)firstSlot.number, stampStyle, Client.instance.getXCenter(), Client.instance.getYCenter(), ui, gui, I18N.getGUILabel("gui.button.cancel"), I18N.getGUILabel("gui.button.sell")){
									@Override
									protected void do2ndChoice(){
										int price=getPrice();
										byte quty=getQuantity();
										if (trashMode){
											//remove item from stock, drop it on floor
											int lastChannel=Conf.getChatMode();
											// The drop command is sent as a chat line, so channel
											// 0 is forced for this say and the previous channel is
											// restored afterwards.
											Conf.setChatChannel(0);
											Client.instance.say("!drop@"+firstSlot.idx+":"+quty);
											firstSlot.number=(byte)(firstSlot.number-quty+1);
											notifyStockUpdated(firstSlot);
											Conf.setChatChannel(lastChannel);
											dlgDisplayed=false;
											show(false, ioCtrller);
										}else{
											// With a zero price or quantity nothing is listed and
											// the dialog stays open.
											if (price>0 && quty > 0){
												final InventoryItem ii=Client.instance.character.inventories[firstSlot.idx];
												final Sale sale=new Sale(ii, price, Client.instance.getPlayerInfo().id, firstSlot.idx, quty);
												Client.instance.getPlayerInfo().add2Shop(firstSlot.idx, sale);
												Client.instance.forSale(firstSlot.idx, price, quty, (short)-1);
												// The listed slot is locked. The use/sale dialog and
												// useItem both require an unlocked slot.
												controls.inventorySlotBar.firstSlot.lock=true;
												dlgDisplayed=false;
												show(false, ioCtrller);
											}
										}
									}
									@Override
									protected void do1stChoice(){
										dlgDisplayed=false;
										show(false, ioCtrller);
									}
								};
								tradeDlg.show(true, ioCtrller);
								// dlgDisplayed blocks a second item dialog. Every closing path of
								// the trade dialog clears it again.
								dlgDisplayed=true;
							}
							@Override
							public void drawWhenSelected(Batch g){
								super.drawWhenSelected(g);
								if (skillLabelX==-1){
									skillLabelX= activeActionFrame.getWidth()-GUI.FIT2DENSITY_15+getLeftOverScan();
									skillLabelY=scoreOffset+getBottomOverScan()+getY();
								}
								if (hd){
									stampStyle.font.setColor(0, 0, 0, 1);
									stampStyle.font.getData().setScale(0.8f, 0.8f);
									// Two-digit counts are drawn further left so they stay inside
									// the icon.
									if (firstSlot.number>9){
										stampStyle.font.draw(g, ""+firstSlot.number, skillLabelX-GUI.FIT2DENSITY_10, skillLabelY+PaddedIcons.ACTIVE_OFFSET);
									}else{
										stampStyle.font.draw(g, ""+firstSlot.number, skillLabelX, skillLabelY+PaddedIcons.ACTIVE_OFFSET);
									}
									stampStyle.font.setColor(1, 1, 1, 1);
									stampStyle.font.getData().setScale(1f, 1f);
								}else{
									stampStyle.font.setColor(0, 0, 0, 1);
									if (firstSlot.number>9){
										stampStyle.font.draw(g, ""+firstSlot.number, skillLabelX+2, skillLabelY+PaddedIcons.ACTIVE_OFFSET);
									}else{
										stampStyle.font.draw(g, ""+firstSlot.number, skillLabelX+8, skillLabelY+PaddedIcons.ACTIVE_OFFSET);
									}
									stampStyle.font.getData().setScale(1f, 1f);
								}
								g.setColor(1, 1, 1, 1);
							}
							@Override
							public void notifyStockUpdated(PaddedIcons.Slot slot) {
								final InventoryItem item=Client.instance.character.inventories[slot.idx];
								item.itemCount = slot.number;
								// A count of zero or less also clears the id and type, so the
								// inventory entry reads as empty.
								if (item.itemCount<=0) {
									item.itemId=0;
									item.itemType=0;
								}else{
									item.itemId=slot.contentId;
									item.itemType=(byte)slot.contentType;
								}
							}
						};

						int idx=0;
						// idx advances for empty entries too, so bar slot i always mirrors
						// inventories[i]. Equipment sitting in equipment locations 0 or 1 starts
						// locked.
						for(InventoryItem item : Client.instance.character.inventories){
							if (item.itemCount != 0) {
								controls.inventorySlotBar.setInBar(item.itemId, item.itemType, item.itemCount, idx);
								controls.inventorySlotBar.slots[idx].meta=item.meta;
								if (item.itemType==3){
									net.valrofen.common.Character chara=Client.instance.character;
									if (chara.getEquipmentSlotIdx((short)0)==idx || chara.getEquipmentSlotIdx((short)1)==idx){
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

			@Override
			public void render(){

				// The stamp list is walked like the actionable list: the node with no successor is
				// not visited. Each stamp is centred between the projected feet and head and
				// placed 30 px above the head. Stamps whose feet project off screen are hidden.
				for (InfoStamp stamp=stamps.next;stamp.next!=null;stamp=stamp.next){
					final Anim3D chara=stamp.info.anim;
					final float yOffset=stamp.info.maxHeight;
					basePoint.set(chara.x,chara.y, chara.z);
					cam.project(basePoint);
					topPoint.set(chara.x,chara.y+yOffset, chara.z);
					cam.project(topPoint);
					// The zoom pulls each projected point toward the screen centre by ZOOM_RATIO
					// of its distance: x becomes x + (width/2 - x) * ZOOM_RATIO.
					if (zoom){
						basePoint.x=basePoint.x+(Client.instance.width/2-basePoint.x)*ZOOM_RATIO;
						basePoint.y=basePoint.y+(Client.instance.height/2-basePoint.y)*ZOOM_RATIO;
						topPoint.x=topPoint.x+(Client.instance.width/2-topPoint.x)*ZOOM_RATIO;
						topPoint.y=topPoint.y+(Client.instance.height/2-topPoint.y)*ZOOM_RATIO;
					}
					if (basePoint.x>0 && basePoint.x<Gdx.graphics.getWidth() && basePoint.y>0 && basePoint.y<Gdx.graphics.getHeight()){
						final float offX=basePoint.x-Client.instance.getZoomWidth()/2;
						final float offY=basePoint.y-Client.instance.getZoomHeight()/2;
						stamp.setX((topPoint.x+basePoint.x)/2-stamp.halfSize+getXZoomOffset());
						stamp.setY(topPoint.y+30+getYZoomOffset());
						stamp.hidden=false;
					}else{
						stamp.hidden=true;
					}
				}
				// The info bar text is rebuilt only after a slot change, then the flag is cleared.
				if (controls.slotChanged){
					infoBar.setText(controls.currentSlotBar.getInfo(ioCtrller));
					controls.slotChanged=false;
				}
				super.render();
				if (restat){
					CharacterHall.restatUSR=Client.instance.getPlayerInfo().user;
					CharacterHall.initialized = false;
					Client.instance.character.skin=0;
					LoginSpot.registerMode=true;
					Client.instance.goSpot(Client.Spot.HALL);
					Client.instance.loading.setMsg(I18N.getGUILabel("gui.msg.loading"));
				}
			}

			class SkillLauncherBar extends SlotBar{
				float castTime;
				short percent;
				Label score;
				int scoreOffset;
				public long spellSnd;
				float t;
				/**
				 * Sizes depend on density: 150 by 20 on low density, 250 by 30 otherwise. The
				 * score sits centred horizontally at a third of the screen height.
				 */
				float scoreX=Client.instance.width/2-initSW()/2+GUI.getXZoomOffset();
				float scoreY=Client.instance.height/3+GUI.getYZoomOffset();
				GlyphLayout layout=new GlyphLayout();
				final short SCORE_WIDTH=initSW();
				final short SCORE_HEIGHT=initSH();
				final short HALH_SCORE_WIDTH=initHSW();
				public TextureRegion powerBar=new TextureRegion(Client.power, 0, 0, Client.power.getWidth(), Client.power.getHeight());

				public SkillLauncherBar(PaddedIcons.IconCatalog icons, byte slotNumber){
					super(icons, slotNumber);
				}
				private final short initSW(){
					return GUI.isLowDensity()?(short)150:(short)250;
				}
				private final short initSH(){
					return GUI.isLowDensity()?(short)20:(short)30;
				}
				private final short initHSW(){
					return (short)(initSW()/2);
				}
				@Override
				protected void init(){
					score=new Label("0 %", GUI.skin.get("blood", Label.LabelStyle.class));
					if (GUI.isLowDensity()){
						scoreOffset=21;
					}else{
						scoreOffset=GUI.fit2Density(17);
					}
				}
				@Override
				public void useCurrentSlotContent(short contentId){
					scored=false;
					ClientActor pInfo=Client.instance.getPlayerInfo();
					castTime=GameActor.getCastTime(pInfo.speed);
					t=0;
					byte rId=(byte)(contentId-1);
					Obj3D nearest=null;
					// Skill 2 aimed at a targeted player whose fall is non-zero is refused with
					// msg.TOOS.
					if (contentId!=2 || !target.isPlayerTargeted() || target.info.fall==0){
						int i;
						for(i=0;i<SkillCfg.onlySelfTarget.length;i++){
							if (contentId==SkillCfg.onlySelfTarget[i]){
								target.select(Client.instance.getPlayerInfo());
								break;
							}
						}
						for(i=0;i<SkillCfg.noMobTargetAllowed.length;i++){
							if (contentId==SkillCfg.noMobTargetAllowed[i] && target.info!=null && target.info.anim.type==Obj3D.TYPE.MOB){
								target.select(Client.instance.getPlayerInfo());
								break;
							}
						}
						// With no target, selfTargetIfNone skills take the player. Others pick the
						// nearest object within 35, and keep no target if none is found.
						if (target.info==null){
							boolean self=false;
							for(i=0;i<SkillCfg.selfTargetIfNone.length;i++){
								if (contentId==SkillCfg.selfTargetIfNone[i]){
									nearest=pInfo.anim;
									self=true;
									break;
								}
							}
							if (!self){
								nearest=findNearest(pInfo.anim, 35);
							}
							if (nearest!=null){
								target.select(Client.instance.getActorInfo(GameHelper.convertObjType2ActorType(nearest.type), nearest.id));
							}
						}else if (target.info==Client.instance.getPlayerInfo()){
							for(i=0;i<SkillCfg.noSelfTargetAllowed.length;i++){
								if (contentId==SkillCfg.noSelfTargetAllowed[i]){
									nearest=findNearest(pInfo.anim, 35);
									if (nearest!=null){
										target.select(Client.instance.getActorInfo(GameHelper.convertObjType2ActorType(nearest.type), nearest.id));
										break;
									}
									target.selectNone();
									break;
								}
							}
						}
						if (firstSlot.contentId!=0 && !lock && !Client.instance.getPlayerInfo().statue){
							// Because && binds tighter than ||, skill rId 4 skips the target,
							// distance and spell-zone checks entirely; every other skill needs a
							// target that is close enough and a map that allows the spell between
							// both positions.
							if (target.info!=null && SkillCfg.distCheckers[rId].isCloseEnoughClientSide(pInfo.anim, target.info.anim, firstSlot.number)
									&& gMap.isSpellAllowed(pInfo.anim.x, pInfo.anim.z, pInfo.anim.y, target.info.anim.x, target.info.anim.z, target.info.anim.y)
									|| rId==4){
								if (chatAnTime.isTeamMate(target.info) && SkillCfg.noPartyTargetAllowed[rId]){
									annouce(I18N.getGUILabel("msg.CAT"));
									return;
								}
								if (iconsRef.categories[0].getCoolDown(firstSlot.contentId)!=0){
									annouce(I18N.getGUILabel("msg.SOCD"));
									return;
								}
								if (target.info.isAlreadyBuffed(rId)){
									annouce(I18N.getGUILabel("game.msg.alreadyBuff"));
									return;
								}
								if (!target.isCurrentPlayer()){
									Client.instance.getPlayerInfo().anim.rotateTo(target.info.anim.x, target.info.anim.z);
								}
								Client.instance.getPlayerInfo().action=ClientActor.ActorAction.SKILL;
								Client.instance.spellCasting(Client.instance.getPlayerInfo().anim.x, Client.instance.getPlayerInfo().anim.z, Client.instance.getPlayerInfo().anim.y, Client.instance.getPlayerInfo().anim.rotation);
								Client.instance.getPlayerInfo().anim.smoothRun(4, true);
								return;
							}
							annouce(I18N.getGUILabel("msg.TOOS"));
						}
						return;
					}
					annouce(I18N.getGUILabel("msg.TOOS"));
				}
				@Override
				public void drawWhenSelected(Batch g){
					if (firstSlot.contentId!=0){
						ClientActor pa=Client.instance.getPlayerInfo();
						if (ClientActor.ActorAction.SKILL==pa.action){
							// Progress reaches 1 after 4.5 cast times: with castTime 1 the bar
							// fills after 4.5 seconds of accumulated frame time. The percentage is
							// floored to tens, so progress 0.37 shows "30 %".
							float progress=t/castTime/4.5f;
							if (progress<1 && !scored){
								t+=Gdx.graphics.getDeltaTime();
								percent=(short)(100*progress);
								percent-=percent%10;
								score.setText(percent+" %");
							}else if (!lock && !pa.stamp.shield){
								ClientActor info=target.info;
								if (info!=null){
									Obj3D obj=target.info.anim;
									if (obj!=null){
										lock=true;
										spellSnd=lastRendered;
										Client.reloadEffect.start();
										iconsRef.categories[0].setCoolDown(SkillCfg.curCoolDown, firstSlot.contentId);
										iconsRef.categories[0].registerCoolDownEffect(Client.coolDownIndic, Client.reloadEffects);
										int i=obj.type==Obj3D.TYPE.MOB?2:0;
										Client.instance.spellCasted(obj.id, firstSlot.idx, (byte)i, progress);
									}
								}
							}else if (lastRendered-spellSnd>6000 && pa.health>0){
								// cast never confirmed: release the bar
								lock=false;
								pa.action=ClientActor.ActorAction.MOVE;
							}
							layout.setText(score.getStyle().font, score.getText());
							score.setX(scoreX+HALH_SCORE_WIDTH-layout.width/2);
							score.setY(scoreY-(SCORE_HEIGHT*2+5));
							// The visible width scales with progress: with SCORE_WIDTH 250 and
							// progress 0.5 the region is 125 wide.
							powerBar.setRegion(0, (int)(16*progress), (int)(SCORE_WIDTH*progress), 5);
							score.draw(g, 1);
							g.draw(Client.bar, scoreX-15, scoreY-GUI.fit2Density(7), SCORE_WIDTH+GUI.fit2Density(30), SCORE_HEIGHT);
							g.draw(powerBar, scoreX, scoreY, powerBar.getRegionWidth(), GUI.fit2Density(5));
						}
					}
				}
			}
		};
		registrar=new ExtLoader.ExtRegister(){
			public Obj3D obj;
			private float yOffset;
			// Emitters and anims attach to obj, so setObj must be called before any register call.
			// The current yOffset is added to the y of every scheduled player.
			@Override
			public void registerEmitter(Fx3D fx, byte numOfPlayer, float delay, float antropy){
				FXEmitter fxe=new FXEmitter(fx, obj, numOfPlayer, delay, antropy){
					protected void schedulePlayer(Fx3D.FXPlayer fxp){
						fxp.anim.y+=yOffset;
						addFxPlayer(fxp);
					};
					protected void count(){};
				};
				GameSpot.this.registerEmitter(fxe);
			}
			@Override
			public void registerAnim(Anim3D anim, boolean useBone) {
				anim.translateFrom(obj);
				anim.alpha=2;
				anim.lock=false;
				anim.run(0,true);
				if (useBone){
					GameSpot.this.add2AnimList(GameSpot.this.extraBoned, anim);
				}else{
					GameSpot.this.add2AnimList(GameSpot.this.extra, anim);
				}
			}

			@Override
			public Obj3D getObj() {
				return obj;
			}

			@Override
			public void setObj(Obj3D obj) {
				this.obj=obj;
			}
			@Override
			public void registerAmbiance(byte lightType, float x, float y, float z){
				// Types 4, 0, 75 and the default replace the current ambiance outright.
				switch(lightType){
				case 4:
					ambiance=new StickAmbiance(x, y, z);
					break;
				case 0:
					ambiance=new FireAmbiance(x, y, z);
					break;
				case 5:
					// Types 5, 6, 2 and 3 add lights to one shared ambiance created on first use,
					// with 16 light cameras. If an ambiance of a different class is already set,
					// the cast below throws ClassCastException, so these types cannot be mixed in
					// one scene.
					if (ambiance==null){
						ambiance=new HardFireAmbiance();
						lights= new PerspectiveCamera[16];
					}
					G3DScene.HardFireAmbiance ambi=(G3DScene.HardFireAmbiance)ambiance;
					ambi.addLight(x, y, z);
					break;
				case 6:
					if (ambiance==null){
						ambiance=new TorchAmbienceZone();
						lights= new PerspectiveCamera[16];
					}
					G3DScene.TorchAmbienceZone ambis=(G3DScene.TorchAmbienceZone)ambiance;
					ambis.addLight(x, y, z);
					break;
				case 2:
					if (ambiance==null){
						ambiance=new FireMultiAmbiance();
						lights= new PerspectiveCamera[16];
					}
					G3DScene.FireMultiAmbiance amb=(G3DScene.FireMultiAmbiance)ambiance;
					amb.addLight(x, y, z);
					break;
				case 3:
					if (ambiance==null){
						ambiance=new FireMultiAmbianceZone();
						lights= new PerspectiveCamera[16];
					}
					G3DScene.FireMultiAmbianceZone ambz=(G3DScene.FireMultiAmbianceZone)ambiance;
					ambz.addLight(x, y, z);
					break;
				case 75:
					ambiance=new GreenAmbiance();
					break;
				default:
					ambiance=new CleanAmbiance(x, y, z);
					break;
				}
			}
			@Override
			public void registerSound(Obj3D src, String name, float r){
				final CESoundHandler.CESound ceSnd=new CESoundHandler.CESound(name, r);
				// A source holds a single sound; registering again replaces it.
				src.sndSrc=ceSnd;
			}
			@Override
			public void setYoffset(float yOffset) {
				this.yOffset=yOffset;

			}

			@Override
			public void registerDynaSound(String name, byte id) {
				CharacterHall.soundHandler.loadDyna(id, name);
			}
			@Override
			public void registerFireEmitter(Fx3D fx, byte numOfPlayer,
				float delay, float antropy) {
				FXEmitter fxe=new FXEmitter(fx, obj, numOfPlayer, delay, antropy){
					protected void schedulePlayer(Fx3D.FXPlayer fxp){
						fxp.anim.y+=yOffset;
						addFxPlayer(fxFirePlayers, fxp);
					};
					protected void count(){};
				};
				GameSpot.this.registerEmitter(fxe);
			}
			@Override
			public void registerBoneEmitter(Fx3D fx, byte numOfPlayer,
				float delay, float antropy) {

				FXEmitter fxe=new FXEmitter(fx, obj, numOfPlayer, delay, antropy){
					protected void schedulePlayer(Fx3D.FXPlayer fxp){
						fxp.anim.y+=yOffset;
						// Bone emitters also set slowRate 12 on each player.
						fxp.slowRate=12.0f;
						addFxPlayer(fxBonePlayers, fxp);
					};
					protected void count(){};
				};
				GameSpot.this.registerEmitter(fxe);
			}
		};
		scope=new Vector3();
		adLoaded=false;
		crossVector=new Vector3();
		UP=new Vector3(0, 1, 0);
		crossDT=0;
		// Five target ids and types, matching the five-entry multipleTargetAttack array.
		tarIds=new short[5];
		tarTypes=new byte[5];
		multipleTargetAttack=new SmallArray((byte)5);
		attackCB=new CallBack(){
			@Override
			public boolean doWhenEnded(){
				// tar must be set before this runs; the attack is sent with tar's id and type from
				// the player's current position and rotation.
				Anim3D playerAnim=Client.instance.getPlayerInfo().anim;
				Client.instance.attack(playerAnim.x, playerAnim.z, playerAnim.y, playerAnim.rotation, tar.id, tar.type);
				return false;
			}
		};
		attackCallBack=new CallBack(){
			@Override
			public boolean doWhenEnded(){
				// After an attack a dead player is left untouched. Otherwise the player is
				// unlocked and goes idle, or back to moving if a move key is still held.
				if (Client.instance.getPlayerInfo().action!=ClientActor.ActorAction.DEAD){
					if (ioCtrller.isNotMoveKeyPushed()){
						Client.instance.getPlayerInfo().anim.lock=false;
						Client.instance.getPlayerInfo().action=ClientActor.ActorAction.IDLE;
						Client.instance.getPlayerInfo().anim.run(0, true);
					}else{
						Client.instance.getPlayerInfo().anim.lock=false;
						Client.instance.getPlayerInfo().action=ClientActor.ActorAction.MOVE;
						Client.instance.getPlayerInfo().anim.smoothRun(5, true);
					}
				}
				return false;
			}
		};
		lastAtt=0;
		psCtxt=null;
		shaderPlays=new Fx3D.FXPlayerSentinel[]{fxFirePlayers, fxDiscardPlayers, fxElectricPlayers, fxPlayers, fxEarlyPlayers, fxMagicPlayers};
		lastFaith=0;
	}

}
