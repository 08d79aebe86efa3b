/*
 * Client-side game actors (the local player, peer players and mobs) built from server actor
 * records, animated and rendered once per frame, with their active buffs and effects tracked.
 * Three parallel arrays (buffs, buffDuration, buffPts) hold one entry per active buff, and every
 * add, cancel and reset keeps them the same length and order. act() is the per-frame entry point:
 * it refreshes the texture, runs the current ActorAction, applies fall, jump and knock-back
 * offsets, then renders the actor either normally, riding a mount or in a cheap off-screen mode.
 * Buff ids 8, 7, 2, 3 and 11 get their own visual effect objects, which are created on add or
 * reset and detached on cancel; any other id goes to the client's skill helper.
 */
package net.valrofen.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector3;

import java.util.Objects;
import java.util.logging.Level;

import net.ce.ClientMap;
import net.ce.I18N;
import net.ce.Log;
import net.ce.gfx.Anim3D;
import net.ce.gfx.Extension3D;
import net.ce.gfx.FXEmitter;
import net.ce.gfx.Fx3D;
import net.ce.gfx.G3DScene;
import net.ce.gfx.Obj3D;
import net.britenix.CallBack;
import net.britenix.TimeCallBack;
import net.valrofen.CharacterHall;
import net.valrofen.Client;
import net.valrofen.GameSpot;
import net.valrofen.common.ActorInfo;
import net.valrofen.common.CSTE;
import net.valrofen.common.InitMobTypeInfo;
import net.valrofen.common.MutableActorInfo;
import net.valrofen.common.Sale;
import net.valrofen.common.SkillCfg;

public abstract class ClientActor extends ActorInfo {

	public Anim3D anim;

	/**
	 * Knock-back amount; while positive and a jump is running, act() moves the drawn position from
	 * (backXOrig, backYOrig) toward (backX, backY) and puts it back after rendering.
	 */
	public float back;
	public float backX;
	public float backY;
	public float backXOrig;
	public float backYOrig;
	public float jump;
	public float jumpTime;
	public float jumpFloor;
	/**
	 * Non-zero means the actor is falling: act() lowers it by 0.5 each frame until it is no longer
	 * above -10 and uses it directly as the drawn height.
	 */
	public float fall;
	public boolean fallen;

	public Fx3D.FXPlayer bubble;
	public Fx3D.FXPlayer ice;
	public Fx3D.FXPlayer poison;
	public FXEmitter smoke;
	public GameSpot.InfoStamp stamp;

	public Anim3D trex;
	public Obj3D guid;
	public Obj3D lugage;
	public Obj3D lugage2;
	/**
	 * Mount index; 0 means on foot, and a value n picks mount texture n - 1.
	 */
	public byte mount = 0;

	public Obj3D store;
	public Obj3D cage;
	public ActorAction action = ActorAction.MOVE;
	public Color playerColor = Color.WHITE;

	public long shieldTime;
	public float maxHP;

	public byte lvl;

	public static class Context {
		public Object data;
		public FXEmitter emit;
		public boolean flag;
		public long value;
		public Anim3D anim;
		public Obj3D obj;
		public Fx3D.FXPlayer fx;
		public Texture t;
	}

	public interface INST_CHECK {
		INST_CHECK NOTHING = new INST_CHECK(){
			@Override
			public void doIt(long n) {
			}
		};
		void doIt(long n);
	}

	/**
	 * Ten general-purpose scratch slots, created up front so callers can index them without null
	 * checks.
	 */
	public Context[] ctxt = new Context[]{
		new Context(),
		new Context(),
		new Context(),
		new Context(),
		new Context(),
		new Context(),
		new Context(),
		new Context(),
		new Context(),
		new Context()
	};

	public ClientActor(final String user, final short model, final short skin, final short id, final float health,
					   final float speed, final byte lvl, final float maxHP, final String guild, final byte rank, final byte mount) {
		super(user, model, skin, id, health, speed, lvl, maxHP, guild, rank, mount);
	}

	/**
	 * Copies a full server actor record, including location, height data and mount.
	 */
	protected ClientActor(ActorInfo info) {
		super(info.user, info.model, info.skin, info.id, info.health, info.speed, info.lvl, info.maxHP, info.guild, info.rank, info.mount);

		id = info.id;
		maxHP = info.maxHP;
		location = info.location;
		fix = info.fix;
		maxHeight = info.maxHeight;
		mount = info.mount;
	}

