package net.valrofen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import net.ce.ClientMap;
import net.ce.GUI;
import net.ce.gfx.Anim3D;
import net.ce.gfx.FXEmitter;
import net.ce.gfx.Fx3D;
import net.ce.gfx.G3DScene;
import net.ce.gfx.GDecal;
import net.ce.gfx.HidableObj3D;
import net.ce.gfx.Obj3D;
import net.valrofen.gui.KeyboardFocusHelper;
import net.valrofen.gui.S3DScene;
import net.valrofen.gui.SGUI;
import net.valrofen.util.ClientActor;
import net.valrofen.util.Conf;
import net.valrofen.util.LootArray;
import net.valrofen.util.Movement;
import net.valrofen.util.SocialInitiator;

@SuppressWarnings("boxing")
public class GameSpot extends S3DScene implements KeyboardFocusHelper.TextFieldFocusable {

	/**
	 * These are per-zone render lists. A zone's graphs are chained through next.
	 */
	class ZoneGraph {
		ZoneGraph next;
		Obj3D objs = new Obj3D();
		Obj3D objAlphas = new Obj3D();
		Obj3D objWalkable = new Obj3D();
		Obj3D objAlphaWalkable = new Obj3D();
		Obj3D objAlphaDiscarded = new Obj3D();
		Obj3D objAlphaDiscardedNL = new Obj3D();

		public ZoneGraph() {}
	}

	public static Obj3D.Hidder hidder;
	/**
	 * This single decal is shared by all loots and is resized and repositioned for each one.
	 */
	private static final GDecal decal = new GDecal(3, 3, null, false, true, false);

	public static GameInputController ioCtrller;
	public static Obj3D selectedCircle;

	private static enum STEP {
		SOCIAL, EXTANIM, EXTBANIM, INIT, ALPHA_WALKABLES, DISCARDED_ALPHA, DISCARDED_ALPHA_NL, WALKABLES, POSTPONED_EVENTS, EVENTS, SHADOW, HOOK, MOBS, PLAYERS, LOOTS, LOOTS_DECAL, LEVEL, ACTION, SELECTION, FX, FX_BONE, FX_BONE2, FX_MAGIC, FX_FIRE, FX_BLOOM, FXE, TRANSPARENT, UI, EPHEEMER, WEATHER, FX_ICE, FX_BORDER, ELECTRO, HALO, FX_DISCARD, DEFERED
	}

	public float[] brightnessMaps;
	Texture adTexture;
	private boolean adLoaded;

	public ClientMap gMap;
	float bright, brightUnif;
	ZoneGraph zGraph[];
	public ChatAndTime chatAnTime;

	public final LootArray lootRefs = new LootArray(15);
	public boolean initCompleted;
	public Info infoBar;
	public final Control controls = new Control();
	public Target target;
	public long lastRendered;

