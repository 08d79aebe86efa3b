/*
 * Handles demon pet packets; the short in bytes 8-9 picks the variant. -998 is a batched update,
 * -999 records an area centre, -997 assigns one pet, and any other value is an actor id casting a
 * beam. Beams and pets live in two doubly linked lists, each bounded by an empty head node and
 * tail node. Each head is published in the packet context under "EP" or "DP", so callers can run
 * its doWhenEnded every frame to update the real nodes.
 */
import com.badlogic.gdx.Gdx;

import java.util.HashMap;

import net.ce.I18N;
import net.ce.Location;
import net.ce.gfx.Anim3D;
import net.ce.gfx.Fx3D;
import net.britenix.CallBack;
import net.britenix.util.ByteUtil;
import net.valrofen.CharacterHall;
import net.valrofen.Client;
import net.valrofen.GameSpot;
import net.valrofen.common.SkillCfg;
import net.valrofen.util.ClientActor;
import net.valrofen.util.HotClass;

/**
 * 10 / Demon pet
 */
public class HotClazz10 implements HotClass {
	
	/**
	 * One pet following one player, linked into the list headed by firstDPSent.
	 */
	public class DemonPet implements CallBack {

		DemonPet next;
		DemonPet previous;
		Anim3D playerAnim;
		Anim3D demon;
		short petId;
		short playerID;

		/**
		 * Called on the head node. It visits each node after it up to, but excluding, the tail
		 * (whose next is null), eases each pet toward its player and renders it when the player is
		 * in view.
		 */
		@Override
		public boolean doWhenEnded() {
			DemonPet dp = next;
			//(wanted time gap)/(actual time gap)
			float dt = 50 / (Gdx.graphics.getDeltaTime() / 0.017f );
			while (dp.next != null) {
				ClientActor play = Client.instance.getPlayerInfo(dp.playerID);
				// A pet whose player is gone is unlinked and its neighbours are joined before
				// moving on.
				if (play == null) {
					dp.previous.next = dp.next;
					dp.next.previous = dp.previous;
					dp = dp.next;
					continue;
				}
				dp.demon.x += (dp.playerAnim.x - dp.demon.x) / dt;
				dp.demon.z += (dp.playerAnim.z - dp.demon.z) / dt;
				// Height is copied rather than eased, so the pet stays level with the player.
				dp.demon.y = dp.playerAnim.y;
				float dr = dp.playerAnim.rotation - dp.demon.rotation;
				// A negative gap becomes a forward turn by adding 360. With the player at 10 and
				// the pet at 350, -340 becomes 20, so the pet turns 20/dt.
				if (dr >= 0) {
					dp.demon.rotation += dr / dt;
				} else {
					dr = 360 - dp.demon.rotation + dp.playerAnim.rotation;
					dp.demon.rotation += dr / dt;
				}
				
				if(dp.playerAnim.isInView) {
					dp.demon.animateStickAndRender(gameSpot.shaders);
				}
				dp = dp.next;
			}
			return false;
		}

	}
	
	/**
	 * One beam travelling from a start point along (dX, dY). Its progress runs from 0 to 1, and it
	 * is linked into the list headed by firstSent.
	 */
	public class ElecPlayer implements CallBack {

		ElecPlayer next;
		ElecPlayer previous;
		float progress;
		float dX;
		float dY;
		float fromX;
		float fromY;
		float length;
		Anim3D stick;
		long startTime; 
		Fx3D.FXPlayer player; 
		float pulseTimer=0;

		/**
		 * Game x maps to stick.x and game y to stick.z, while fromZ becomes the height stick.y;
		 * the sound and the effect both follow the stick.
		 */
		public void init(float fromX, float fromY, long startTime, float dX, float dY, float length, float fromZ) {
			stick = new Anim3D();
			this.dX = dX;
			this.dY = dY;
			this.length = length;
			this.fromX = fromX;
			this.fromY = fromY;
			this.startTime = startTime;
			stick.x = fromX;
			stick.y = fromZ;
			stick.z = fromY;

			CharacterHall.soundHandler.fxSounds[11].playFromSource(stick);
			player = CharacterHall.fxs[11].createPlayerFromPool(stick, stick);
			player.setSticky(stick);
		}