	/**
	 * Builds a mob type template; maxHP is taken from the type's starting health, and guild, rank
	 * and mount are empty or zero.
	 */
	protected ClientActor(InitMobTypeInfo info) {
		super(info.user, info.model, info.skin, info.id,
				info.health, info.speed, info.lvl, 0, "", (byte) 0, (byte) 0);
		id = info.id;
		maxHP = info.health;
		selectable = info.selectable;
		lvl = info.lvl;
		fix = info.fix;
		maxHeight = info.maxHeight;
		shadowBlob = info.shadowBlob;
	}

	/**
	 * Uses the implicit superclass constructor and takes the buff arrays by reference, so writes
	 * to this actor's buff arrays also change the arrays inside info.
	 */
	protected ClientActor(MutableActorInfo info) {
		this.buffs = info.buffs;
		this.buffDuration = info.buffDuration;
		this.buffPts = info.buffPts;

		this.health = info.health;
		this.fix = info.fix;
		this.maxHeight = info.maxHeight;
		this.shadowBlob = info.shadowBlob;
		this.speed = info.speed;
		this.location = info.location;

		this.id = info.id;
		this.spawned = info.spawned;
	}

	public void stop() {
		mvt.state = Movement.MvtState.STOP;
	}

	/**
	 * Called on a mob-type template (this) to spawn one live mob: the template supplies skin,
	 * maxHP, fix, height, shadow, name and selectability, and info supplies position, buffs and
	 * spawn state. Server location y and z are swapped into the animation's z and y. Buff 7 stores
	 * its points as a percentage of speed, so speed 200 with 25 points becomes 50, and speed drops
	 * by that amount. Buff 11 also attaches the cage. The mob's name stamp is registered with the
	 * spot, so spot must not be null.
	 */
	public ClientActor getNewInstance(MutableActorInfo info, Anim3D anim, GameSpot spot) {
		ClientActor clt = new ClientMob(info);

		clt.anim = anim;
        clt.skin = skin;
		anim.x = info.location.x;
		anim.y = info.location.z;
		anim.z = info.location.y;
		anim.rotation = info.location.rotation;
		clt.mvt = new Movement(clt);
		anim.id = info.id;
		clt.lvl = Client.instance.getMobTypeInfo(info.mobTypeId).lvl;
		clt.type = 2;
		clt.maxHP = maxHP;
		clt.fix = fix;

		for (int i = 0; i < info.buffPts.length; i++) {
			if (info.buffs[i] == 7) {
				clt.buffPts[i] = (short) (info.speed * info.buffPts[i] / 100);
				clt.speed -= clt.buffPts[i];
			} else if (info.buffs[i] == 11) {
				clt.buffPts[i] = info.buffPts[i];
				clt.buffDuration[i] = info.buffDuration[i];
				clt.addCage(spot);
			} else if (info.buffs[i] == 13) {
				clt.buffPts[i] = info.buffPts[i];
				clt.buffDuration[i] = info.buffDuration[i];
			}
		}

		clt.maxHeight = maxHeight;
		clt.shadowBlob = shadowBlob;
		clt.stamp = Objects.requireNonNull(spot).new InfoStamp(user, clt, spot.ui);
		clt.user = user;
		spot.addStamp(clt.stamp);
		clt.selectable = selectable;
		clt.spawned = info.spawned;
		return clt;
	}

	/**
	 * Builds the local player; no animation is attached here.
	 */
	public static ClientActor getLocalFrom(ActorInfo player) {
		Log.log("Building local player", Level.INFO);
		ClientPlayer ret = new ClientPlayer(player);
		// The full id is stored, so ids such as 200 and 300 are kept as they are.
		Client.instance.playerId = player.id;

		ret.lvl = player.lvl;
		return ret;
	}

	/**
	 * Builds a peer player with a character animation and two extension slots: slot 0 holds a deep
	 * clone of the main equipment and slot 1 holds the secondary equipment object for this model.
	 * Each slot is shown only when its item is not UNEQUIPED. reset() places the actor and applies
	 * its buffs. A dead peer is then shown in animation 2 without looping, with health clamped to
	 * 0.
	 */
	public static ClientActor getPeerFrom(ActorInfo player, GameSpot game) {
		ClientActor ret = new ClientPeerPlayer(player);
		ret.anim = GameHelper.getCharacter(ret);
		ret.bewitched = player.bewitched;
		ret.anim.id = player.id;
		ret.anim.type = Obj3D.TYPE.PLAYER;
		ret.anim.addExtension(new Extension3D[]{null, null});

		boolean equipped1 = ret.equipment != CSTE.UNEQUIPED.id;
		if (equipped1) {
			ret.anim.setExtension((short) 0, CharacterHall.allEquipmentObjs[ret.equipment].deepClone());
		}
		ret.anim.showExtension(0, equipped1);

		boolean equipped2 = ret.equipment2 != CSTE.UNEQUIPED.id;
		if (equipped2) {
			Obj3D eo = CharacterHall.getEquipmentObj(ret.model, (short) ret.equipment2);
			ret.anim.setExtension((short) 1, eo);
		}
		ret.anim.showExtension(1, equipped2);

		ret.mvt = new Movement(ret);
		ret.reset(player, game);

		if (ret.health > 0) {
			ret.anim.run(0);
			ret.action = ActorAction.IDLE;
		} else {
			ret.anim.doCallBackIfAny();
			ret.anim.lock = false;
			ret.anim.run(2, false);
			ret.health = 0;
		}

		return ret;
	}