	public Anim3D.AnimSentinel mobs = new Anim3D.AnimSentinel(true);
	public Anim3D.AnimSentinel loots = new Anim3D.AnimSentinel(true);
	public Anim3D lootDecals = Anim3D.createOverlayLinkedList();
	public Anim3D.AnimSentinel extra = new Anim3D.AnimSentinel(true);
	public Anim3D.AnimSentinel extraBoned = new Anim3D.AnimSentinel(true);
	public Anim3D.AnimSentinel players = new Anim3D.AnimSentinel(true);
	public Anim3D.ActionnableSentinel actionnableActors = new Anim3D.ActionnableSentinel(true);
	public Anim3D halos = Anim3D.getHaloLinkList();
	public Obj3D ephemerals = Obj3D.getLinkList();
	public Obj3D debugs = null;
	public Fx3D.FXPlayerSentinel fxPlayers = (new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxBonePlayers = (new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel bonePlayers = (new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxEarlyPlayers = (new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxFirePlayers = (new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxMagicPlayers = (new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxElectricPlayers = (new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxIcePlayers = (new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxDiscardPlayers = (new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxBloomPlayers = (new Fx3D()).new FXPlayerSentinel(true);
	public Fx3D.FXPlayerSentinel fxBorderPlayers = (new Fx3D()).new FXPlayerSentinel(true);
	FXEmitter fxEmitts = FXEmitter.getSentinel();

	public LoopingSnd loopingSnd = LoopingSnd.NONE;

	byte currentZone = 1;
	public Obj3D pendingActionnable;
	private STEP step;

	public Weather weather = sunny;
	private final Obj3D.Hidder HIDDER_ON = new Obj3D.Hidder() {
		@Override
		public Obj3D.Hidder isHidden(G3DScene.GameCam cam, Obj3D obj) {
			return obj.isHidingCam(hidder, cam);
		}
	};
	public SGUI ui;
	private Vector3 scope;

	@Override
	public void render() {

		// In ad mode the whole UI is replaced once; adLoaded prevents reloading the texture every
		// frame.
		if (Client.selfAd) {
			if (!adLoaded) {
				adTexture = GUI.loadTexture("ad");
				adLoaded = true;
				ui.clear();
				Actor ad = new Actor() {
					@Override
					public Actor hit(float x, float y, boolean touchable) {
						// The command is sent on channel 0, and the player's channel is restored
						// afterwards.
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
						// All the work runs inside the hit test itself. Returning null means the
						// actor never becomes the event target.
						return null;
					}

					@Override
					public void draw(Batch batch, float delta) {
						// The image is centered on the zoom center, shifted 20 px to the right.
						batch.draw(adTexture, Client.instance.getXZoomCenter() - adTexture.getWidth() / 2 + 20, Client.instance.getYZoomCenter() - adTexture.getHeight() / 2);
					}
				};
				ui.addActor(ad);
			}
			super.render();
			ui.render();
		} else {
			if (ioCtrller.pcChat) {
				ui.setKeyboardFocus(chatAnTime);
				ioCtrller.pcChat = false;
			}
			// Idle time is measured from the last input the controller recorded.
			lastRendered = System.currentTimeMillis();
			idleTime = lastRendered - ioCtrller.lastAct;
			if (Client.instance.getPlayerInfo().action == ClientActor.ActorAction.MOVE) {
				Client.instance.getPlayerInfo().move(gMap, Gdx.graphics.getDeltaTime(), null);
			}
			cam.computeCam(currentZone, Client.instance.getPlayerInfo().anim);
			// The hidder chain is restarted every frame. Each isHidden call returns the hidder to
			// use for the next object.
			hidder = HIDDER_ON;
			Client.instance.getPlayerInfo().stamp.danger = false;
			// This is reset here so that only an object flagged during this frame is force-drawn
			// later with the ifoc shader.
			HidableObj3D.inFrontOfCam = null;
			ambiance.startRenderingLoop();
			step = STEP.INIT;
			super.render();
			setSkyLight();
			// Bloom capture stays open across all the 3D passes and is closed by render() near the
			// end of the frame.
			Fx3D.bloomHandler.startCapture();
			doSkyBox();
			bright = brightnessMaps[Client.instance.currentGame.info.i18nMap];
			CharacterHall.hotClasses[3].call();
			step = STEP.ALPHA_WALKABLES;
			ZoneGraph graph = zGraph[currentZone];
			ZoneGraph zg = zGraph[currentZone];
			shaders.begin(shaders.alphaShader);
			// A brightness of 0 in the map table is treated as 2.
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
			// The next link is read before being cleared, because each event is re-linked into the
			// regular queue and must not drag its old successors along.
			for (GameNetEventCtrller.GameEvent evt = NetPlug.gameNetEvtCtrller.postponedEvents.next; evt != null; evt = nxtEvt) {
				nxtEvt = evt.next;
				NetPlug.gameNetEvtCtrller.events.add(evt);
				evt.next = null;
			}
			step = STEP.EVENTS;
			// The sentinel is emptied only after all postponed events have been moved.
			NetPlug.gameNetEvtCtrller.postponedEvents.next = null;
			GameNetEventCtrller.GameEvent ge = NetPlug.gameNetEvtCtrller.events.getFirst();
			// The first event is removed in finally even when process() throws, so a failing event
			// cannot stall the queue. Before init completes, every event other than a zone change
			// or group join is dropped, not kept.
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
			// While a challenge from a ".M" sender is pending, social events are not processed.
			// The notification is sent once 8000 ms have passed outside the tutorial.
			if (infoBar.from != null && infoBar.from.startsWith(".M")) {
				if (System.currentTimeMillis() - infoBar.challengeTime > 8000 && isNotInTUto()) infoBar.challengeNotified();
			} else {
				Client.instance.socialPlug.processEvents(this, lastRendered);
			}
			// A social connection attempt older than 8000 ms is interrupted and its flag cleared.
			// Exceptions are ignored so the frame still renders.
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
			// Before init completes, loots, ephemerals, actionables, mobs and players are skipped.
			// Only the bone shader is started, so the following end() still pairs with a begin().
			if (initCompleted) {
				shaders.end();
				shaders.begin(shaders.ballShader);
				step = STEP.LOOTS;
				for (currMob = loots.nextAnim; currMob.nextAnim != null; currMob = currMob.nextAnim) {
					LootArray.LootData data = lootRefs.getData(currMob.id);
					currMob.elapsed = data.getElapsed(lastRendered);
					if (data.hasExpired(lastRendered)) {
						detachFromList(currMob);
						lootRefs.remove(currMob.id);
					} else {
						float yOff = 0.2f;
						decal.texture = currMob.texture;
						// The shared decal's size is saved before the 4x4 enlargement and set back
						// afterwards, so other loots keep the size built into the decal.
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
				// Unlinking a node leaves its own next link intact, so the walk can still advance
				// from it.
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
				for (Obj3D ephemeer = ephemerals.nextObj; ephemeer.nextObj != null; ephemeer = ephemeer.nextObj) {
					if (ephemeer.owner == null || ephemeer.owner.isInView) {
						if (!ephemeer.defered) {
							ephemeer.render(shaders);
						}
					}
				}
				step = STEP.ACTION;
				Obj3D acts = actionnableActors.nextActionable;
				// This is reset each frame. When several actionables are in range, the last one in
				// the list wins.
				pendingActionnable = null;
				shaders.end();
				controls.nearArrow = false;
				for (Obj3D actionnable = acts; actionnable.nextActionable != null; actionnable = actionnable.nextActionable) {
					boolean isGA = actionnable.hasGameAction();
					if (isGA) {
						// Objects with a game action highlight within 9.5 units. Others highlight
						// within 13, and never when owned by the player's own anim.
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
					// The id is cut to its low byte and sign-extended before lookup, so 300 gives
					// 44 and 200 gives -56.
					ClientActor ca = Client.instance.getMobInfo((short) ((byte) currMob.id));
					scope.set(ca.anim.x, ca.anim.y, ca.anim.z);
					scope = scope.prj(cam.combined);
					ca.sync.doWhenEnded(now);
					boolean onScreen;
					// A projected point with x and y inside -1..1 counts as on screen.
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
					// A player with an open shop is held in the afk pose for its model and skin.
					if (ca.shop.open && !ca.anim.isPosed()) {
						ca.anim.setPose(CharacterHall.afks[ca.model][ca.skin]);
					}
					boolean onScreen;
					if (Math.abs(scope.x) < 1 && Math.abs(scope.y) < 1) {
						onScreen = true;
					} else {
						onScreen = false;
					}
					if (ca.health > 0 && ca.bewitched && ca.anim.extVisibility[0] && onScreen && ca.mount == 0) {
						add2Bewitched(ca.anim);
						ca.anim.showExtension(0, false);
					}
					ca.act(shaders, Gdx.graphics.getDeltaTime(), gMap, onScreen);
					// Players set danger the same way, except the local player and team mates.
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
			// Halos are drawn once and unlinked in the same pass. Extension 0, which the PLAYERS
			// pass hides on bewitched players, is shown again here for every halo drawn.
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
			// The level and transparent passes walk every graph chained from the current zone. The
			// walkable and discarded passes render only the head graph's lists.
			for (zg = zGraph[currentZone]; zg != null; zg = zg.next) {
				for (Obj3D o = zg.objs.nextObj; o != null; o = o.nextObj) {
					hidder = hidder.isHidden(gcam, o);
					o.render(shaders);
				}
			}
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
			if (Client.instance.getPlayerInfo().mvt.state == Movement.MvtState.RUN && Client.instance.getPlayerInfo().mvt.clickedTarget) displayMoveMarker(shaders);
			setProjectorLight();
			prepareRendering();
			step = STEP.TRANSPARENT;
			zg = zGraph[currentZone];
			shaders.end();
			// These are exact float comparisons. Only values equal to these literals match; any
			// other brightness gets 1.15 and u_bright 3.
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

			if (HidableObj3D.inFrontOfCam != null) {
				shaders.end();
				shaders.begin(shaders.ifocShader);
				HidableObj3D.inFrontOfCam.forceRender(shaders);
			}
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
				// The flag is cleared before moving, so one request triggers only one move.
				cam.steering = 0;
				Anim3D anim = Client.instance.getPlayerInfo().anim;
				Vector3 v3 = gMap.getFarthestPoint4DirectionAccordingToCamRotation(anim.x, anim.z, anim.y, ioCtrller.computeDirection(), getCam().angle);
				ioCtrller.moveToLocation(v3, false, false);
			}
			shaders.end();
			ui.render();
		}
	}
}