		public void update(long now) {
			float dt = (now - startTime) / 1000f;
			float delta = Gdx.graphics.getDeltaTime();
			pulseTimer += delta;
			// The beam moves 10 units per second, so a length of 20 reaches progress 1 after 2
			// seconds.
			progress = dt / (length / 10);
			stick.x = fromX + dX * progress;
			stick.z = fromY + dY * progress;
			stick.rotation += 100.0f * delta;
			// Every 0.2 s a new half-second effect is spawned on the stick, leaving a trail.
			if(pulseTimer>0.2) {
				pulseTimer = 0;
				player = CharacterHall.fxs[11].createPlayerFromPool(stick, stick);
				player.anim.setDuration(.5f);
				player.setSticky(stick);
				gameSpot.addFxPlayer(gameSpot.fxPlayers, player);
			}
		}

		@Override
		public boolean doWhenEnded() {
			ElecPlayer ep = next;
			// The same head-to-tail walk as DemonPet: beams at progress 1 are unlinked, and the
			// others are advanced to the current time.
			while (ep.next != null) {
				long now = System.currentTimeMillis();
				if (ep.progress < 1.0f) {
					ep.update(now);
				} else {
					ep.next.previous = ep.previous;
					ep.previous.next = ep.next;
				}
				ep = ep.next;
			}
			return false;
		}

	}

	/**
	 * Head node of the beam list; the tail node created with it never holds a beam.
	 */
	ElecPlayer firstSent;
	DemonPet firstDPSent;
	DemonPet lastDPsent;
	/**
	 * Pet model templates indexed by pet id, loaded lazily from CharacterHall.context.
	 */
	Anim3D[] pets = null;
	HashMap<String, Object> lastDPCtxt = null;
	Location aoeXY = new Location();
	HashMap<String, Object> lastEPCtxt = null;
	public final Anim3D icePos = new Anim3D();

	GameSpot gameSpot;

