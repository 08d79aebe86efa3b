package net.valrofen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector3;
import java.util.ArrayList;
import java.util.List;
import net.ce.CESoundHandler;
import net.ce.ClientMap;
import net.ce.GUI;
import net.ce.Location;
import net.ce.gfx.Anim3D;
import net.ce.gfx.Fx3D;
import net.ce.gfx.G3DScene;
import net.ce.gfx.GAnnounce;
import net.ce.gfx.Obj3D;
import net.britenix.CallBack;
import net.valrofen.gui.KeyboardFocusHelper;
import net.valrofen.gui.S3DScene;
import net.valrofen.gui.SGUI;
import net.valrofen.util.ClientActor;
import net.valrofen.util.GameHelper;
import net.valrofen.util.Movement;

public class GameSpot extends S3DScene implements KeyboardFocusHelper.TextFieldFocusable {

	public long lastRendered;

	public ClientMap gMap;
	public byte[] waterMaps;
	MapDlg mapDlg;

	public Anim3D.AnimSentinel mobs = new Anim3D.AnimSentinel(true),
			loots = new Anim3D.AnimSentinel(true);
	public Anim3D.SelectableSentinel selectableActors = new Anim3D.SelectableSentinel(true);
	public Anim3D.ActionnableSentinel actionnableActors = new Anim3D.ActionnableSentinel(true);
	public Anim3D halos = Anim3D.getHaloLinkList();
	public Anim3D[] mobTemplates;

	public Fx3D.FXPlayerSentinel fxPlayers = (new Fx3D()).new FXPlayerSentinel(true),
			fxBonePlayers = (new Fx3D()).new FXPlayerSentinel(true);

	public LoopingSnd loopingSnd = LoopingSnd.NONE;

	public final Control controls = new Control();

	public final InfoStamp stamps = new InfoStamp(true);

	public GAnnounce annouce;

	public BrowsableDialog deathDlg;

	public static GameInputController ioCtrller;

	Obj3D ground;
	public Obj3D debugs = null;
	byte currentZone = 1;
	public List<Obj3D> walkables = new ArrayList<>(100), road = new ArrayList<>(100);
	public ChatAndTime chatAnTime;

	public static Obj3D moveCross, selectedCircle;
	public static Texture ghost;
	float arrowX, arrowY, brightUnif;
	Music music;
	FileHandle s;
	public SGUI ui;
	private Vector3 scope;

	private enum STEP {
		SOCIAL, EXTANIM, EXTBANIM, INIT, ALPHA_WALKABLES, DISCARDED_ALPHA, DISCARDED_ALPHA_NL, WALKABLES, POSTPONED_EVENTS, EVENTS, SHADOW, HOOK, MOBS, PLAYERS, LOOTS, LOOTS_DECAL, LEVEL, ACTION, SELECTION, FX, FX_BONE, FX_BONE2, FX_MAGIC, FX_FIRE, FX_BLOOM, FXE, TRANSPARENT, UI, EPHEEMER, WEATHER, FX_ICE, FX_BORDER, ELECTRO, HALO, FX_DISCARD, DEFERED
	};

	private STEP step;

	Vector3 crossVector;
	float crossDT;

	class ZoneGraph {
		Obj3D objs = new Obj3D();
		Obj3D objAlphas = new Obj3D();
		Obj3D objWalkable = new Obj3D();
		Obj3D objAlphaWalkable = new Obj3D();
		Obj3D objAlphaDiscarded = new Obj3D();
		Obj3D objAlphaDiscardedNL = new Obj3D();
		ZoneGraph next;

		public ZoneGraph() {
		}
	}

	private void displayMoveMarker(G3DScene.ShaderCtxt shaders) {
		moveCross.render(shaders);
		crossVector.set(moveCross.x, moveCross.y, moveCross.z);
		cam.project(crossVector);
		if (GUI.zoom) {
			// Under zoom, the projected point moves toward the screen centre by ZOOM_RATIO so the
			// arrow lines up with the zoomed view.
			crossVector.x = crossVector.x + ((Client.instance.width / 2) - crossVector.x) * GUI.ZOOM_RATIO;
			crossVector.y = crossVector.y + ((Client.instance.height / 2) - crossVector.y) * GUI.ZOOM_RATIO;
		}
		arrowX = crossVector.x - 7 + GUI.getXZoomOffset();
		// crossDT runs from 0 to 0.5 s and then wraps. The arrow slides from 50 px above the cross
		// down to it: at 0.25 s it is 25 px up.
		crossDT += Gdx.graphics.getDeltaTime();
		if (crossDT > 0.5) {
			crossDT = 0f;
		}
		arrowY = crossVector.y + 50 - 100 * crossDT + GUI.getYZoomOffset();
	}