	/**
	 * Returns the mob templates followed by the shared creature actors, in an array sized
	 * mobs.length + 11. With 4 mobs, for example, the array has 15 slots and the creatures start
	 * at index 4.
	 */
	public static ClientActor[] getFrom(InitMobTypeInfo mobs[]) {
		int limit = 5 + 6;
		ClientActor ret[] = new ClientActor[mobs.length + limit];
		for (int idx = 0; idx < mobs.length; idx++) {
			ret[idx] = new ClientMob(mobs[idx]);
		}

		System.arraycopy(GameHelper.creatureActors, 0, ret, mobs.length, GameHelper.creatureActors.length);
		return ret;
	}

	/**
	 * Leaving a mount shows both equipment extensions again, because act() hides them while the
	 * actor rides.
	 */
	public void onFeet() {
		if (mount > 0) {
			mount = 0;
			if (anim.extensionExists((short) 0)) {
				anim.showExtension(0, true);
			}
			if (anim.extensionExists((short) 1)) {
				anim.showExtension(1, true);
			}
		}
	}

	/**
	 * Per-frame update and render. MOVE skips move() only for a type 0 actor whose id matches the
	 * local player's. DEAD freezes the actor on the last pose of animation 2 and sets pose, so the
	 * render block at the end is skipped. SKILL and ATTACK stop movement unless it has already
	 * reached END.
	 */
	public void act(G3DScene.ShaderCtxt shader, float delta, ClientMap map, boolean isInView) {
		refreshTexture();
		anim.isInView = isInView;
		boolean pose = false;
		switch (action) {
			case MOVE: {
				if (Client.instance.getPlayerInfo().id != this.id || this.type != 0)
					move(map, delta, shader);
			}
			break;
			case DEAD: {
				if (anim.animIdx != 2 && !anim.isPosed()) {
					stop();
					anim.setPose(anim.getLastPose((byte) 2));
				}

				if (anim.isInView)
					anim.animateStickAndRender(shader);

				if (anim.isPosed() && this.type == 2 && user.equals("ballista")) {
					anim.y = 500;
				}

				if (type == 0) {
					if (anim.extensionExists((short) 0)) {
						anim.showExtension(0, true);
					}
					if (anim.extensionExists((short) 1)) {
						anim.showExtension(1, true);
					}
				}

				pose = true;
			}
			break;
			case SKILL:
				if (mvt.state != Movement.MvtState.END) stop();
				break;
			case ATTACK:
				if (mvt.state != Movement.MvtState.END) mvt.state = Movement.MvtState.STOP;
				break;
			default:
				break;
		}

		// At most one line of mob chat every 7 seconds, counted in frame delta seconds. (id + ms)
		// % 5 lets two of the five outcomes speak, but the timer restarts in every case.
		if (isInView && health > 0 && lastTalk > 7 && mvt.interrupted) {
			short v;
			if (user.equals("Zombie")) {
				v = (short) ((id + System.currentTimeMillis()) % 5);
				if (v == 0) {
					stamp.say(I18N.getAssetLabel("mobchat.1"));
				} else if (v == 1) {
					stamp.say(I18N.getAssetLabel("mobchat.2"));
				}
				lastTalk = 0;
			}

			if (user.equals("Reaper")) {
				v = (short) ((id + System.currentTimeMillis()) % 5);
				if (v == 0) {
					stamp.say(I18N.getAssetLabel("mobchat.3"));
				} else if (v == 1) {
					stamp.say(I18N.getAssetLabel("mobchat.4"));
				}
				lastTalk = 0;
			}
		}

		lastTalk += Gdx.graphics.getDeltaTime();
		// Falling takes priority over jumping. The jump height decays by 13 units per second, and
		// once it is 0.3 or less the actor lands on jumpFloor and the knock-back ends.
		if (fall != 0) {
			if (fall > -10) {
				fall -= 0.5;
			}
			anim.y = fall;
		} else if (jump != 0) {

			if (back > 0) {
				// Linear interpolation by jump / 4: at jump 4 the actor is drawn at backX, and at
				// jump 2 it is drawn halfway between backXOrig and backX.
				anim.x = backXOrig - (backXOrig - backX) * (jump / 4f);
				anim.z = backYOrig - (backYOrig - backY) * (jump / 4f);
			}

			anim.y = jumpFloor;
			anim.y += jump;
			if (jump > 0.3f)
				jump -= Gdx.graphics.getDeltaTime() * 13;
			else {
				back = 0;
				jump = 0;
				anim.y = jumpFloor;
			}
		}

		// An unmounted type 0 actor removes any guide and luggage objects left in link slots 1 to
		// 3 and points the poison effect back at the rider's own animation.
		if (mount == 0 && type == 0) {
			Obj3D o = anim.getLinkObj((byte) 1);
			if (o != null) {
				Client.instance.getGameSpot().removeFromEphemerals(o);
				anim.removeLinkedObj((byte) 1);
			}

			o = anim.getLinkObj((byte) 2);
			if (o != null) {
				Client.instance.getGameSpot().removeFromEphemerals(o);
				anim.removeLinkedObj((byte) 2);
			}

			o = anim.getLinkObj((byte) 3);
			if (o != null) {
				Client.instance.getGameSpot().removeFromEphemerals(o);
				anim.removeLinkedObj((byte) 3);
			}

			if (poison != null) {
				poison.anim = anim;
				poison.currAnim = (short) anim.animIdx;
			}
		}

		if (!pose) {
			// The mount model, guide and luggage are created once per actor, then linked and
			// registered as ephemerals whenever link slot 1 is empty.
			if (mount > 0 && isInView && type == 0) {
				if (trex == null) {
					trex = CharacterHall.mount.getNewLightWeightInstance();
					guid = CharacterHall.guides.clone();
					lugage = CharacterHall.lugages.clone();
					lugage2 = CharacterHall.lugages2.clone();
					guid.defered = true;
					lugage.defered = true;
					lugage2.defered = true;
					trex.run(0, true);
				}

				if (anim.getLinkObj((byte) 1) == null) {
					anim.setLinkedObj(guid, (byte) 1);
					anim.setLinkedObj(lugage, (byte) 2);
					anim.setLinkedObj(lugage2, (byte) 3);
					guid.owner = anim;
					lugage.owner = anim;
					lugage2.owner = anim;
					Client.instance.getGameSpot().add2Ephemerals(guid);
					Client.instance.getGameSpot().add2Ephemerals(lugage);
					Client.instance.getGameSpot().add2Ephemerals(lugage2);
				}

				trex.texture = CharacterHall.mountTex[mount - 1];

				// The mount uses its idle animation (0) unless the actor is both in MOVE and in
				// RUN or START movement, in which case it uses animation 1.
				boolean idle = (mvt.state != Movement.MvtState.RUN && mvt.state != Movement.MvtState.START) || action != ActorAction.MOVE;
				if (idle && trex.animIdx != 0) {
					trex.run(0, true);
				} else if (!idle && trex.animIdx != 1) {
					trex.run(1, true);
				}

				if (anim.extensionExists((short) 0))
					anim.showExtension(0, false);
				if (anim.extensionExists((short) 1))
					anim.showExtension(1, false);

				float v;
				if (idle) {
					// Bobbing offset of about 2 × (1 ± 1/30) while idle and 2 × (1 ± 1/13) while
					// running. It is added to y only for this render and subtracted afterwards, so
					// the stored height is unchanged.
					v = 1 + (float) (Math.sin(trex.getAnimRunPercent() * Math.PI * 4 - (Math.random() % 4) * Math.PI / 4) / 30);
					v *= 2;
				} else {
					v = 1 + (float) (Math.sin(trex.getAnimRunPercent() * 4f * Math.PI + Math.PI / 2 - (Math.random() % 2) * Math.PI / 4) / 13);
					v *= 2;
				}

				anim.y += v;
				anim.setPose(CharacterHall.riders[model]);

				// The guide and luggage height is the average of this frame's and the previous
				// frame's rider height, which smooths the bobbing. When idle they sit 0.5 higher
				// and the luggage has no extra offset.
				float d = (anim.y + lastG) / 2;
				float e = 0.25f;
				if (idle) {
					d += 0.5f;
					e = 0f;
				}

				guid.transform(anim.x, d, anim.z, anim.rotation, 1);
				lugage.transform(anim.x, d + e, anim.z, anim.rotation, 1);
				lugage2.transform(anim.x, d + e, anim.z, anim.rotation, 1);

				if (anim.transparent) {
					anim.alpha = 1;
				}

				lastG = anim.y;
				anim.render(shader);
				anim.y -= v;

				// The mount copies the rider's transform, and poison is re-aimed at the mount so
				// the effect follows it.
				trex.setFrom(anim);
				trex.animateStickAndRender(shader);
				if (poison != null) {
					poison.anim = trex;
					poison.currAnim = (short) trex.animIdx;
				}
			} else if (isInView || (!isInView && anim.forceAnim)) {
				anim.forceDisplay();
				anim.animateStickAndRender(shader);
			} else { // Save some CPU!
				// When off screen, the animation still steps and its callbacks are forced between
				// inhibates and disinhibates.
				anim.inhibates();
				anim.animateStickAndRender(shader);
				anim.forceCB();
				anim.disinhibates();
			}

			// Restores the logical position after knock-back was applied for drawing only.
			if (back > 0) {
				anim.x = backXOrig;
				anim.z = backYOrig;
			}
		}
	}