	@Override
	public void call() {
		gameSpot = Client.instance.getGameSpot();
		byte[] data = gameSpot.getPH().data;
		HashMap<String, Object> context = gameSpot.getPH().context;
		final short whoId = ByteUtil.getShortFromByte(data[8], data[9]);
		// Bytes 0-7 hold the byte length of each record section; the loops step by record size up
		// to these limits. Records start at byte 10, and the character's XP follows the last
		// section.
		if (whoId == -998) {
			short epSize = ByteUtil.getShortFromByte(data[0], data[1]);

			short dpSize = ByteUtil.getShortFromByte(data[2], data[3]);
			short aoeMobSize = ByteUtil.getShortFromByte(data[4], data[5]);
			short aoePlayerSize = ByteUtil.getShortFromByte(data[6], data[7]);
			// Beam records are 16 bytes (four floats), so an epSize of 32 yields two beams.
			int limit = 10 + epSize;
			for (int i = 10; i < limit; i += 16) {
				float fromX = ByteUtil.getFloatFromByte(data[i], data[i + 1], data[i + 2], data[i + 3]);
				float fromY = ByteUtil.getFloatFromByte(data[i + 4], data[i + 5], data[i + 6], data[i + 7]);
				float toX = ByteUtil.getFloatFromByte(data[i + 8], data[i + 9], data[i + 10], data[i + 11]);
				float toY = ByteUtil.getFloatFromByte(data[i + 12], data[i + 13], data[i + 14], data[i + 15]);
				createEP(context, fromX, fromY, toX, toY);
			}

			limit = 10 + epSize + dpSize;
			// Pet records are 4 bytes: the pet id, then the player id.
			for (int i = 10 + epSize; i < limit; i += 4) {
				short pet = ByteUtil.getShortFromByte(data[i], data[i + 1]);
				short pid = ByteUtil.getShortFromByte(data[i + 2], data[i + 3]);
				createDP(pid, context, pet);
			}
			
			limit = 10 + epSize + dpSize + aoeMobSize;
			// Each 6-byte record holds X, Y and a mob id. Unknown ids are skipped, and any ice
			// effect already on the actor is detached before the new field replaces it.
			for (int i = 10 + epSize + dpSize; i < limit; i += 6) {
				short X = ByteUtil.getShortFromByte(data[i], data[i + 1]);
				short Y = ByteUtil.getShortFromByte(data[i + 2], data[i + 3]);
				short ID = ByteUtil.getShortFromByte(data[i + 4], data[i + 5]);
				ClientActor ac = Client.instance.getMobInfo(ID);
				if (ac == null) continue;
				if(ac.ice!=null) ac.ice.detach();
				icePos.x = X;
				icePos.z = Y;
				Fx3D.FXPlayer icePlayer = Fx3D.createIceFieldPlayer(gameSpot.getWalkablesAround(icePos), icePos, CharacterHall.fxs[8].animTemplate.texture);
				gameSpot.addFxPlayer(gameSpot.fxIcePlayers, icePlayer);
				ac.ice = icePlayer;
			}
			
			limit = 10 + epSize + dpSize + aoeMobSize + aoePlayerSize;
			// Same layout as the mob section, but the ids are looked up among players.
			for (int i = 10 + epSize + dpSize + aoeMobSize; i < limit; i += 6) {
				short X = ByteUtil.getShortFromByte(data[i], data[i + 1]);
				short Y = ByteUtil.getShortFromByte(data[i + 2], data[i + 3]);
				short ID = ByteUtil.getShortFromByte(data[i + 4], data[i + 5]);
				ClientActor ac = Client.instance.getPlayerInfo(ID);
				if (ac == null) continue;
				if(ac.ice!=null) ac.ice.detach();
				icePos.x = X;
				icePos.z = Y;
				Fx3D.FXPlayer icePlayer = Fx3D.createIceFieldPlayer(gameSpot.getWalkablesAround(icePos), icePos, CharacterHall.fxs[8].animTemplate.texture);
				gameSpot.addFxPlayer(gameSpot.fxIcePlayers, icePlayer);
				ac.ice = icePlayer;
			}
			
			// limit now points just past the last section, where the 4-byte XP sits.
			int xp = ByteUtil.getIntFromByte(data[limit], data[limit + 1], data[limit + 2], data[limit + 3]);
			Client.instance.character.xp = xp;
		} else if (whoId == -999) {
			float aoeX = ByteUtil.getFloatFromByte(data[0], data[1], data[2], data[3]);
			float aoeY = ByteUtil.getFloatFromByte(data[4], data[5], data[6], data[7]);
			// The same aoeXY object is stored each time, so a later -999 packet changes the
			// position that every holder of it sees.
			context.put("IA", System.currentTimeMillis());
			aoeXY.x = aoeX;
			aoeXY.y = aoeY;
			context.put("XY", aoeXY);
		} else if (whoId == -997) {
			short petID = ByteUtil.getShortFromByte(data[0], data[1]);
			short playerID = ByteUtil.getShortFromByte(data[2], data[3]);

			// Only the local player sees the announcement, but the pet is created for any player.
			if (playerID == Client.instance.getPlayerInfo().id) {
				gameSpot.annouce(I18N.getAssetLabel("pet." + petID));
			}

			createDP(playerID, context, petID);
		} else {
			// In this layout bytes 0-7 are the target X and Y floats, byte 10 is the caster type
			// and bytes 11-18 are the start point.
			byte whoType = data[10];
			
			float fromX = ByteUtil.getFloatFromByte(data[11], data[12], data[13], data[14]);
			float fromY = ByteUtil.getFloatFromByte(data[15], data[16], data[17], data[18]);
			float X = ByteUtil.getFloatFromByte(data[0], data[1], data[2], data[3]);
			float Y = ByteUtil.getFloatFromByte(data[4], data[5], data[6], data[7]);
			ClientActor who = Client.instance.getActorInfo(whoType, whoId);
			// A type-0 caster is set idle; if it is the local player, the slot bar is unlocked
			// again.
			if (whoType == 0) {
				who.action = ClientActor.ActorAction.IDLE;
				who.anim.smoothRun(0, true);
				if (who == Client.instance.getPlayerInfo()) {
					gameSpot.controls.currentSlotBar.lock = false;
				}
			} 
			createEP(context, fromX, fromY, X, Y);
		
		}
	}
	