	private boolean isNotInTUto() {
		// False only on map 2 or 4 while challenge entry [map][1] is below 100.
		return (Client.instance.currentGame.info.i18nMap != 2 || Client.instance.character.challenges[Client.instance.currentGame.info.i18nMap][1] >= 100) && (Client.instance.currentGame.info.i18nMap != 4 || Client.instance.character.challenges[Client.instance.currentGame.info.i18nMap][1] >= 100);
	}

	private void add2Bewitched(Anim3D o) {
		o.previousHalo = halos;
		o.nextHalo = halos.nextHalo;
		halos.nextHalo.previousHalo = o;
		halos.nextHalo = o;
	}

	/**
	 * Uses the default time step of 10.
	 */
	private void doFX(ShaderProgram s, STEP fxStep, Fx3D.FXPlayer fxSentinel) {
		doFX(s, fxStep, fxSentinel, 10f);
	}

	/**
	 * Pushes one shader and draws every live player of an FX list. The loop stops at the node
	 * whose next is null, so the tail sentinel is never played. A player whose play() returns true
	 * is unlinked during the walk and then released.
	 */
	private void doFX(ShaderProgram s, STEP fxStep, Fx3D.FXPlayer fxSentinel, float tStep) {
		shaders.begin(s);
		prepareRendering();
		step = fxStep;
		for (Fx3D.FXPlayer fxp = fxSentinel.next; fxp.next != null; fxp = fxp.next) {
			// u_time is elapsed times tStep: with the default 10, an elapsed of 0.3 gives 3.0.
			s.setUniformf("u_time", fxp.elapsed * tStep);
			// The shader gets the origin as x, z, y, in that order.
			s.setUniformf("u_origin", fxp.anim.x, fxp.anim.z, fxp.anim.y);
			s.setUniformf("u_h", fxp.anim.y);
			// Alpha is forced to 2 on every frame before play().
			fxp.anim.alpha = 2f;
			if (fxp.play(shaders)) {
				fxp.next.previous = fxp.previous;
				fxp.previous.next = fxp.next;
				fxp.released();
			}
		}
		shaders.end();
	}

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