	/**
	 * When the subclass reports movement, the height snaps to the collider surface under (x, z);
	 * heights of -8 or lower are ignored. uTurnRotation uses -1 to mean "none pending" and is
	 * applied once movement ends.
	 */
	public void move(ClientMap gMap, float delta, G3DScene.ShaderCtxt shader) {
		if (doMove(gMap, delta, shader)) {
			byte col = gMap.getCollider(anim.x, anim.z);
			if (col > 0) {
				float c = gMap.collides(col - 1, anim.x, anim.y, anim.z);
				if (c > -8)
					anim.y = c;

			}
		}

		if (mvt.state == Movement.MvtState.END && mvt.uTurnRotation != -1) {
			anim.rotation = mvt.uTurnRotation;
			mvt.uTurnRotation = -1;
		}

		// While running, animation 5 starts unless 5, 1 or 7 is already playing; the lock is
		// cleared first so run() can switch.
		if (anim.animIdx != 5 && anim.animIdx != 1 && anim.animIdx != 7
				&& mvt.state == Movement.MvtState.RUN) {
			anim.lock = false;
            anim.run(5, true);
		}
	}

	public abstract boolean doMove(ClientMap gMap, float delta, G3DScene.ShaderCtxt shader);

	public abstract void idle();

	public abstract void skill();