	/**
	 * Builds a beam from (fromX, fromY) to (X, Y) that starts 1.5 above the map height at the
	 * start point. It is inserted right after the head of the beam list.
	 */
	private void createEP(HashMap<String, Object> context, float fromX, float fromY, float X, float Y) {

		float dX = X - fromX;
		float dY = Y - fromY;

		float length = (float) Math.sqrt(dX * dX + dY * dY);
		long startT = System.currentTimeMillis();
		ElecPlayer p = new ElecPlayer();
		p.init(fromX, fromY, startT, dX, dY, length,
				gameSpot.gMap.getZ(3, fromX, fromY)+1.5f);

		
		// The head and tail nodes are created only once; after that the same head is put under
		// "EP" again.
		if (lastEPCtxt != context) {
			if (firstSent == null) {
				firstSent = new ElecPlayer();
				ElecPlayer lastSent = new ElecPlayer();
				firstSent.next = lastSent;
				lastSent.previous = firstSent;
			}
			context.put("EP", firstSent);
		}
		
		p.next = firstSent.next;
		p.previous = firstSent;
		firstSent.next.previous = p;
		firstSent.next = p;

		gameSpot.addFxPlayer(gameSpot.fxDiscardPlayers, p.player);
	}
	
	/**
	 * Gives playerId the pet petId, replacing any pet that player already has, and sets the local
	 * player's skill cooldown according to the pet.
	 */
	private void createDP(short playerId, HashMap<String, Object> context, short petId) {

		ClientActor actor = Client.instance.getPlayerInfo(playerId);
		if (actor == null) return;
		Anim3D player = actor.anim;
			
		DemonPet pet = firstDPSent;
		// The walk starts at the head. The head and tail have no playerAnim, so only real pets can
		// match, and the player's old pet is unlinked before the new one is added.
		while (pet != null) {
			if (pet.playerAnim != null && pet.playerAnim.id == playerId) {
				pet.previous.next = pet.next;
				pet.next.previous = pet.previous;
				break;
			}
			pet = pet.next;
		}
		
		if (actor == Client.instance.getPlayerInfo()) {
			// Pet 1 selects the alternate cooldown; any other pet selects the standard one.
			if (petId == 1) {
				SkillCfg.curCoolDown = SkillCfg.skillCoolDownAlt;
			} else {
				SkillCfg.curCoolDown = SkillCfg.skillCoolDown;
			}
		}
		
		if (lastDPCtxt != context) {
			if (firstDPSent == null) {
				firstDPSent = new DemonPet();
				DemonPet lastDPsent = new DemonPet();
				firstDPSent.next = lastDPsent;
				lastDPsent.previous = firstDPSent; 
			}
			context.put("DP", firstDPSent);
		} 

		DemonPet dp = new DemonPet();
		dp.next = firstDPSent.next;
		dp.previous = firstDPSent;
		firstDPSent.next.previous = dp;
		firstDPSent.next = dp;
		if (pets == null) {
			pets = (Anim3D[]) CharacterHall.context.get("PETS");
		}
		// petId indexes the pets array directly, so it must be in range. The new instance starts
		// at the player's position.
		dp.demon = pets[petId].getNewLightWeightInstance();
		dp.demon.run(0, true);
		dp.playerAnim = player;
		dp.demon.setFrom(dp.playerAnim);
		dp.petId = petId;
		dp.playerID = playerId;
	}

}