	private void renderExtra(Anim3D currExtra) {
		// The node whose nextAnim is null is the tail and is not rendered.
		while (currExtra.nextAnim != null) {
			scope.set(currExtra.x, currExtra.y, currExtra.z);
			scope = scope.prj(cam.combined);
			// Outside [-1, 1] on x or y after projection means off screen. Such extras are still
			// animated and drawn, but inside inhibates/disinhibates.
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

	private ZoneGraph renderObjs(Obj3D root, ZoneGraph zg, boolean debug) {
		while (zg != null) {
			Obj3D o = root.nextObj;
			while (o != null) {
				if ("dirt.666".equals(o.textName)) {
					// Only "dirt.666" is drawn at brightness 1.99. The uniform goes back to
					// brightUnif after each object, so the boost never spills onto the next one.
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

	public List<Obj3D> getWalkablesAround(Anim3D anim) {
		getWalkablesForZone();
		ArrayList<Obj3D> ret = new ArrayList<>(20);
		for (int i = 0; i < walkables.size(); i++) {
			Obj3D o = walkables.get(i);
			// Meshes scaled above 2 are kept whatever their distance, since one big mesh can reach
			// the actor from far off.
			if (o.getClient2DDistance(anim) < 35 || o.scale > 2) {
				ret.add(o);
			}
		}
		return ret;
	}

	public List<Obj3D> getWalkablesForZone() {
		// Filled lazily on the first call. It covers the current zone and its linked zones, and
		// stays cached until walkables is emptied.
		if (walkables.size() == 0) {
			addAllWalkable4Zone((short) currentZone);
			byte zones[] = gMap.getLinkedZone(currentZone);
			for (byte b : zones) {
				short zId = (short) b;
				addAllWalkable4Zone(zId);
			}
		}
		return walkables;
	}

	public List<Obj3D> getRoadForZone() {
		getWalkablesForZone();
		return road;
	}

	private void addAllWalkable4Zone(short zId) {
		short[] mz = gMap.meshZone[zId];
		for (short mId : mz) {
			// selectable % 10 picks the kind. 1 or 2 is walkable and 4 is road; any other value is
			// skipped. For example, 14 gives 4, a road.
			short w = (short) (gMap.meshes[mId].selectable % 10);
			if (w == 1 || w == 2) {
				walkables.add(gMap.meshes[mId]);
			} else if (w == 4) {
				road.add(gMap.meshes[mId]);
			}
		}
	}

	@Override
	public void dispose() {
		// The player's extension meshes free only their meshes here.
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
		// Each release sits in its own try, so one failure does not stop the rest of the teardown.
		try {
			if (loopingSnd != null) {
				loopingSnd.stop();
			}
		} catch (Exception e) {
		}
		// Controllers drop their game reference before the resources go away.
		if (ioCtrller != null) {
			ioCtrller.game = null;
		}
		if (NetPlug.gameNetEvtCtrller != null) {
			NetPlug.gameNetEvtCtrller.game = null;
		}
		System.gc();
		if (gMap != null && gMap.meshes != null) {
			for (Obj3D obj : gMap.meshes) {
				// Meshes that share the cage or luggage textures from CharacterHall free only
				// their mesh, so those shared textures stay usable.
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
			// Disposes the first mobTypes.length - 11 templates: with 30 mob types, templates 0 to
			// 18. Any exception ends the loop silently.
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
	 * uTurnRot is -1 when no U-turn rotation is given. x and y are ground coordinates and compare
	 * with anim.x and anim.z.
	 */
	public Movement move(float x, float y, final ClientActor actor, float uTurnRot) {
		Movement mvt = actor.mvt;
		mvt.dist = actor.anim.rotateTo(x, y);
		mvt.setPoints(actor.anim.x, actor.anim.z, x, y);
		mvt.startMove(actor.speed);
		mvt.uTurnRotation = uTurnRot;
		// Moving closes an open shop. It clears the seller if the buyer dialog points at this
		// actor, unlocks the player's own sales, drops the actor from the actionables and shows
		// its extensions again.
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

		// A non-zero value is the water height for this map, and it turns on the splash chain.
		final byte wet = waterMaps[Client.instance.currentGame.info.i18nMap];
		if (wet != 0) {
			actor.cb = new CallBack() {
				@Override
				public boolean doWhenEnded() {
					// The callback runs again each time its splash ends and queues a new splash
					// with itself as callback. It ends the chain, and decrements f, once the actor
					// has stopped.
					if (actor.mvt.state == Movement.MvtState.STOP || actor.mvt.state == Movement.MvtState.END) {
						actor.f--;
					} else {
						Fx3D.FXPlayer p = CharacterHall.splashFX.createPlayerFromPool(actor.anim, actor.anim);
						if (p != null) {
							p.setDelay(0.25f);
							// Integer division: lastRendered % 10 - 5 lies in -5..4, so the jitter
							// is -1, 0 or 1.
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
			// f counts running splash chains per actor. At most 4 are started.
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

	public void addStamp(InfoStamp stamp) {
		stamp.next = stamps.next;
		stamp.previous = stamps;
		stamps.next.previous = stamp;
		stamps.next = stamp;
		// Index 0 puts the stamp behind the other root actors.
		ui.getRoot().addActorAt(0, stamp);
		// In type 3 games, self and teammates take the local side's colour and everyone else the
		// opposite one.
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

	public void removeStamp(InfoStamp stamp) {
		stamp.previous.next = stamp.next;
		stamp.next.previous = stamp.previous;
		stamp.remove();
	}

	public void removeAllStamps() {
		InfoStamp s = stamps.next;
		while (s.next != null) {
			removeStamp(s);
			// removeStamp leaves stamp.next in place, so the walk can still move on. It stops at
			// the tail.
			s = s.next;
		}
	}

	public void add2SelectableActors(Anim3D mob) {
		mob.nextSelectableObj = selectableActors.nextSelectableObj;
		mob.previousSelectableObj = selectableActors;
		selectableActors.nextSelectableObj.previousSelectableObj = mob;
		selectableActors.nextSelectableObj = mob;
	}

	public void add2Actionables(Obj3D obj) {
		// Unlike the other lists, actionables are appended before the tail sentinel, which keeps
		// insertion order.
		obj.nextActionable = actionnableActors.lastSentinel;
		obj.prevActionable = actionnableActors.lastSentinel.prevActionable;
		actionnableActors.lastSentinel.prevActionable.nextActionable = obj;
		actionnableActors.lastSentinel.prevActionable = obj;
	}

	/**
	 * The node keeps its own links, so it must not be removed twice.
	 */
	public void removeFromActionables(Obj3D obj) {
		obj.nextActionable.prevActionable = obj.prevActionable;
		obj.prevActionable.nextActionable = obj.nextActionable;
	}

	public void removeFromSelectableActors(Anim3D mob) {
		mob.off = 0;
		mob.nextSelectableObj.previousSelectableObj = mob.previousSelectableObj;
		mob.previousSelectableObj.nextSelectableObj = mob.nextSelectableObj;
		// Links are cleared so a removed mob holds no node of the list.
		mob.nextSelectableObj = null;
		mob.previousSelectableObj = null;
	}

	public void death(short id) {
		if (id == Client.instance.playerId) {
			CESoundHandler.stopLastEmitted();
			Client.instance.getPlayerInfo().stop();
			deathDlg.show(true, ioCtrller);
		}
	}

	public void clearSelectablesAndMobs() {
		// Relinks the heads straight to the tails. The dropped nodes keep their old links.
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

	public Fx3D.FXPlayer addFxPlayer(byte runeId, Anim3D anim, Anim3D anim2) {
		Fx3D.FXPlayer player = CharacterHall.fxs[runeId].createPlayer(anim, anim2);
		player.linkCam(cam);
		addFxPlayer(player);
		return player;
	}

	public Fx3D.FXPlayer addFxPlayer(byte runeId, Anim3D anim, Anim3D anim2, CallBack cb) {
		// Sound and FX slots are one above runeId: rune 0 uses slot 1. The 3-argument overload
		// indexes fxs directly, so the slot is not shifted twice.
		byte skId = (byte) (runeId + 1);
		CharacterHall.soundHandler.fxSounds[skId].playFromSource(anim2);
		Fx3D.FXPlayer player = addFxPlayer(skId, anim, anim2);
		player.callback = cb;
		return player;
	}

	public Fx3D.FXPlayer addFxPlayer(Fx3D.FXPlayerSentinel sentinel, byte runeId, Anim3D anim, Anim3D anim2, CallBack cb) {
		byte skId = (byte) (runeId + 1);
		CharacterHall.soundHandler.fxSounds[skId].playFromSource(anim);
		Fx3D.FXPlayer player = CharacterHall.fxs[skId].createPlayerFromPool(anim, anim2);
		player.linkCam(cam);
		addFxPlayer(sentinel, player);
		player.callback = cb;
		return player;
	}

	public Fx3D.FXPlayer addFxPlayer(Fx3D.FXPlayerSentinel sentinel, byte runeId, Fx3D.FXPlayer player, Anim3D anim, Anim3D anim2, CallBack cb) {
		player.linkCam(cam);
		addFxPlayer(sentinel, player);
		player.callback = cb;
		return player;
	}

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

	public void warn(String txt, Texture t) {
		annouce.setX(Client.instance.getXZoomCenter());
		// Announcements sit centred on the zoomed view, one third of its height above the centre.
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

	public void buildPlayerStamp(short playerId) {
		ClientActor p = Client.instance.currentGame.players[playerId];
		InfoStamp stamp = new InfoStamp(p.user, p, ui);
		stamp.shield = true;
		p.shieldTime = -1;
		addStamp(stamp);
	}

	public void goToSpawn(short mid, short sid) {
		// On map 11 nothing happens unless mob 0 is on anim 1. On the same map the player spawns
		// directly. Otherwise the map dialog opens, except on map 2 while its current challenge is
		// 0.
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
}