	/**
	 * One entry per skill id: an existing entry with the same id is cancelled first, with its
	 * effect removed, and the new one is appended with the base duration for that skill.
	 */
	public void addBuff(byte skill, short pts) {
		for (int i = 0; i < this.buffs.length; i++) {
			if (buffs[i] == skill) {
				cancelBuff(i);
				break;
			}
		}

		byte[] newBuffs = new byte[this.buffs.length + 1];
		int bl = this.buffs.length;
		System.arraycopy(this.buffs, 0, newBuffs, 0, bl);
		newBuffs[bl] = skill;
		buffs = newBuffs;

		int[] newBuffsDuration = new int[this.buffDuration.length + 1];
		System.arraycopy(this.buffDuration, 0, newBuffsDuration, 0, this.buffDuration.length);
		newBuffsDuration[this.buffDuration.length] = SkillCfg.buffDurations[skill];
		this.buffDuration = newBuffsDuration;

		short[] newBuffForces = new short[this.buffPts.length + 1];
		System.arraycopy(this.buffPts, 0, newBuffForces, 0, this.buffPts.length);
		newBuffForces[this.buffPts.length] = pts;
		this.buffPts = newBuffForces;

		if (this == Client.instance.getPlayerInfo()) {
			Client.instance.stat.addStatEffect(pts, skill);
		}
	}

	/**
	 * Unlike addBuff, this appends without removing an existing entry with the same id, and the
	 * duration is scaled by level through SkillCfg.getLeveledValue.
	 */
	public void addTimeBuff(byte skill, short force, byte lvl) {
		byte[] newBuffs = new byte[this.buffs.length + 1];
		int bl = this.buffs.length;
		System.arraycopy(this.buffs, 0, newBuffs, 0, bl);
		newBuffs[bl] = skill;
		buffs = newBuffs;

		int[] newBuffsDuration = new int[this.buffDuration.length + 1];
		System.arraycopy(this.buffDuration, 0, newBuffsDuration, 0, this.buffDuration.length);
		newBuffsDuration[this.buffDuration.length] = SkillCfg.getLeveledValue(SkillCfg.buffDurations[skill], lvl);
		this.buffDuration = newBuffsDuration;

		short[] newBuffForces = new short[this.buffPts.length + 1];
		System.arraycopy(this.buffPts, 0, newBuffForces, 0, this.buffPts.length);
		newBuffForces[this.buffPts.length] = force;
		this.buffPts = newBuffForces;

		if (this == Client.instance.getPlayerInfo()) {
			Client.instance.stat.addStatEffect(force, skill);
		}
	}

	/**
	 * Called per frame: each buff's effect is created if missing, and its duration, in
	 * milliseconds, is reduced by the frame time; a 16 ms frame takes 16 off. An entry whose
	 * duration drops below 0 is cancelled.
	 */
	public void checkBuff() {
		for (int i = 0; i < this.buffs.length; i++) {
			if (this.buffs[i] == 8 && bubble == null) {
				// bubble
				addBubble();
			} else if (this.buffs[i] == 7 && ice == null) {
				// ice
				addIce();
			} else if (this.buffs[i] == 2 && poison == null) {
				addPoison();
			} else if (this.buffs[i] == 3 && !statue) {
				setStatue();
			} else {
				Client.instance.skillHelper.addBuff(this, buffs[i]);
			}

			this.buffDuration[i] -= (int) (Gdx.graphics.getDeltaTime() * 1000);
			if (this.buffDuration[i] < 0)
				cancelBuff(i);
		}
	}

	/**
	 * Texture priority is leveling shine, then ice, then statue, then the backed-up normal
	 * texture.
	 */
	protected void refreshTexture() {
		backUpTexture();

		if (isLeveling) {
			anim.texture = CharacterHall.shine;
		} else if (ice != null) {
			anim.texture = CharacterHall.fxs[8].animTemplate.texture;
		} else if (statue) {
			anim.texture = CharacterHall.fxs[4].animTemplate.texture;
		} else {
			anim.texture = normalTexture;
		}
	}

	/**
	 * Keeps only the first texture seen, so later effect textures never overwrite the saved
	 * original.
	 */
	public void backUpTexture() {
		if (normalTexture == null) {
			normalTexture = anim.texture;
		}
	}

	public boolean lastBewitch = false;

	public static enum ActorAction {
		IDLE, MOVE, SKILL, ATTACK, DEAD
	}

	public Movement mvt;
	public TimeCallBack sync = TimeCallBack.DO_NOTHING;
	public CallBack cb = null;
	public byte f = 0;
	/**
	 * Long.MAX_VALUE keeps CHECK_DEATH_IN_INSTANCE from firing until a real hide time is set.
	 */
	public long instanceHideTime = Long.MAX_VALUE;
	public final IGShop shop = new IGShop();
	public Texture normalTexture = null;
	public boolean statue = false;
	public INST_CHECK instanceChecker = INST_CHECK.NOTHING;

	/**
	 * Once more than 3000 ms have passed since instanceHideTime, the animation is spliced out of
	 * its neighbours' nextAnim/previousAnim links.
	 */
	public final INST_CHECK CHECK_DEATH_IN_INSTANCE = new INST_CHECK() {
		@Override
		public void doIt(long n) {
			if (n - instanceHideTime > 3000) {
				anim.nextAnim.previousAnim = anim.previousAnim;
				anim.previousAnim.nextAnim = anim.nextAnim;
			}
		}
	};

	/**
	 * Freezes the actor in animation 0. For the local player, input is pinned until removeStatue
	 * unpins it.
	 */
	private void setStatue() {
		stop();
		anim.run(0, true);
		anim.animateAndTransform();

		statue = true;
		anim.frozen = true;

		if (this == Client.instance.getPlayerInfo()) {
			GameSpot.ioCtrller.pin();
		}
		backUpTexture();
	}

	private void removeStatue() {
		statue = false;
		anim.frozen = false;

		if (this == Client.instance.getPlayerInfo()) {
			GameSpot.ioCtrller.unpin();
		}
		action = ActorAction.MOVE;
	}

	public void addBubble() {
		Fx3D.FXPlayer p = CharacterHall.fxs[9].createPlayer(anim, anim);
		GameSpot spot = Client.instance.getGameSpot();
		p.linkCam(spot.getCam());
		bubble = p;
		spot.addFxPlayer(spot.fxBloomPlayers, p);
	}


	float lastTalk = 0;
	float lastG;

	/**
	 * Poison uses a border effect plus a smoke emitter that schedules its particles on the game
	 * spot; removePoison detaches both.
	 */
	private void addPoison() {
		final GameSpot game = Client.instance.getGameSpot();
		Fx3D.FXPlayer p = Fx3D.createBorderPlayer(anim);
		FXEmitter fe = new FXEmitter(CharacterHall.fxs[3], anim, (byte) -1, 0.25f, 0.1f) {
			@Override
			protected void schedulePlayer(Fx3D.FXPlayer fxp) {
				game.addFxPlayer(fxp);
			}
		};
		smoke = fe;
		game.registerEmitter(fe);
		p.linkCam(game.getCam());
		game.addFxPlayer(game.fxBorderPlayers, p);
		poison = p;
	}

	private void addIce() {
		GameSpot game = Client.instance.getGameSpot();
		Fx3D.FXPlayer p = Fx3D.createIceFieldPlayer(game.getWalkablesAround(anim), anim, CharacterHall.fxs[8].animTemplate.texture);
		backUpTexture();
		game.addFxPlayer(game.fxIcePlayers, p);
		ice = p;
	}

	/**
	 * Removes entry i from all three parallel arrays. buffPts is trimmed last because ice restores
	 * speed from buffPts[i], which must still hold the cancelled buff's points. For the cage (11),
	 * the linked cage object is removed and the local player's input is unpinned.
	 */
	private void cancelBuff(int i) {
		Log.log("Cancelling buff", Level.INFO);
		byte rid = buffs[i];
		byte[] n = new byte[buffs.length - 1];
		System.arraycopy(buffs, 0, n, 0, i);
		System.arraycopy(buffs, i + 1, n, i, (buffs.length - i - 1));
		buffs = n;

		int[] d = new int[buffDuration.length - 1];
		System.arraycopy(buffDuration, 0, d, 0, i);
		System.arraycopy(buffDuration, i + 1, d, i, (buffDuration.length - i - 1));
		buffDuration = d;

		if (this == Client.instance.getPlayerInfo()) {
			Client.instance.stat.voidStatEffect(rid);
		}

		if (rid == 8) {
			removeBubble();
		} else if (rid == 7) {
			removeIce();
			speed += buffPts[i];
		} else if (rid == 2) {
			removePoison();
		} else if (rid == 3) {
			removeStatue();
		} else if (rid == 11) {// cage
			GameSpot gameSpot = ((GameSpot) Client.instance.spot());
			if (anim.getLinkObj() != null) {
				gameSpot.removeFromEphemerals(anim.getLinkObj());
				anim.removeLinkedObj();
			}
			if (this == Client.instance.getPlayerInfo()) {
				GameSpot.ioCtrller.unpin();
			}
		} else {
			Client.instance.skillHelper.cancelBuff(this, rid);
		}

		final short[] newBuffPts = new short[this.buffPts.length - 1];
		System.arraycopy(this.buffPts, 0, newBuffPts, 0, i);
		System.arraycopy(this.buffPts, i + 1, newBuffPts, i,
				(this.buffPts.length - i - 1));
		this.buffPts = newBuffPts;

		Log.log("done", Level.INFO);
	}

	private void removeBubble() {
		if (bubble != null) {
			bubble.detach();
			bubble = null;
		}
	}

	/**
	 * Clearing ice restores the saved normal texture and sets alpha to 0.
	 */
	private void removeIce() {
		if (ice != null) {
			ice.detach();
			ice = null;
			anim.texture = normalTexture;
			anim.alpha = 0;
		}
	}

	private void removePoison() {
		if (poison != null) {
			anim.alpha = 0;
			poison.detach();
			smoke.detach();
			smoke = null;
			poison = null;
		}
	}

	/**
	 * Cancels the most recently appended buff; does nothing when there are none.
	 */
	public void removeLastBuff() {
		if (this.buffs.length > 0) {
			cancelBuff(this.buffs.length - 1);
		}
	}

	/**
	 * Re-syncs health, speed, position and buffs from the server record, snapping height to the
	 * collider under the actor. The buff arrays are shared with info, so the ice speed rewrite
	 * changes info.buffPts too. Effects are created here for every buff, then the actor goes IDLE
	 * in animation 0.
	 */
	public void reset(MutableActorInfo info, GameSpot game) {
		health = info.health;
		speed = info.speed;
		anim.x = info.location.x;
		anim.y = info.location.z;
		anim.z = info.location.y;
		mvt.interrupted = false;

		byte col = game.gMap.getCollider(anim.x, anim.z);
		if (col != 0) {
			anim.y = game.gMap.collides(col - 1, anim.x, anim.y, anim.z);
		}

		anim.lock = false;

		this.buffs = info.buffs;
		this.buffDuration = info.buffDuration;
		this.buffPts = info.buffPts;

		for (int i = 0; i < buffs.length; i++) {
			if (buffs[i] == 8) {
				addBubble();
			} else if (buffs[i] == 7) {
				buffPts[i] = (short) (info.speed * info.buffPts[i] / 100);
				speed -= buffPts[i];
				addIce();
			} else if (buffs[i] == 2) {
				addPoison();
			} else if (buffs[i] == 11) {
				addCage(game);
			} else if (buffs[i] == 3) {
				setStatue();
			} else {
				Client.instance.skillHelper.addBuff(this, buffs[i]);
			}
		}

		action = ActorAction.IDLE;
        anim.run(0, true);

		spawned = info.spawned;
	}

	/**
	 * Replaces the arrays with the shared empty constants, then detaches bubble, ice and poison
	 * and lets the skill helper clear the rest.
	 */
	public void removeAllBuff() {
		buffs = CSTE.EMPTY_BYTE;
		buffDuration = CSTE.EMPTY_INT;
		buffPts = CSTE.EMPTY_SHORT;

		removeBubble();
		removeIce();
		removePoison();

		Client.instance.skillHelper.removeAll(this);
	}

	/**
	 * The carpet is cloned once and reused on later AFK calls; it is linked to the actor, both
	 * extensions are hidden, and it is registered as actionable.
	 */
	public void setAFK() {
		stop();
		action = ActorAction.IDLE;
		anim.setPose(CharacterHall.afks[model][skin]);

		if (store == null) {
			store = CharacterHall.carpet.clone();
			store.alpha = 1;
		}

		anim.setLinkedObj(store);
		store.setEphemeer(true);
		store.owner = anim;

		anim.showExtension(0, false);
		anim.showExtension(1, false);

		Client.instance.getGameSpot().add2Actionables(store);
	}

	/**
	 * The cage is cloned and sized only on first use; later calls just link and register the
	 * existing clone.
	 */
	public void addCage(GameSpot game) {
		if (cage == null) {
			cage = CharacterHall.cage.clone();
			Vector3 v1 = new Vector3();
			anim.getBB().getMax(v1);
			Vector3 v2 = new Vector3();
			anim.getBB().getCenter(v2);
			v1 = v1.add(v2).scl(0);
			float d = (float) Math.pow(v1.x * v1.x + v1.y * v1.y + v1.z * v1.z, 0);
			cage.resize(d * 1.5f);
		}

		anim.setLinkedObj(cage);
		Client.instance.getGameSpot().add2Ephemerals(cage);
	}

	/**
	 * The first sale placed while the shop is not open also puts the actor into the AFK pose.
	 */
	public void add2Shop(byte slotIdx, Sale sale) {
		if (!shop.open) {
			setAFK();
		}
		shop.sell(slotIdx, sale);
	}

	public void uptShop(Sale[] sales) {
		shop.upt(sales);
	}

	public boolean isAlreadyBuffed(byte runeId) {
		boolean found = false;
		final byte[] buffs2 = this.buffs;
		for (int i = 0, buffs2Length = buffs2.length; i < buffs2Length; i++) {
			int buffId = (int) buffs2[i];
			if (buffId == runeId) {
				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * Only the shield level (-2) revives the actor, with 25% of maxHP cast to short (maxHP 400
	 * gives 100 health), and it starts the shield timer and dismounts the actor. Any other level
	 * returns false and changes nothing.
	 */
	public boolean resurrect(byte lvl) {
		boolean ret = false;
		if (lvl == -2) { // Shield
			health = (short) (maxHP * 0.25f);
			shieldTime = System.currentTimeMillis();
			stamp.shield = true;
			mount = 0;
			anim.lock = false;
			anim.run(0, true);
			this.action = ActorAction.IDLE;
			if (Client.instance.getPlayerInfo() == this) {
				Client.instance.getGameSpot().hideDeathDlg();
			}
			ret = true;
		}
		return ret;
	}

	public boolean extensionExists(short idx) {
		return anim.extensionExists(idx);
	}

	/**
	 * Refreshes the first entry with this skill id, giving it a new leveled duration and force; if
	 * no entry matches, nothing happens.
	 */
	public void uptTimeBuff(byte skill, short force, byte lvl) {
		for (int i = 0; i < this.buffs.length; i++) {
			if (this.buffs[i] == skill) {
				this.buffDuration[i] = SkillCfg.getLeveledValue(SkillCfg.buffDurations[skill], lvl);
				this.buffPts[i] = force;

				if (this == Client.instance.getPlayerInfo()) {
					Client.instance.stat.addStatEffect(force, skill);
				}

				break;
			}
		}
	}

	public boolean isLeveling;

	public void setLeveling() {
		backUpTexture();
		isLeveling = true;
	}

	/**
	 * Same collider snap as move(), with no movement step.
	 */
	public void onFloor(GameSpot g) {
		byte col = g.gMap.getCollider(anim.x, anim.z);
		if (col > 0) {
			float c = g.gMap.collides(col - 1, anim.x, anim.y, anim.z);
			if (c > -8) {
				anim.y = c;
			}
		}
	}
}
