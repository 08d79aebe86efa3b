/*
 * Turns decoded server notifications into client-side changes. Each kind of notification is a
 * GameEvent subclass that holds its payload, and its process() applies it to the GameSpot given to
 * the constructor, to the actors reached through Client.instance, to the UI controls and to the
 * effect players. Shared helpers such as hit, heal, hitAll, endCast, initPlayer, initMob,
 * initMove, initAllLoots and fixPlayerLoc do the common state changes, so most events pick
 * targets, animations and effects and then call them. Three event kinds (ActorMoveTo, Attack,
 * HPEvent) come from fixed pools and put themselves back when done, and XPEvent can push itself
 * onto the postponed list while a level-up is pending. Many effects run later, inside callbacks
 * fired when an animation or effect player ends, so an event's fields must stay valid until those
 * callbacks have run.
 */
package net.valrofen;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import net.ce.I18N;
import net.ce.Location;
import net.ce.Log;
import net.ce.Loot;
import net.ce.gfx.Anim3D;
import net.ce.gfx.FXEmitter;
import net.ce.gfx.Fx3D;
import net.ce.gfx.Obj3D;
import net.britenix.CallBack;
import net.britenix.TimeCallBack;
import net.britenix.util.struct.FastBoundedQueue;
import net.britenix.util.struct.FixObjectPool;
import net.valrofen.common.ActorInfo;
import net.valrofen.common.CSTE;
import net.valrofen.common.Equipment;
import net.valrofen.common.MutableActorInfo;
import net.valrofen.common.Sale;
import net.valrofen.common.SaleSummary;
import net.valrofen.common.SkillCfg;
import net.valrofen.common.Sync;
import net.valrofen.gui.MenuDialog;
import net.valrofen.util.ClientActor;
import net.valrofen.util.GHelp;
import net.valrofen.util.InputManager;
import net.valrofen.util.LootArray;
import net.valrofen.util.Movement;

/**
 * Holds the GameSpot it updates in the game field, and the inner event classes reach the scene,
 * the controls and the effect lists through it. Events therefore only work once this controller
 * has been built with a live GameSpot.
 */
@SuppressWarnings("unused")
public class GameNetEventCtrller {

	/**
	 * Amount for the local player's potion heal. HPEvent.process writes it just before the potion
	 * effect starts, and hpCB reads it when that effect ends. Because it is a single static slot,
	 * a second own-player HPEvent that arrives before the first effect ends replaces the amount
	 * the first callback heals.
	 */
	private static short hpPts;

	private static final CallBack voidCallBack = new CallBack() {

		@Override
		public boolean doWhenEnded() {
			return false;
		}

	};

	/**
	 * When this is true at the local player's first location fix, fixPlayerLoc skips the zone
	 * announcement once and resets the flag to false.
	 */
	public boolean income;
	/**
	 * Set when XPEvent sees refreshStats report a level-up and asks the server for it, and cleared
	 * by UPEvent.process. While it is set, XPEvent defers itself to the postponed list instead of
	 * adding XP.
	 */
	private boolean leveling;
	/**
	 * Lets fixPlayerLoc run the zone-entry steps (announcement, slot bar choice, challenge notice)
	 * only for the first shield-starting fix of the local player handled by this controller.
	 */
	private boolean firstLocFix = true;

	protected FastBoundedQueue<GameEvent> events = new FastBoundedQueue<GameEvent>(
			50);

	/**
	 * Callback type used by Attack. hitTarget applies the hits as soon as the event is processed.
	 * doWhenEnded runs when the callback has been handed to an attack animation; it resets the
	 * attacker and returns the event to its pool.
	 */
	public interface HitCallBack extends CallBack {
		public void hitTarget(ClientActor hiter, ClientActor []targets, short[] hits, boolean [] deaths);
	}

	/**
	 * Places loot dropped in the world. With a type of 0, the owner is first looked up as an actor
	 * of type 0 and has its cast ended with postCast false, which puts it back to idle.
	 */
	public class LootSpawnedEvent extends GameEvent {

		Loot[] loots;
		Location[] around;
		short owner;
		byte type;

		public LootSpawnedEvent(Loot[] loots, Location[] loc, short owner, byte type ){
			this.owner = owner;
			this.type = type;
			this.around = loc;
			this.loots = loots;
		}

		@Override
		void process() {
			if(type==0)
				endCast(Client.instance.getActorInfo((byte) 0, owner), false);
			// Locations are used in order, one per loot that is not yet known; see initAllLoots.
			initAllLoots(loots, around);
		}

	}

	/**
	 * Applies a purchase from a player shop on every client. The seller's shop copy is reduced
	 * first, then only the seller or the buyer gets the sold or bought notice.
	 */
	public class BuyEvent extends GameEvent {

		short sellerId;
		short buyerId;
		byte quantity;
		byte slotIdx;

		public BuyEvent(short sellerId2, short buyer, byte quantity,
				byte slotIdx) {
			this.sellerId=sellerId2;
			this.buyerId=buyer;
			this.quantity=quantity;
			this.slotIdx=slotIdx;
		}

		@Override
		void process() {
			ClientActor seller = Client.instance.getPlayerInfo(sellerId);
			// The slot index arrives as a byte and is widened to short for buy. The returned Sale
			// is what the notices report.
			Sale sale = seller.shop.buy((short)slotIdx, quantity);
			// The seller is tested first, so a player who buys from their own shop only gets the
			// sold notice.
			if(seller== Client.instance.getPlayerInfo()){
				game.controls.sold(sale, quantity);
			}else if(buyerId == Client.instance.getPlayerInfo().id){
				game.controls.bought(sale, quantity);
			}
		}

	}

	/**
	 * Carries either a seller's full list of sales or a single sale summary; the constructor used
	 * decides which field is non-null. A full list replaces that shop and opens the buy dialog,
	 * while a summary is appended to the seller's shop.
	 */
	public class SaleEvent extends GameEvent {

		Sale[] sales;
		SaleSummary saleSummary;

		public SaleEvent(SaleSummary sale) {
			this.saleSummary=sale;
		}

		@SuppressWarnings("synthetic-access")
		public SaleEvent(Sale[] sales) {
			this.sales=sales;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		void process() {
			if(sales!=null){
				// The seller of the first sale is taken for the whole list, so the list must be
				// non-empty and must come from one seller.
				ClientActor seller = Client.instance.getPlayerInfo(sales[0].sellerId);
				seller.uptShop(sales);
				game.controls.showBuyDlg(seller.id);
			}else{
			ClientActor seller = Client.instance.getPlayerInfo(saleSummary.sellerId);
			// ZoneChanged also passes the slot byte -1 when it loads market summaries.
			seller.add2Shop((byte)-1, saleSummary.toSale());
			}
			
		}

	}

	/**
	 * Rebuilds the local player's two teammate slots from the server's member list. It then
	 * announces the change by comparing the slots before and after the rebuild.
	 */
	public class JoinGroupEvent extends GameEvent {

		public JoinGroupEvent(String[] members, short[] ids) {
			this.ids = ids;
			this.members = members;
		}

		private byte countAfter;
		private final List<String> beforeList = new ArrayList<String>(2);
		private byte countBefore;
		private byte countSame;
		private String outsider;

		// players id
		short[] ids;

		String[] members;

		@SuppressWarnings("synthetic-access")
		@Override
		void process() {
			// The previous count and names are captured before the slots are cleared, because the
			// comparison below needs both.
			this.countBefore = game.chatAnTime.countTeamMate();
			if(game.chatAnTime.teamMate1!=null)
				beforeList.add(game.chatAnTime.teamMate1.user);

			if(game.chatAnTime.teamMate2!=null)
				beforeList.add(game.chatAnTime.teamMate2.user);

			game.chatAnTime.teamMate1 = null;
			game.chatAnTime.teamMate2 = null;

			// members and ids are parallel arrays. The local player's own name and empty names are
			// skipped, and add2TeamMate ignores anyone past the second slot.
			for (int j = 0; j < this.members.length; j++) {

				if (!this.members[j].equals(Client.instance.getPlayerInfo().user) && this.members[j].length()>0) {
					add2TeamMate(this.members[j], this.ids[j]);
				}
			}

			this.countAfter = game.chatAnTime.countTeamMate();

			// countSame counts teammates present both before and after. outsider ends up as the
			// last newcomer found, so a newcomer in slot two wins over one in slot one.
			if(game.chatAnTime.teamMate1!=null){
				if(beforeList.contains(game.chatAnTime.teamMate1.user)){
					this.countSame++;
				}else{
					this.outsider = game.chatAnTime.teamMate1.user;
				}
			}


			if(game.chatAnTime.teamMate2!=null){
				if(beforeList.contains(game.chatAnTime.teamMate2.user)){
					this.countSame++;
				}else{
					this.outsider = game.chatAnTime.teamMate2.user;
				}
			}

			// With no newcomer, outsider falls back to the first name from the previous slots, so
			// the announcement still has a name.
			if(outsider==null && beforeList.size()>0)
				outsider = beforeList.get(0);

			displayBandAnnounce();
			MenuDialog.lastPartyRequest = 0;
		}

		/**
		 * Picks one message from the three counts. Before 0 and after 2 means the player joined a
		 * group. Before 1 and after 2 with one kept names the newcomer as grouped. Before 0 and
		 * after 1 names the new partner. Before 2 and after 1 with one kept, or before 1 and after
		 * 0, names outsider with the disbanded message. Before 2 with no one kept and at least one
		 * after also counts as joining. Other combinations, such as before 1 and after 1, announce
		 * nothing.
		 */
		private void displayBandAnnounce() {

			if(
					(
							(countBefore == 2 && countAfter>=1 && countSame ==0)
							|| (countAfter==2 && countBefore==0)
					)
			){
				game.annouce(I18N.getGUILabel("msg.youJoinTheGroup") );

			}else if(
					(
							(countBefore == 2 && countAfter==1 && countSame == 1)
							|| (countBefore==1 && countAfter==0)
					)
			){
				game.annouce(this.outsider + " " + I18N.getGUILabel("msg.memberIsNowDisbanded") );

			}else if(countBefore==1 && countAfter==2 && countSame==1){
				game.annouce(this.outsider +" "+I18N.getGUILabel("msg.memberIsNowGrouped"));

			}else if(countBefore==0 && countAfter==1)
				game.annouce( I18N.getGUILabel("msg.youAreGroupWith") + " " + this.outsider );
		}

		/**
		 * Fills teammate slot one first, then slot two; a third member is dropped silently.
		 */
		private void add2TeamMate(String usr, short id){
			if(game.chatAnTime.teamMate1==null)
				game.chatAnTime.teamMate1 = game.new TeamMate(usr, id);
			else if(game.chatAnTime.teamMate2==null)
				game.chatAnTime.teamMate2 = game.new TeamMate(usr, id);
			
		}
	}

	/**
	 * Shows a party invitation from host. Accepting sends partyAccept with pId and host. Both
	 * choices clear Client.instance.invited, hide the dialog and clear the input controller.
	 */
	public class GroupEvent extends GameEvent {

		String host;
		short pId;

		public GroupEvent(String initiator, short pId) {
			this.host = initiator;
			this.pId = pId;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		void process() {
			game.ioCtrller.endOfPadMove();
			game.ioCtrller.clear();

			BrowsableDialog o = new BrowsableDialog(
					Client.instance.width/2, Client.instance.height/2,
					game.ui, game.gui,
					I18N.getGUILabel("gui.button.accept"), I18N.getGUILabel("gui.button.refuse"),
					host + " " + I18N.getGUILabel("gui.msg.party")) {

				@Override
				protected void do2ndChoice() {
					Client.instance.invited = false;
					show(false, game.ioCtrller);
					game.ioCtrller.clear();
				}

				@SuppressWarnings("synthetic-access")
				@Override
				protected void do1stChoice() {
					Client.instance.invited = false;
					show(false, game.ioCtrller);
					Client.instance.partyAccept(pId, host);
					game.ioCtrller.clear();
				}
			};
			o.show(true, game.ioCtrller);
		}
	}

	/**
	 * Swaps the weapon and armor meshes shown on a player. Each id is handled separately by
	 * doItFor, and Equipment.getModel maps it to the extension slot it occupies.
	 */
	public class EquipSwitch extends GameEvent {

		public ClientActor player;
		public short weaponId;
		public short armorId;
		public boolean bewitched;

		public EquipSwitch(ClientActor ca, short weaponId, short armorId, boolean bewitched) {
			this.player = ca;
			this.weaponId = weaponId;
			this.armorId = armorId;
			this.bewitched = bewitched;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		void process() {
			doItFor(weaponId);
			doItFor(armorId);
		}

		/**
		 * An UNEQUIPED id only hides the slot's extension. Any other id disposes the mesh already
		 * in that slot before the new one from CharacterHall is attached, so the old mesh is not
		 * left attached. bewitched is updated only on that second branch.
		 */
		private void doItFor(short equipId) {
			short model = Equipment.getModel(equipId);
			if(equipId  == CSTE.UNEQUIPED.id){
				player.anim.showExtension(model, false);
			}else{

				if(player.extensionExists(model)){
					player.anim.disposeExtension(model);
				}

				Obj3D o = CharacterHall.getEquipmentObj(player.model, equipId);
				player.anim.setExtension(model, o);
				player.anim.showExtension(model, true);
				player.bewitched = bewitched;
			}
		}

	}

	/**
	 * Tears down a player who left. The HUD stamp, scene list, buffs, selection and target go
	 * first, then the linked meshes, then the shop store. Client.instance forgets the player last,
	 * after everything that still reads ca is done.
	 */
	public class PlayerUnJoinEvent extends GameEvent {

		ClientActor ca;

		public PlayerUnJoinEvent(ClientActor ca) {
			this.ca = ca;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		void process() {

			Log.log(ca.user + " has unjoined", Level.INFO);
			game.removeStamp(ca.stamp);
			game.removePlayer(ca);
			ca.removeAllBuff();
			game.removeFromSelectableActors(ca.anim);
			if (ca == game.target.info) {
				game.target.selectNone();
			}
			// Link slots 1 to 3 hold ephemeral objects. Each one found is removed from the
			// ephemerals list and its mesh is disposed.
			Obj3D mo = (Obj3D) ca.anim.getLinkObj((byte) 1);
			if (mo != null) {
				game.removeFromEphemerals(mo);
				mo.disposeMesh();
			}

			mo = (Obj3D) ca.anim.getLinkObj((byte) 2);
			if (mo != null) {
				game.removeFromEphemerals(mo);
				mo.disposeMesh();
			}
			mo = (Obj3D) ca.anim.getLinkObj((byte) 3);
			if (mo != null) {
				game.removeFromEphemerals(mo);
				mo.disposeMesh();
			}
			// The no-argument link object is disposed here only when it is the cage; the shop
			// branch below handles the store.
			Obj3D lo = (Obj3D) ca.anim.getLinkObj();
			if (ca.cage != null && lo == ca.cage) {
				game.removeFromEphemerals(lo);
				lo.disposeMesh();
			}
			// An open shop clears the buy dialog's reference when it points to this seller. The
			// linked object is removed from the actionables only when it is the store, but its
			// mesh is disposed either way.
			if (ca.shop.open) {
				if (BuyDialog.currentSeller == ca.id) {
					BuyDialog.currentSeller = -1;
				}
				lo = (Obj3D) ca.anim.getLinkObj();
				if (lo != null) {
					if (lo == ca.store) {
						game.removeFromActionables(lo);
					}
					lo.disposeMesh();
				}
			}
			Client.instance.removePlayer(ca);
			Log.log(ca.user + " is out", Level.INFO);
		}

	}

	public class PlayerJoinEvent extends GameEvent {

		ActorInfo info;

		public PlayerJoinEvent(ActorInfo info) {
			this.info = info;
		}

		@Override
		void process() {
			Log.log("Player joined " + info.user, Level.INFO);
			initPlayer(info);
			Log.log("done for " + info.user, Level.INFO);
		}

	}

	/**
	 * Builds the peer actor and registers it in the players array under info.id, in the scene, in
	 * the HUD stamps and in the selectables. shieldTime is set to -1 so that the first
	 * fixPlayerLoc for this player starts its shield. Only living players get their movement
	 * restored by initMove.
	 */
	private ClientActor initPlayer(ActorInfo info) {
		ClientActor ca = ClientActor.getPeerFrom(info, game);
		Client.instance.currentGame.players[info.id] = ca;
		ca.stamp = game.new InfoStamp(ca.user, ca, game.ui);
		ca.shieldTime = -1;
		game.addStamp(ca.stamp);
		game.addPlayer(ca);
		game.add2SelectableActors(ca.anim);
		if(ca.health>0){
			initMove(info, ca);
		}
		return ca;
	}

	/**
	 * Applies a level-up confirmed by the server. For the local player, each gained level consumes
	 * the current XP threshold: with xp 150 and nextLvl 100, one level leaves xp 50, restats and
	 * computes the next threshold. Peers simply add lvl. maxHP then rises by 20 once per event,
	 * the effect and sound play, and leveling is cleared so XP events flow again.
	 */
	public class UPEvent extends GameEvent {

		ClientActor leveler;
		byte lvl;

		public UPEvent(byte lvl, ClientActor leveler) {
			this.leveler = leveler;
			this.lvl = lvl;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		void process() {
			if (leveler == Client.instance.getPlayerInfo()) {
				for(int i=0;i<lvl;i++){
					Client.instance.character.xp -=game.statFrame.nextLvl;
					Client.instance.stat.stats.restat(Client.instance.character);
					game.statFrame.computeNextLvlXP();
					game.statFrame.refreshStats();
					leveler.lvl++;
					// A skill point is granted when the character's level is a multiple of 5,
					// checked after each single level in the loop.
					if (Client.instance.character.lvl % 5 == 0) {
						Client.instance.character.sp++;
					}
				}

			} else {
				leveler.lvl += lvl;
			}
			final float maxHPDelta = 20;
			leveler.maxHP += maxHPDelta;

			// Two players of the same level-up effect start on the leveler, turned -45 and 180
			// degrees.
			final Fx3D.FXPlayer lvlUpPlayer = CharacterHall.upFX.createPlayerFromPool(leveler.anim, leveler.anim);
			final Fx3D.FXPlayer lvlUpPlayer1p = CharacterHall.upFX.createPlayerFromPool(leveler.anim, leveler.anim);

			game.addFxPlayer(lvlUpPlayer.setRot(-45));
			game.addFxPlayer(lvlUpPlayer1p.setRot(180));
			// Chains two more bursts. The first time this callback fires, it re-registers itself
			// on the new burst so that it fires once more. The second time, it hangs a final
			// callback that shows the stamp's level-up display when the actor is in view and
			// clears isLeveling.
			lvlUpPlayer.onNextPlay = new CallBack() {
				boolean first = true;

				@SuppressWarnings("synthetic-access")
				@Override
				public boolean doWhenEnded() {

					leveler.setLeveling();
					final Fx3D.FXPlayer lvlUpPlayer = CharacterHall.upFX.createPlayerFromPool(leveler.anim, leveler.anim);
					final Fx3D.FXPlayer lvlUpPlayer1p = CharacterHall.upFX.createPlayerFromPool(leveler.anim, leveler.anim);

					game.addFxPlayer(lvlUpPlayer.setRot(-65).setDelay(.01f));
					game.addFxPlayer(lvlUpPlayer1p.setRot(-180).setDelay(.01f));
					if (first) {
						lvlUpPlayer.onNextPlay = this;
						first = false;
					} else {
						lvlUpPlayer.callback = new CallBack() {

							@SuppressWarnings("synthetic-access")
							@Override
							public boolean doWhenEnded() {
								if (leveler.anim.isInView) {
									leveler.stamp.up();
								}
								leveler.isLeveling = false;
								return false;
							}
						};
					}
					return false;
				}
			};
			CharacterHall.soundHandler.up.playFromSource(leveler.anim);
			leveling = false;
		}

	}

	/**
	 * Adds experience to the local character. A negative pts marks a completed challenge, and
	 * gameChallenge names the map that challenge belongs to.
	 */
	public class XPEvent extends GameEvent {

		int pts;
		byte gameChallenge;

		public XPEvent(int pts) {
			this.pts = pts;
		}

		public XPEvent(int pts, byte lvl) {
			this.gameChallenge=lvl;
			this.pts = pts;
		}

		@SuppressWarnings({ "synthetic-access", "null" })
		@Override
		void process() {
			if(pts<0){ // challenge
				// pts is made positive in place. If the event is postponed below and processed
				// again, the challenge part does not repeat.
				pts=-pts;
				game.annouce(I18N.getGUILabel("gui.msg.challenge") );
				
				// A gameChallenge of 4 turns tutorial mode off.
				if (gameChallenge == 4) {
					if (GameSpot.tutoMode) {
						GameSpot.tutoMode = false;
					}
				}
				// A challenge from another map only advances that map's progress. One from the
				// current map also clears the challenge point. It then resets the counter when
				// nextChallenge returns -1, or shows the next challenge otherwise.
				if(gameChallenge!=Client.instance.currentGame.info.i18nMap){
					Client.instance.character.nextChallenge((short) gameChallenge);
				}else{
					game.challengePoint = null;
					byte cid = Client.instance.character.nextChallenge((short) Client.instance.currentGame.info.i18nMap);
					if(cid == -1){
						game.challengeCounter.reset();						
					}else{
						notifyChallenge(cid);
					}
				}
				
				
			}
			// When refreshStats reports a level-up, leveling is set and the server is asked
			// through levelUp. XP that arrives before UPEvent clears leveling is deferred.
			if(!leveling) {
				Client.instance.character.xp += pts;
				Client.instance.getPlayerInfo().stamp.xp(pts);
				if (game.statFrame.refreshStats()) {
					leveling = true;
					Client.instance.levelUp();
				}
			} else {
				postPoned(this); // in case we get xp while waiting for server
				// answer
			}

		}
	}

	/**
	 * Removes a picked loot from the world for every client. For the picker only, its content goes
	 * into the inventory or the gem count; the loot data is read by lootId after the reference is
	 * removed.
	 */
	public class LootPickingEvent extends GameEvent {
		public LootPickingEvent() {
		}

		public LootPickingEvent(short id, short pid) {
			lootId = id;
			by = pid;
		}

		short lootId;
		short by;

		@SuppressWarnings("synthetic-access")
		@Override
		void process() {
			Anim3D anim = game.lootRefs.get(lootId);

			if (anim != null) {
				CharacterHall.soundHandler.pick.playFromSource(anim);
				game.detachFromList(anim);
				game.lootRefs.remove(lootId);
			}

			// data.counter follows the loot num convention of initAllLoots: 0 for equipment,
			// negative for gems, positive for a stack size.
			if (by == Client.instance.playerId) {
				LootArray.LootData data = game.lootRefs.getData(lootId);
				if (data.counter == 0) { // equipment
					byte c = game.controls.inventorySlotBar.addToBarIfEmptySlot(data.itemId, (byte) 3,data.meta);
					if(c>0){ // inventory full, will be added later
						game.controls.postPonePick(data.itemId, (byte)3, data.meta, c);
					}
				} else if (data.counter < 0) {
					// counter is negative here, so subtracting it adds gems; a counter of -15 adds
					// 15.
					Client.instance.character.gems -= data.counter;
					game.statFrame.refreshStats();
				} else {
					byte c = game.controls.inventorySlotBar.addToBar(data.itemId, (byte) 1, data.counter);
					if(c>0){ // inventory full, will be added later
						game.controls.postPonePick(data.itemId, (byte)1, data.meta, c);
					}
					// Item challenges compare the challenge target with the item's asset label.
					// The count is recomputed from the inventory rather than incremented.
					if(game.challengeCounter.what!=null){
						if(game.challengeCounter.what.equals(I18N.getAssetLabel("item." + data.itemId))){
							game.challengeCounter.count=Client.instance.character.countItem(data.itemId);
							game.annouce(I18N.getCountString(game.challengeCounter));
							byte currChallenge = Client.instance.character.getCurrentChallenge4Game((short) Client.instance.currentGame.info.i18nMap);
							if(currChallenge!=-1){
								final byte[] bs = Client.instance.character.challenges[Client.instance.currentGame.info.i18nMap];
								// The float share is added to a byte, so each step truncates. With
								// howMany 3, progress goes 33, then 66, then 99.
								bs[currChallenge]+=(100f/game.challengeCounter.howMany);
							}

						}
						

					}
				}

			}
		}

	}

	/**
	 * Creates or refreshes a mob from server info through initMob.
	 */
	public class MobInfoEvent extends GameEvent {

		MutableActorInfo info;

		public MobInfoEvent(MutableActorInfo actor) {
			this.info = actor;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		void process() {
			initMob(info);
		}

	}

	class UsedEvent extends GameEvent {
		public UsedEvent(byte slot) {
			this.slot = slot;
		}

		byte slot;

		@SuppressWarnings("synthetic-access")
		@Override
		void process() {
			game.controls.used(slot);
		}
	}

	/**
	 * Resolves gathering from a mob. The gatherer stores the items and tries auto-crafting, and
	 * every client plays the mob's animation 1 once.
	 */
	class GatherEvent extends GameEvent {

		short playerId;
		byte itemId;
		byte quty;
		short mobId;

		public GatherEvent(byte itemID, byte quty, short mobId, short playerId) {
			this.playerId = playerId;
			this.itemId = itemID;
			this.quty = quty;
			this.mobId = mobId;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		void process() {
			if (Client.instance.getPlayerInfo().id == playerId) {
				Client.instance.character.storeInInventory((byte) 1, itemId,
						quty, (byte) 0, false);

				// The craft target id is read from the asset label craft.<itemId>. Byte.valueOf
				// throws NumberFormatException when that label is not a number.
				byte target = Byte.valueOf( I18N.getAssetLabel("craft." + itemId));
				// On a successful autoCraft, the bar loses 4 of the gathered item from its slot
				// and gains one crafted item. Otherwise the gathered quantity is added to the bar.
				if(Client.instance.character.autoCraft(itemId, (byte)1, (byte)5, (byte)target)){
					byte slotIdx = game.controls.inventorySlotBar.findItemSlotIdx(itemId, quty);
					game.controls.inventorySlotBar.remove(slotIdx, (byte)4);
					game.controls.inventorySlotBar.addToBar((short)target, (byte)1);
				}else{
					game.controls.inventorySlotBar.addToBar((short)itemId, (byte)1, quty);
				}
			}
			Client.instance.getMobInfo(mobId).anim.run((byte) 1, false);
		}

	}

	/**
	 * Creates a world object for each loot not yet in game.lootRefs and registers it with its
	 * data. idx counts only the loots created: with loots A (already known), B and C, B uses
	 * loc[0] and C uses loc[1].
	 */
	private void initAllLoots(Loot[] lootSet, Location... loc) {

		int idx=0;
		for (Loot loot : lootSet) {
			if (game.lootRefs.get(loot.id) == null) {
				Anim3D lootMob = CharacterHall.lootTemplate.getNewLightWeightInstance();

				// num selects the texture: 0 for equipment, negative for gems, positive for items.
				// Item 0 uses the high-definition table.
				if (loot.num == 0) { // equipment
					lootMob.texture = CharacterHall.allEquipments[loot.itemId];

				} else if (loot.num < 0) { // gp
					lootMob.texture = Client.gemicon;
				} else { // stuff
					if(loot.itemId==0){
						lootMob.texture = CharacterHall.allItemsHD[loot.itemId];
					}else{
						lootMob.texture = CharacterHall.allItems[loot.itemId];
					}
				}

				
				lootMob.id = loot.id;
				lootMob.type = Obj3D.TYPE.THING;

				lootMob.setFromServer2Client(loc[idx]);
				// Ground height comes from the collider under the loot. A collider index of 0 or
				// less falls back to a height of 100.
				final short c = (short) game.gMap.getCollider(lootMob.x, lootMob.z);
				final float h = c > 0 ? game.gMap.collides(c - 1, lootMob.x,
						lootMob.y, lootMob.z) : 100;
				lootMob.y = h;

				game.lootRefs.set(loot.id, lootMob);
				// Spawn time is back-dated by the loot's age, so a loot alive for 4000 ms is
				// stored as created 4000 ms before now.
				game.lootRefs.setData(loot.id, System.currentTimeMillis() - loot.liveTimeInMS, (short) loot.itemId, loot.num, loot.meta);
				game.add2Loots(lootMob);
				lootMob.run(0, true);
				idx++;
			}
		}
	}

	/**
	 * Snaps a peer to the server position with fixPlayerLoc only when its shown location is more
	 * than 7 units away in 2D.
	 */
	private void fixPeerLocationIfNeeded(ClientActor attacker, float x, float y) {
		if (attacker.location.get2DDistance(x, y) > 7) {
			fixPlayerLoc(attacker.id, x, y, attacker.anim.z);
		}
	}

	/**
	 * Mounts or dismounts a player. State 0 calls onFeet, and any other value is stored as the
	 * mount. Unknown ids are ignored.
	 */
	public class RideEvent extends GameEvent {

		public short pid;
		public byte state;

		public RideEvent(short pid, byte state) {
			this.pid = pid;
			this.state = state;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		void process() {
			ClientActor p = game.getPlayer(pid);
			if (p != null) {
				if (state == 0) {
					p.onFeet();
				} else {
					p.mount = state;
				}
			}
		}

	}

	/**
	 * Area spell cast by a mob looked up with getMobInfo. Skill 0 plays a howl and one effect per
	 * target, while other skills fire three effects per target at 0, 120 and 240 degrees. Each
	 * target is hit with a delay of 1, and the mob is then sent toward x, y in MOVE.
	 */
	public class SpellToAllEvent extends GameEvent {

		float x;
		float y;
		short id;
		short []ids;
		boolean [] deaths;
		short [] scores;
		byte [] types;
		byte skillID;

		public SpellToAllEvent(byte newSkillid, short attackerId, short[] targetId, byte[] tType, short[] score, float x, float y, boolean[] deaths) {
			this.x=x;
			this.y =y ;
			this.id=attackerId ;
			this.ids=targetId;
			this.deaths=deaths;
			this.scores=score;
			this.types=tType;
			this.skillID = newSkillid;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		void process() {
			final ClientActor ca = Client.instance.getMobInfo(id);
			ca.anim.lock=false;
			ca.stop();
			ca.anim.lockRun(4,null);

			ClientActor[] targets = new ClientActor[ids.length];
			final GameSpot game = Client.instance.getGameSpot();

			if(skillID==0)
				CharacterHall.soundHandler.howl.play();

			for (int i = 0; i < ids.length; i++) {
				// types and ids are parallel arrays. Each target must be found, because its anim
				// is read right away.
				targets[i]  = Client.instance.getActorInfo(types[i], ids[i]);
				final Anim3D anim = targets[i].anim;
				final Fx3D.FXPlayer fxp = CharacterHall.newfxs[skillID].createPlayerFromPool(ca.anim, anim);

				if (skillID == 0) {
					fxp.anim.transparent = false;

					hit(ca, targets[i], scores[i], 1, deaths[i]);
					game.addFxPlayer(game.bonePlayers, fxp);

				}else{
					fxp.anim.transparent = false;

					hit(ca, targets[i], scores[i], 1, deaths[i]);
					game.addFxPlayer(game.bonePlayers, fxp);

					Fx3D.FXPlayer fxp120 = CharacterHall.newfxs[skillID].createPlayerFromPool(ca.anim, anim);
					fxp120.setRot(120);
					game.addFxPlayer(game.bonePlayers, fxp120);

					Fx3D.FXPlayer fxp240 = CharacterHall.newfxs[skillID].createPlayerFromPool(ca.anim, anim);
					fxp240.setRot(240);
					game.addFxPlayer(game.bonePlayers, fxp240);
				}

				game.move(x,y, ca);
				ca.action = ClientActor.ActorAction.MOVE;
				ca.anim.lock=false;
			}
		}
	}

	/**
	 * Stops an actor. A peer more than 2 units from the server point is also moved there, keeping
	 * its rotation; the local player is only stopped.
	 */
	public class StopEvent extends GameEvent {

		ClientActor actor;
		float x;
		float y;
		float height;

		public StopEvent(ClientActor actor, float x, float y, byte height) {
			this.actor = actor;
			this.x= x;
			this.y= y;
			this.height = height;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		void process() {
			actor.stop();
			if (Client.instance.getPlayerInfo() != actor && actor.anim.getClient2DDistance(x, y)> 2) {
				game.move(x, y, actor, actor.anim.rotation);
			}
		}

	}

	/**
	 * Dash: dismounts, shows extensions 0 and 1 when present, plays the model's dash sound and
	 * moves to x, y under locked animation 7. When that animation ends, the actor stops and loops
	 * animation 5.
	 */
	public class DashEvent extends GameEvent {

		float x;
		float y;
		ClientActor actor;

		public DashEvent(float x, float y, ClientActor actor) {
			this.x = x;
			this.y = y;
			this.actor = actor;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		void process() {
			actor.stop();
			actor.mount = 0;

			if(actor.anim.extensionExists((byte) 0)){
				actor.anim.showExtension((byte) 0, true);
			}
			if(actor.anim.extensionExists((byte) 1)){
				actor.anim.showExtension((byte) 1, true);
			}

			final Anim3D playerAnim = actor.anim;
			final float ospeed = actor.speed;

			// Speed is doubled only for the game.move and lockRun calls below. It is restored at
			// the end of process, before the dash animation finishes.
			actor.speed *= 2;
			if (actor.model == 1) {
				CharacterHall.soundHandler.dashM.playFromSource(actor.anim);
			} else {
				CharacterHall.soundHandler.dashF.playFromSource(actor.anim);
			}
			actor.action = ClientActor.ActorAction.MOVE;
			actor.anim.lock=false;
			game.move(x, y, actor);
			playerAnim.lockRun(7,new CallBack() {

				@SuppressWarnings("synthetic-access")
				@Override
				public boolean doWhenEnded() {
					actor.stop();
					playerAnim.lock=false;
					actor.action = ClientActor.ActorAction.MOVE;
					playerAnim.run((byte) 5, true);
					return false;
				}
			});
			actor.speed = ospeed;
		}

	}

	/**
	 * Places an actor for a meeting. It snaps to x, y at ground height when it is more than 2
	 * units off, then takes the given rotation and loops animation 4.
	 */
	public class MeetEvent extends GameEvent {

		float x;
		float y;
		float rotation;
		ClientActor actor;

		public MeetEvent(float x, float y,float rotation, ClientActor actor) {
			this.x = x;
			this.y = y;
			this.rotation = rotation;
			this.actor = actor;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		void process() {
			if(actor.anim.getClient2DDistance(x, y)>2){
				actor.anim.x = x;
				actor.anim.z = y;
				actor.anim.y = game.gMap
				.collides(game.gMap.getCollider(x, y) - 1, x, 0, y);
			}
			actor.anim.rotation = rotation;
			actor.anim.smoothRun((byte) 4, true);
		}

	}
	/**
	 * Starts the casting pose. Players (type 0) show their extensions, dismount, face rotation and
	 * switch to SKILL. For other actors, a nonzero rotation only turns them, and a rotation of 0
	 * sets SKILL instead. Animation 4 loops in both cases.
	 */
	public class CastEvent extends GameEvent {

		float rotation;
		ClientActor actor;

		public CastEvent(float rotation, ClientActor actor) {
			this.rotation = rotation;
			this.actor = actor;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		void process() {

			if(actor.type == 0){
				if(actor.anim.extensionExists((byte) 0)){
					actor.anim.showExtension((byte) 0, true);
				}
				if(actor.anim.extensionExists((byte) 1)){
					actor.anim.showExtension((byte) 1, true);
				}
				actor.mount = 0;
				actor.anim.rotation = rotation;
				actor.action = ClientActor.ActorAction.SKILL;
			}else{
				if (rotation != 0) {
					actor.anim.rotation = rotation;
				} else {
					actor.action = ClientActor.ActorAction.SKILL;
				}
			}

			actor.anim.smoothRun((byte) 4, true);
		}

	}

	/**
	 * Shows a chat line in the telex and, when the talker's stamp has a positive x, as a speech
	 * bubble. On a telex narrower than 500, a text over 25 characters is split once, so a
	 * 60-character message becomes lines of 25 and 35.
	 */
	public class EchoEvent extends GameEvent {

		@SuppressWarnings("synthetic-access")
		@Override
		void process() {
			if(game.telex.getWidth() < 500 && text.length()>25){
				game.telex.add(text.substring(0,25),talker.user);
				game.telex.add(text.substring(25,text.length()),talker.user);
			}else{
				game.telex.add(text,talker.user);
			}
			if(talker.stamp.getX()>0){
				talker.stamp.say(text);
			}
		}

		ClientActor talker;
		String text;

		public EchoEvent(ClientActor talker, String text) {
			this.talker = talker;
			this.text = text;
		}

	}

	/**
	 * Built with only the caster, so pts and runeId stay 0. EndCast.process then ends the cast
	 * with postCast false, which puts the caster back to idle.
	 */
	public class SkillAbortEvent extends EndCast {

		public SkillAbortEvent(ClientActor info) {
			super(info);
		}

	}


	/**
	 * Marks each listed player dead, skipping unknown ids and players without an anim. Health is
	 * set to 0 and links and buffs are cleaned. A player standing on a fall area records its
	 * height for the fall.
	 */
	public class PlayerKilled extends GameEvent {

		short[] players;

		public PlayerKilled( short[] players ) {
			this.players = players;
		}

		@Override
		void process() {

			for (int i = 0; i < players.length; i++) {

				final ClientActor ca = Client.instance.getPlayerInfo(players[i]);
				if (ca == null || ca.anim == null) {
					continue;
				}
				ca.health = 0;
				cleanActor(game, ca);

				if (game.gMap.isFall(ca.anim.x, ca.anim.z)) {
					ca.fallen = true;
					ca.fall = ca.anim.y;
				}
				// The id is narrowed to byte before being widened, so ids above 127 reach
				// game.death as negative values; 200 becomes -56.
				game.death((short) (byte) ca.id);

				// A visible player plays death animation 2 and then holds its last pose. An
				// off-screen player takes that pose at once.
				if (ca.anim.isInView) {
					ca.stop();
					ca.anim.lock = false;
					ca.removeAllBuff();
					ca.action = ClientActor.ActorAction.DEAD;
					ca.anim.lockRun((byte) 2,new CallBack() {

						@SuppressWarnings("synthetic-access")
						@Override
						public boolean doWhenEnded() {
							ca.anim.setPose(ca.anim.getLastPose((byte) 2));
							return false;
						}
					});
				} else {
					ca.stop();
					ca.removeAllBuff();
					ca.action = ClientActor.ActorAction.DEAD;
					ca.anim.setPose(ca.anim.getLastPose(((byte) 2)));
				}
			}
		}
	}

	/**
	 * Heal skill. After the cast ends, the heal lands when the rune effect from caster to target
	 * ends, or at once when there is no caster. A null target does nothing.
	 */
	class HealTarget extends EndCast {
		@SuppressWarnings("synthetic-access")
		public HealTarget(short dammages, byte lvl, ClientActor target,
				ClientActor caster, byte runeId, boolean postCast) {
			super(dammages, lvl, target, caster, runeId, postCast);
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void process() {
			super.process();
			if(target!=null) {
				if(caster!=null){
					game.addFxPlayer(runeId, caster.anim, target.anim, new CallBack() {

						@Override
						public boolean doWhenEnded() {
							heal(caster, target, pts);
							return false;
						}
					});
				}else{
					heal(caster, target, pts);
				}

			}

		}
	}

	/**
	 * Pooled HP change, filled by set. The local player with pts of 0 or more gets the potion
	 * effect and is healed when it ends. A negative pts adds its size to health directly, so -30
	 * adds 30 with no stamp. Any other player is healed at once.
	 */
	class HPEvent extends GameEvent {
		ClientActor player;

		short pts;

		public void set(ClientActor player, short pts) {
			this.player = player;
			this.pts = pts;
		}

		public HPEvent() {
		}

		@SuppressWarnings("synthetic-access")
		@Override
		void process() {

			if(Client.instance.getPlayerInfo().id==player.id && pts>=0){
				final Fx3D.FXPlayer fxPlayer = CharacterHall.hpFX.createPlayer(player.anim, player.anim);
				hpPts = pts;
				game.addFxPlayer(fxPlayer);
				fxPlayer.callback = hpCB;
			}else if(pts<0){
				player.health-=pts;
			}else{
				heal(player, player, pts);
			}

			// The event goes back to the pool at the end of process, so the delayed potion heal
			// reads the static hpPts rather than this event's pts.
			hpEventPool.add(this);
		}

	}

	/**
	 * Runs when the potion effect ends: it uses up one potion from the stock and heals the local
	 * player by hpPts.
	 */
	private final CallBack hpCB = new CallBack() {

		@SuppressWarnings("synthetic-access")
		@Override
		public boolean doWhenEnded() {
			game.controls.decreaseHPotzStock();
			final ClientActor player = Client.instance.getPlayerInfo();
			heal(player, player, hpPts);
			return false;
		}
	};

	/**
	 * Pools of reusable events, each created with size 10. ActorMoveTo, Attack and HPEvent put
	 * themselves back with add once done, so a pooled event must not be touched after that.
	 */
	public final FixObjectPool<ActorMoveTo> moveEventPool = new FixObjectPool<ActorMoveTo>(10) {

		@Override
		protected ActorMoveTo newInstance() {
			return new ActorMoveTo();
		}

	};

	public final FixObjectPool<Attack> attackEventPool = new FixObjectPool<Attack>(10){

		@Override
		protected Attack newInstance() {
			return new Attack();
		}

	};

	public final FixObjectPool<HPEvent> hpEventPool = new FixObjectPool<HPEvent>(10){

		@Override
		protected HPEvent newInstance() {
			return new HPEvent();
		}

	};

	/**
	 * Restores a mob's health to its maxHP, narrowed to short.
	 */
	class Regen extends GameEvent {

		ClientActor mob;

		public Regen(ClientActor mob) {
			this.mob = mob;

		}

		@Override
		void process() {
			mob.health = (short) mob.maxHP;
		}

	}

	/**
	 * Skill event whose visuals and effect depend on runeId. scheduleFX chooses the visuals, and
	 * process applies the effect, mostly from the visual's end callback through doSkill.
	 */
	class SpecialSkill extends EndCast {

		@SuppressWarnings("synthetic-access")
		public SpecialSkill(short score, byte lvl, ClientActor target,
				ClientActor caster, byte runeId, boolean postCast, boolean death) {
			super(score, lvl, target, caster, runeId, postCast);
			this.death = death;
		}

		boolean death;

		@SuppressWarnings("synthetic-access")
		@Override
		protected void scheduleFX(CallBack effect){
			// Rune 8 has only a sound and applies the effect at once. Rune 1 plays two bursts; the
			// second is delayed 0.1, turned 180 degrees and carries the effect. Rune 9 adds a
			// sticky bubble emitter to its early effect, and rune 12 adds an emitter whose players
			// stick to the target. Other runes go to skillHelper.doSpecialFX, and to the base
			// effect when that returns false.
			if (runeId == 8) {
				CharacterHall.soundHandler.fxSounds[9].playFromSource(target.anim);
				effect.doWhenEnded();
			} else if (runeId == 1) {
				game.addFxPlayer(
						game.fxPlayers,
						CharacterHall.fxs[2].createPlayerFromPool(
								target.anim, target.anim));

				game.addFxPlayer(
						game.fxPlayers,
						CharacterHall.fxs[2].createPlayerFromPool(
								target.anim, target.anim).setDelay(0.1f).setRot(180),
						effect);
			} else if (runeId == 9) {
				game.addFxPlayer(game.fxEarlyPlayers, runeId, caster.anim,
						target.anim, effect);

				final FXEmitter fxe = new FXEmitter(CharacterHall.bubbleFX,
						this.target.anim, (byte) 10, .1f, .8f) {

					@SuppressWarnings("synthetic-access")
					@Override
					protected void schedulePlayer(Fx3D.FXPlayer fxp) {
						game.addFxPlayer(game.fxDiscardPlayers, fxp);
					}
				};
				fxe.sticky=true;
				game.registerEmitter(fxe);

			}else if (runeId == 12) {
				final FXEmitter fxe = new FXEmitter(CharacterHall.middleFX,
						this.target.anim,(byte) 5, .01f, .5f) {

					@SuppressWarnings("synthetic-access")
					@Override
					protected void schedulePlayer(Fx3D.FXPlayer fxp) {
						fxp.setSticky(SpecialSkill.this.target.anim);
						game.addFxPlayer(fxp);
					}
				};
				game.registerEmitter(fxe);
				game.addFxPlayer(game.fxPlayers, runeId, caster.anim, target.anim, effect);
			} else {
				if (!Client.instance.skillHelper.doSpecialFX(game, runeId, caster,
						target, effect)) {

					super.scheduleFX(effect);
				}
			}

		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void process() {
			Log.log("Special skill " + runeId + " casted on " + target.user
					+ " with force " + pts, Level.INFO);
			super.process();

			// Effects need a positive pts, except for runes 1 and 2 and for rune 12 with pts -2. A
			// pts of 0 still ends the cast in EndCast.process but applies nothing here.
			if (pts > 0 || runeId == 1 || runeId == 2 || (runeId == 12 && pts == -2)) {

				switch (runeId) {

					case 1: // heal, a negative value also removes the last buff
						boolean ret = doSkill(new CallBack() {

							@SuppressWarnings("synthetic-access")
							@Override
							public boolean doWhenEnded() {

								// A pts of -32767 only removes the last buff. Any other value
								// heals by its absolute size, and a negative one also removes the
								// last buff, so -40 heals 40 and drops a buff.
								if(pts==-32767){
									target.removeLastBuff();
								}else{
									heal(caster, target, (short) Math.abs(pts));
									if(pts<0){
										target.removeLastBuff();
									}
								}
								return true;
							}
						});
	
						// doSkill returns false when there is a target but no caster. The effect
						// is then applied directly, because no effect callback was scheduled.
						if(!ret){
							if(pts==-32767){
								target.removeLastBuff();
							}else{
								heal(caster, target, (short) Math.abs(pts));
								if(pts<0){
									target.removeLastBuff();
								}
							}
						}
						break;
					case 2: CharacterHall.soundHandler.fxSounds[3].playFromSource(target.anim);
							toAttackBuff();
							break;

					case 3: CharacterHall.soundHandler.statue.playFromSource(target.anim);
							target.addTimeBuff(runeId, pts, lvl);
							break;
					case 7:
							changeSpeed(pts, false);
							break;

					case 9:
								// Rune 9 uses doSkill only for visuals. The hit and a buff of the
								// leveled value for lvl / 2 are applied at once.
								ret = doSkill(null);
								short p1 = SkillCfg.getLeveledValue(lvl / 2, lvl);
								hit(caster, target, pts, 0, death);
								target.addBuff(runeId, p1);
								break;
					case 10:
								ret = doSkill(new CallBack() {

									@SuppressWarnings("synthetic-access")
									@Override
									public boolean doWhenEnded() {
										target.addTimeBuff(runeId, pts, lvl);
										return false;
									}
								});
								if (!ret) {
									target.addTimeBuff(runeId, pts, lvl);
								}
								break;

					case 11: // cage
								// Cage: the caster faces the target and the target stops. A fresh
								// cage adds the cage object, pins the local player's input when
								// that player is caged, sets a mob caster idle on animation 4 or a
								// player caster to MOVE, and adds the timed buff. A target already
								// caged only has its buff updated.
								if(target==null || caster==null)
									break;
								caster.anim.rotateToIfNotSelf(target.anim);
								target.stop();
								if (!target.isAlreadyBuffed(runeId)) {
									CharacterHall.soundHandler.cage.playFromSource(target.anim);
									target.addCage(game);
									if (target == Client.instance.getPlayerInfo()) {
										game.ioCtrller.pin();
									}
									if(caster.type==2){
										caster.anim.run((byte) 4);
										caster.stop();
										caster.action = ClientActor.ActorAction.IDLE;
									}else{
										caster.action = ClientActor.ActorAction.MOVE;
									}

									target.addTimeBuff(runeId, pts, lvl);
								} else {
									target.uptTimeBuff(runeId, pts, lvl);
								}
							   break;
					case 12: // resurrect
								ret = doSkill(null);
								// pts is narrowed to byte for resurrect. When resurrect returns
								// false, the value is kept as a rune 12 buff instead.
								if(!target.resurrect((byte)pts)){
									target.addBuff(runeId, pts);
								}
								break;
					default:
								// Rune 6 adds a sound. All remaining runes are applied by
								// skillHelper.doSpecialSkill after the visual, or at once when
								// doSkill returns false.
								if(runeId==6){
									CharacterHall.soundHandler.furor.playFromSource(target.anim);
								}
								ret = doSkill(new CallBack() {

									@SuppressWarnings("synthetic-access")
									@Override
									public boolean doWhenEnded() {

										Client.instance.skillHelper.doSpecialSkill(caster,
												target, pts, runeId, lvl);
										return false;
									}
								});
								if (!ret) {
									Client.instance.skillHelper.doSpecialSkill(caster, target,
											pts, runeId, lvl);
								}
				}
			}
		}

		/**
		 * Applies the slowdown after the skill visual, or at once when doSkill returns false.
		 */
		@SuppressWarnings("synthetic-access")
		private void changeSpeed(final short force, final boolean timed) {
			boolean ret = doSkill(new CallBack() {

				@Override
				public boolean doWhenEnded() {
					slowDown(force, timed);
					return false;
				}
			});
			if (!ret) {
				slowDown(force, timed);
			}
		}

		@SuppressWarnings("synthetic-access")
		private void slowDown(short force, boolean timed) {
			// force is a percentage of the current speed: speed 300 with force 25 gives a delta of
			// 75 and leaves 225. The delta is stored in the buff, whether timed or not.
			final float percent = (force / 100f);
			short delta1 = (short) (target.speed * percent);
			target.speed -= (short) delta1;
			target.stop();
			if (timed) {
				target.addTimeBuff(runeId, delta1, lvl);
			} else {
				target.addBuff(runeId, delta1);
			}
			game.statFrame.refreshStats();
		}

		/**
		 * Rune 2 hits the target and adds a buff of pts after the visual, or at once when doSkill
		 * returns false.
		 */
		@SuppressWarnings("synthetic-access")
		private void toAttackBuff() {
			boolean ret = doSkill(new CallBack() {

				@SuppressWarnings("synthetic-access")
				@Override
				public boolean doWhenEnded() {
					hit(caster, target, pts, 0, death);
					target.addBuff(runeId, pts);
					return true;
				}
			});
			if (!ret) {
				hit(caster, target, pts, 0, death);
				target.addBuff(runeId, pts);
			}
		}
	}

	/**
	 * Teleport, built as an EndCast with rune 5 that targets the caster. process ends the cast,
	 * plays rune 5 on the caster and snaps it to x, y with fixPlayerLoc, where height is only
	 * logged.
	 */
	class TPEvent extends EndCast {
		float x;
		float y;
		byte height;

		@SuppressWarnings("synthetic-access")
		public TPEvent(ClientActor caster, float x, float y, byte height) {

			super(caster);
			runeId = 5;
			target = caster;
			this.x = x;
			this.y = y;
			this.height = height;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void process() {
			super.process();
			game.addFxPlayer(runeId, caster.anim, target.anim, null);
			fixPlayerLoc(caster.id, x, y, height);
		}

	}

	/**
	 * Base of the skill events. process ends the caster's cast when pts is 0 or more, for rune 1,
	 * or for rune 12 with pts -2; other negative values leave the caster as it is. doSkill and
	 * scheduleFX let subclasses run their effect after the caster's animation and the rune visual.
	 */
	class EndCast extends GameEvent {

		ClientActor caster;
		byte lvl;
		short pts;
		ClientActor target;
		byte runeId;
		boolean postCast;

		public EndCast(short pts, byte lvl, ClientActor target, ClientActor caster,
				byte runeId, boolean postCast) {
			this.lvl = lvl;
			this.pts = pts;
			this.target = target;
			this.caster = caster;
			this.runeId = runeId;
			this.postCast = postCast;

		}

		/**
		 * Caster-only form: pts, lvl and runeId stay 0 and target stays null until a subclass sets
		 * them.
		 */
		public EndCast(ClientActor caster2) {
			this.caster = caster2;
		}

		@Override
		public void process() {
			if (pts >= 0 || runeId == 1 || (runeId == 12 && pts == -2)) {
				endCast(caster, postCast);
			}

		}

		@SuppressWarnings("synthetic-access")
		protected void scheduleFX(CallBack effect){
			game.addFxPlayer(runeId, caster.anim, target.anim, effect);

		}

		/**
		 * Turns the caster toward the target. A visible caster with postCast set plays locked
		 * animation 4 and schedules the visual when it ends, then unlocks and switches to MOVE;
		 * otherwise the visual is scheduled at once. Returns false only when a target exists and
		 * the caster is null. With a null target it returns true and schedules nothing.
		 */
		@SuppressWarnings({ "synthetic-access", "boxing" })
		protected boolean doSkill(final CallBack effect){
			boolean ret = true;
			if(target!=null) {
				if(caster!=null){
					caster.anim.rotateToIfNotSelf(target.anim);
					if(caster.anim.isInView && postCast){
						caster.action = ClientActor.ActorAction.SKILL;
						caster.anim.lockRun((byte) 4,new CallBack() {

							@Override
							public boolean doWhenEnded() {
								scheduleFX(effect);
								caster.anim.lock=false;
								caster.action = ClientActor.ActorAction.MOVE;
								return false;
							}

						});

					}else{
						scheduleFX(effect);
					}
				}else{
					ret = false;
				}
			}
			return ret;
		}
	}

	/**
	 * Heavy hit. An unlocked caster plays animation 7, the hit lands when it ends, and the caster
	 * then idles on animation 0. A locked caster's hit lands at once, without animation.
	 */
	class HitHardTarget extends GameEvent {

		boolean death;
		ClientActor target;
		ClientActor caster;
		short score;

		@Override
		public void process() {
			caster.anim.rotateToIfNotSelf(target.anim);
			if (!caster.anim.lock) {
				caster.anim.scheduledRun((byte) 7, new CallBack() {

					@SuppressWarnings("synthetic-access")
					@Override
					public boolean doWhenEnded() {
						hit(caster, target, score, 0, death);
						caster.action = ClientActor.ActorAction.IDLE;
						caster.anim.smoothRun((byte) 0, true);
						return false;
					}
				});

			} else {
				hit(caster, target, score, 0, death);
			}
		}

		public HitHardTarget(ClientActor target, ClientActor caster,
				short score, boolean death) {
			this.death = death;
			this.target = target;
			this.caster = caster;
			this.score = score;

		}

	}

	/**
	 * Single-target damage skill. After the cast ends, the hit lands when the rune visual ends, or
	 * at once when doSkill returns false.
	 */
	class HitTarget extends EndCast {
		boolean death;

		@SuppressWarnings("synthetic-access")
		public HitTarget(short dammages, byte lvl, ClientActor target,
				ClientActor caster, byte runeId, boolean postCast, boolean death) {
			super(dammages, lvl, target, caster, runeId, postCast);
			this.death = death;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		protected void scheduleFX(CallBack effect) {
			// The effect list is picked by the shader play type of CharacterHall.fxs at runeId +
			// 1, so rune 3 uses the type of fxs[4].
			final Fx3D.FXPlayerSentinel fxps = game.shaderPlays[CharacterHall.fxs[runeId+1].shaderPlayType];
			game.addFxPlayer(fxps, runeId, caster.anim, target.anim, effect);
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void process() {
			super.process();
			boolean ret = doSkill(new CallBack() {

				@SuppressWarnings("synthetic-access")
				@Override
				public boolean doWhenEnded() {
					hit(caster, target, pts, 0, death);
					return false;
				}
			});

			if(!ret){
				hit(caster, target, pts, 0, death);

			}

		}

	}

	/**
	 * Area skill over parallel arrays of targets. The visual plays on the caster in the electric
	 * list, and the sound comes from fxSounds at runeId + 1. hitAll applies the hits once the
	 * visual ends, or at once when there is no caster.
	 */
	@Deprecated
	class HitAllTarget extends EndCast {

		byte [] tTypes;
		short[] tTIds;
		int cpt = 0;
		short [] hits;
		boolean [] deaths;

		@SuppressWarnings("synthetic-access")
		public HitAllTarget(ClientActor target, ClientActor caster, byte runeId, short[] tIds, byte[] tTypes, short[] hits, boolean postCast, boolean []deaths) {
			super((short)0, (byte)0, target, caster, runeId, postCast);
			this.tTypes = tTypes;
			this.tTIds = tIds;
			this.hits = hits;
			this.deaths = deaths;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		protected void scheduleFX(CallBack effect) {
			game.addFxPlayer(game.fxElectricPlayers, runeId, caster.anim,
					caster.anim, effect);
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void process() {
			super.process();
			CharacterHall.soundHandler.fxSounds[runeId+1].playFromSource(caster.anim);
			boolean ret = doSkill(new CallBack() {

				@SuppressWarnings("synthetic-access")
				@Override
				public boolean doWhenEnded() {
					hitAll(caster, tTypes, tTIds, hits, deaths);
					return false;
				}
			});

			if(!ret){
				hitAll(caster, tTypes, tTIds, hits, deaths);
			}
		}

	}

	/**
	 * Bomb explosion: removes the bomb loot, makes each listed target jump and applies the hits.
	 * The hitter is null when ownerId is -1.
	 */
	class BombingEvent extends GameEvent {

		short lootId;
		byte [] tTypes;
		short[] tTIds;
		short [] hits;
		boolean [] deaths;
		short ownerId;

		public BombingEvent(short []  tIds, byte[] tTypes,
				short[] hits, boolean []deaths, short lootID, short oid) {
			this.lootId = lootID;
			this.tTypes = tTypes;
			this.tTIds = tIds;
			this.hits = hits;
			this.deaths = deaths;
			this.ownerId = oid;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		void process() {
			Anim3D anim = game.lootRefs.get(lootId);
			if (anim != null) {
				
				LootArray.LootData ld = game.lootRefs.getData(lootId);
				// Only a loot with item id 0 is removed here, with the explosion sound and effect
				// 4; any other loot under lootId stays.
				if(ld!=null && ld.itemId==0){
					game.detachFromList(anim);
					game.lootRefs.remove(lootId);
					CharacterHall.soundHandler.fxSounds[6].playFromSource(anim);
					game.addFxPlayer(game.fxElectricPlayers, (byte)4, anim, anim, null);
				}
			}
			ClientActor owner = null;
			for (int i = 0; i < tTIds.length; i++) {
				final ClientActor ca = Client.instance.getActorInfo(tTypes[i], tTIds[i]);
				if(ca!=null && ca.anim!=null){
					// A jump of 2, with the current height as floor and jumpTime 0, starts the
					// jump for each target found.
					ca.jump = 2;
					ca.jumpFloor = ca.anim.y;
					ca.jumpTime = 0;
				}
			}
			if(ownerId!=-1)
				owner= Client.instance.getPlayerInfo(ownerId);
			hitAll(owner, tTypes, tTIds, hits, deaths);
		}

	}

	/**
	 * Moon stone enhancement of the equipped item. The item's stats are removed, the server
	 * percent is stored in its meta, and the stats are added back. Model 1 is chosen when the
	 * first bar slot holds content 39, model 0 otherwise. A percent equal to the current meta
	 * shows the fail warning, and the stone is used either way. Reaching 100 on model 0 makes the
	 * player bewitched.
	 */
	class EnhanceEvent extends GameEvent {

		short pts;

		public EnhanceEvent(short pts) {
			this.pts = pts;
		}

		@SuppressWarnings({ "boxing", "synthetic-access" })
		@Override
		void process() {
			byte model = 0;
			if (game.controls.inventorySlotBar.firstSlot.contentId == 39) {
				model = 1;
			}
			final Equipment e = Client.instance.character.getEquipped(model);
			Client.instance.character.removeStatForEquipment(e);
			byte percent = (byte) this.pts;
			if (Client.instance.character.inventories[Client.instance.character.equipmentLocations[model]].meta == percent) {
				game.annouce.warn(Client.radioactive, I18N.getGUILabel("game.msg.fail"));

			} else {
				Client.instance.character.inventories[Client.instance.character.equipmentLocations[model]].meta=percent;
				game.controls.inventorySlotBar.slots[Client.instance.character.getEquipSlot(model)].meta = percent;

				// For pts 60, this warns " 60%" and then announces the enhance label followed by "
				// 60%".
				StringBuilder sb = new StringBuilder();
				sb.append(" ");
				sb.append(percent);
				sb.append("%");
				game.annouce.warn(Client.radioactive, sb.toString());
				sb.insert(0, I18N.getGUILabel("msg.enhance"));
				game.annouce(sb.toString());
			}
			game.controls.decreaseMoonStoneStock();
			ClientActor p = Client.instance.getPlayerInfo();
			Client.instance.character.addStatForEquipment(e);
			game.statFrame.refreshStats();
			if(percent==100 && model == 0){
				p.bewitched = true;
				CharacterHall.soundHandler.radioactive.play();
			}
			
		}
	}

	/**
	 * Clan change for a player. A rank of 0 or more is a membership update, copied to the actor
	 * and its stamp, and to the character for the local player; an empty clan name also sends the
	 * goodbye kick. A negative rank is an acknowledgement: -7, -8 and -9 call the social join,
	 * kick and promotion. Any other negative rank shows gui.msg.clan.ack followed by its absolute
	 * value, so -3 shows gui.msg.clan.ack.3.
	 */
	class ClanEvent extends GameEvent {

		byte rank;
		String clan;
		ClientActor player;

		@SuppressWarnings("synthetic-access")
		@Override
		void process() {
			if (rank >= 0) {
				if (player == Client.instance.getPlayerInfo()) {
					if (clan.length() == 0) {
						Client.instance.socialPlug.kick(player.user, I18N.getGUILabel("gui.msg.clan.goodbye"));
					}
					Client.instance.character.guild = clan;
					Client.instance.character.rank = rank;
				}
				player.rank = rank;
				player.guild = clan;
				player.stamp.setClan(clan);
			} else {
				if(rank!=-7  && rank!=-8 && rank!=-9)
					game.annouce(I18N.getGUILabel("gui.msg.clan.ack." + Math.abs(rank)));

				if(rank==-7){
					Client.instance.socialPlug.joinClan(player.user, I18N.getGUILabel("gui.msg.clan.welcome"));
				}else if(rank==-8){
					Client.instance.socialPlug.kick(player.user, I18N.getGUILabel("gui.msg.clan.kick"));
				}else if(rank==-9){
					Client.instance.socialPlug.promotion(player.user , I18N.getGUILabel("gui.msg.clan.lead"));
				}

			}
		}

		public ClanEvent(ClientActor player, String clan, byte rank) {
			this.rank = rank;
			this.clan = clan;
			this.player = player;
		}

	}

	/**
	 * Head sentinel of the postponed list. postPoned inserts right after it, so the newest event
	 * comes first.
	 */
	GameEvent postponedEvents = new GameEventSentinel();

	/**
	 * Clan invitation. Unless the dialog is already displayed, the clan name is appended to its
	 * current message and the dialog is shown.
	 */
	class JoinClanEvent extends GameEvent {

		String clan;

		@SuppressWarnings("synthetic-access")
		@Override
		void process() {
			if(!game.joinClan.displayed){
				game.joinClan.setMsg(game.joinClan.getMsg()+ " " + clan);
				game.joinClan.show(true, game.ioCtrller);
			}
		}

		public JoinClanEvent(String clan) {
			this.clan = clan;
		}

	}

	/**
	 * Server-confirmed purchase, dispatched to the item action for itemID together with its extra
	 * text and token.
	 */
	class PurchaseEvent extends GameEvent {

		short itemID;
		String extra;
		long token;

		public PurchaseEvent(short itemId, String extra, long token) {
			itemID = itemId;
			this.extra = extra;
			this.token = token;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		void process() {
			game.itemAtions[itemID].doIt(extra, token);
		}

	}

	/**
	 * Plays the mob's animation 1 once; the mob must exist.
	 */
	class HideMobEvent extends GameEvent {

		short id;

		public HideMobEvent(short id) {
			this.id = id;
		}

		@Override
		void process() {
			final ClientActor ca = Client.instance.getMobInfo(id);
			ca.anim.run((byte) 1, false);
		}
	}

	/**
	 * Forces a mob animation. The lock is cleared before stop and run, then set again afterwards.
	 * An ext of -2 keeps the mob in place and leaves it unlocked. An ext of 0 or more also plays
	 * dynamic sound ext. Other negative values stay locked with no sound.
	 */
	class MobAnimEvent extends GameEvent {

		boolean loop;

		public MobAnimEvent(float x, float y, boolean loop,
				ClientActor mob, byte anim, byte ext) {
			super();
			this.loop = loop;
			this.x = x; this.y = y; this.mob = mob; this.anim = anim; this.ext = ext;
		}

		float x;
		float y;
		ClientActor mob;
		byte anim;
		byte ext;

		@SuppressWarnings("synthetic-access")
		@Override
		void process() {
			if(ext != -2){
				mob.anim.x=x;
				mob.anim.z=y;
			}
			mob.anim.lock=false;
			mob.stop();
			mob.anim.run(anim,loop);
			mob.anim.lock=true;
			if(ext>=0){
				CharacterHall.soundHandler.dyna(ext).playFromSource(mob.anim);
			}else if(ext==-2){
				mob.anim.lock=false;
			}
		}

	}

	/**
	 * Mob teleport: snaps to x, y at ground height, faces the spot it came from, then stops and
	 * idles.
	 */
	class MobTP extends GameEvent {

		public MobTP(ClientActor actor, float x, float y) {
			super();
			this.x = x; this.y = y; mob=actor;
		}

		float x;
		float y;
		ClientActor mob;

		@SuppressWarnings("synthetic-access")
		@Override
		void process() {
			float oldX =mob.anim.x;
			float oldY =mob.anim.z;
			mob.anim.x=x;
			mob.anim.z=y;
			mob.anim.y = game.gMap.zCollides(x, y, mob.anim.y);
			mob.anim.rotateTo(oldX,oldY);
			mob.stop();
			mob.action = ClientActor.ActorAction.IDLE;
		}

	}

	/**
	 * Runs server-pushed logic. A negative id calls hotClasses at -id, so -3 calls entry 3.
	 * Otherwise hotScripts at id executes with the handler, whose data is set first.
	 */
	class PSEvent extends GameEvent {

		byte[] data;
		byte id;

		public PSEvent(byte id, byte[] data) {
			super();
			this.data = data;
			this.id = id;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		void process() {
			GameSpot.ValrofenHandler ph = game.getPH();
			ph.data =data;
			if(id<0){
				CharacterHall.hotClasses[-id].call();
			}else{
				CharacterHall.hotScripts[id].execute(ph);
			}
		}

	}

	/**
	 * Spell whose branch is chosen by skillType. In every branch, the caster is unlocked at the
	 * start of process and locked again at its end.
	 */
	class SpecialSpell extends GameEvent {

		byte skillType;
		ClientActor caster;
		short[] score;
		short[] targetId;
		boolean[] deaths;
		byte[] tType;

		public SpecialSpell(ClientActor casterInfo, byte skillId, short[] targetId, byte[] tType, short[] score2, boolean []deaths2) {
			this.caster = casterInfo;
			this.deaths = deaths2;
			this.tType = tType;
			this.score = score2;
			this.targetId = targetId;
			this.skillType= skillId;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void process() {
			this.caster.anim.lock=false;

			// Type 99 adds 500 health to the caster.
			if(skillType==99){
				caster.health+=500;
			}else if(skillType == 100){
				// Type 100 puts a spike emitter on each target and applies each positive score
				// with the target as its own hitter and a delay of 1. score and targetId must have
				// the same length.
				caster.anim.scheduledRun((byte) 4,null);

				final ClientActor[] targets = new ClientActor[targetId.length];
				for (int i = 0; i < targetId.length; i++) {
					targets[i] = Client.instance.getActorInfo(tType[i], targetId[i]);
				}

				for (int i = 0; i < score.length; i++) {
					FXEmitter fxe = new FXEmitter(CharacterHall.aoeSpikeFX, targets[i].anim, (byte) 15, .05f, .8f) {
						@SuppressWarnings("synthetic-access")
						@Override
						protected void schedulePlayer(Fx3D.FXPlayer fxp) {
							game.addFxPlayer(game.fxBonePlayers, fxp);
						}
					};
					game.registerEmitter(fxe);
					if(score[i]>0)
						hit(targets[i], targets[i], score[i], 1, deaths[i]);
				}

				this.caster.anim.run((byte) 0, true);

			}else if(skillType == 0 ){
				this.caster.anim.run((byte)9);
				Fx3D.FXPlayer fxp = CharacterHall.waveFX.createPlayer(caster.anim, caster.anim);
				game.addFxPlayer(game.fxDiscardPlayers,fxp);
				CharacterHall.soundHandler.energy.playFromSource(caster.anim);
				ClientActor[] targets = new ClientActor[targetId.length];
				for (int i = 0; i < targetId.length; i++) {
					targets[i]  = Client.instance.getActorInfo(tType[i], targetId[i]);
				}
				hitAll(this.caster, targets, this.score, this.deaths);
				this.caster.anim.run((byte)0,true);
			}else{ // Comet

				// Any other type: after animation 4, a comet falls on each target and spawns
				// effect 5 and a sound when it lands. The hits are applied right after the comets
				// are scheduled, not at landing.
				this.caster.anim.scheduledRun((byte) 4,new CallBack() {

					@SuppressWarnings("synthetic-access")
					@Override
					public boolean doWhenEnded() {
						final ClientActor[] targets = new ClientActor[targetId.length];
						final GameSpot game = Client.instance.getGameSpot();
						for (int i = 0; i < targetId.length; i++) {
							targets[i] = Client.instance.getActorInfo(tType[i], targetId[i]);
							final Anim3D anim = targets[i].anim;
							final Fx3D.FXPlayer fxp = CharacterHall.cometFX.createPlayer(anim, anim);
							game.addFxPlayer(game.fxBonePlayers, fxp, new CallBack() {

								@SuppressWarnings("synthetic-access")
								@Override
								public boolean doWhenEnded() {
									final Fx3D.FXPlayer fxp = CharacterHall.fxs[5].createPlayer(anim, anim);
									game.addFxPlayer(game.fxElectricPlayers, fxp);
									CharacterHall.soundHandler.fxSounds[5].playFromSource(caster.anim);
									return false;
								}
							});

						}
						hitAll(caster, targets, score, deaths);
						caster.anim.lock=false;
						caster.anim.run((byte) 0, true);

						return false;
					}
				});

			}
			this.caster.anim.lock=true;
		}

	}

	/**
	 * Pushes evt right after the sentinel head, so events added later come before earlier ones.
	 */
	private void postPoned(GameEvent evt) {
		evt.next = postponedEvents.next;
		postponedEvents.next = evt;

	}

	GameSpot game;

	public GameNetEventCtrller(GameSpot gameSpot) {
		this.game = gameSpot;
	}

	/**
	 * Snaps a player to the server location. The first call after shieldTime was set to -1 starts
	 * the shield with the current time. For the local player, the first such call of this
	 * controller also announces the zone unless income was set, selects the inventory bar for zone
	 * type 0 and the skill bar otherwise, and shows the current challenge. z only appears in the
	 * log; the height comes from zCollides.
	 */
	private void fixPlayerLoc(short id, float x, float y, float z) {

		Log.log("Location fixed for player " + id + " " + x+ " " + y + " z" + z,
				Level.INFO);

		final ClientActor ca = game.getPlayer(id);

		if(ca.shieldTime==-1){
			ca.shieldTime = System.currentTimeMillis();
			ca.stamp.shield=true;

			if(ca==Client.instance.getPlayerInfo() && firstLocFix){
				firstLocFix=false;
				if(!income){
					game.annouce(I18N.getGUILabel("msg.zone." + Client.instance.currentGame.info.i18nType));
				}else{
					income = false;
				}

				if (Client.instance.currentGame.info.i18nType == 0) {
					game.controls.selectSlotbar(game.controls.inventorySlotBar);

				} else {
					game.controls.selectSlotbar(game.controls.skillSlotBar);
				}

				byte currChallenge = Client.instance.character.getCurrentChallenge4Game((short) Client.instance.currentGame.info.i18nMap);
				notifyChallenge(currChallenge);
			}
		}

		ca.anim.x = x;
		ca.anim.z = y;
		ca.anim.y = game.gMap.zCollides(x, y, ca.anim.y);
		Client.instance.currentGame.players[id].stop();
		game.getPlayer(id).action = ClientActor.ActorAction.IDLE;
	}


	/**
	 * Shows the two lines of a challenge for the current map and device. A value of -1 means no
	 * challenge, and nothing is shown.
	 */
	public synchronized void notifyChallenge(byte currChallenge) {
		short map =(short) Client.instance.currentGame.info.i18nMap;
		if(currChallenge!=-1) {
			String dev = Client.instance.getDevice().toString();
			game.infoBar.notifyChallenge(I18N.get1stChallengeLine(dev,map ,currChallenge), I18N.get2ndChallengeLine(dev,map ,currChallenge));
		}

	}

	/**
	 * Ends a cast. When the caster is the local player's anim, an inventory bar is completed with
	 * done and the current bar is unlocked. Without postCast the caster idles on animation 0; with
	 * postCast the action is left for doSkill's animation to reset.
	 */
	private void endCast(ClientActor caster, boolean postCast) {
		if(caster!=null){
			if (caster.anim == game.getPlayer()) {
				if (game.controls.currentSlotBar == game.controls.inventorySlotBar) {
					game.controls.currentSlotBar.done();
				}
				game.controls.currentSlotBar.lock = false;
			}
			if(!postCast){
				caster.action = ClientActor.ActorAction.IDLE;
				caster.anim.smoothRun(0, true);
			}
		}
	}

	/**
	 * Hits each actor from parallel type and id arrays with no delay. Unknown actors are skipped,
	 * and an exception for one entry is logged so that the remaining entries are still hit.
	 */
	private void hitAll(ClientActor hiter, byte[] types, short[] ids,
			short[] hits, boolean[] deaths) {

		for (int i = 0; i < types.length; i++) {
			try {
				final ClientActor actor = Client.instance.getActorInfo(types[i], ids[i]);
				if(actor!=null)
					hit(hiter, actor, (hits[i]), 0F,  deaths[i]);
			} catch (Exception e) {
				Log.log("Hit all issue ", e, Level.WARNING);
			}
		}
	}

	/**
	 * Hits only the entries with a positive hit, so a death flag paired with a hit of 0 is not
	 * applied here. targets must cover hits.length.
	 */
	private void hitAll(ClientActor hiter, ClientActor [] targets, short[] hits, boolean [] deaths) {
		for (int i = 0; i < hits.length; i++) {
			if (hits[i] > 0)
				hit(hiter, targets[i], (hits[i]), 0,  deaths[i]);
		}

	}

	/**
	 * Like the version above, but also applies entries that carry a death flag, and passes the
	 * given delay.
	 */
	private void hitAll(ClientActor hiter, ClientActor [] targets, short[] hits, boolean [] deaths, float delay) {
		for (int i = 0; i < hits.length; i++) {
			if (hits[i] > 0 || deaths[i])
				hit(hiter, targets[i], (hits[i]), delay,  deaths[i]);
		}

	}

	/**
	 * Adds pts to health unchanged, with no maxHP cap in this method, and shows the amount on the
	 * target's stamp. healer may be null.
	 */
	public void heal(ClientActor healer, ClientActor target, short pts) {
		target.health += pts;
		target.stamp.heal(target, healer, pts, 0f);
	}

	/**
	 * Opens the card table dialog. The second button sends game action 61 and marks the player as
	 * at the table; the first closes the dialog and clears atTable.
	 */
	private void showCardTable() {
		this.dlg = new CardDlg(this.game,
				Client.instance.getXCenter(),
				Client.instance.getYCenter(),
				game.ui,
				game.gui,
				I18N.getGUILabel("gui.button.close"),I18N.getGUILabel("gui.button.beat"),
				I18N.getGUILabel("gui.dlg.card")) {

			@SuppressWarnings("synthetic-access")
			@Override
			protected void do2ndChoice() {
				show(false, game.ioCtrller);
				Client.instance.doGameAction((byte) 61);
				atTable = true;
			}

			@SuppressWarnings("synthetic-access")
			@Override
			protected void do1stChoice() {
				show(false, game.ioCtrller);
				atTable = false;
			}
		};
		this.dlg.show(true, game.ioCtrller);
	}

	CardDlg dlg;
	boolean atTable = false;

	/**
	 * Card game message. With no free inventory slot, only a notice is shown. An id of 0 while no
	 * game is running starts one, showing the rules help before the table the first time. Every
	 * other message goes to the open dialog's notify.
	 */
	public class CardEvent extends GameEvent {

		byte id;
		byte data;

		public CardEvent(byte id, byte data) {
			this.id = id;
			this.data = data;

		}

		@SuppressWarnings("synthetic-access")
		@Override
		void process() {
			if(!Client.instance.character.atLeastOneFreeSlot()){
				game.annouce(I18N.getAssetLabel("msg.announce.0") );
			}else if(id==0 && !CardDlg.inGame){
				CardDlg.inGame = true;
				if(!atTable){
					GHelp help = new GHelp((int)(Client.instance.getZoomWidth()/2f), (int)( Client.instance.getZoomHeight()/2f),  game.ui, game.gui, "OK", I18N.getGUILabel("gui.card.rule")) {

						@SuppressWarnings("synthetic-access")
						@Override
						protected void doButton() {
							show(false, game.ioCtrller);
							showCardTable();
							atTable = true;
						}
					};
					help.show(true, game.ioCtrller);
				}else{
					showCardTable();
				}
			}else
				dlg.notify(id,data);
		}

	}
	/**
	 * Server text. gameEvent turns it into a warning with the event icon instead of a plain
	 * announcement.
	 */
	public class Announce extends GameEvent {

		String msg ;
		@SuppressWarnings("synthetic-access")
		@Override
		void process() {

			if(gameEvent)
				game.warn(msg, Client.event);
			else
				game.annouce(msg);
		}

		protected boolean gameEvent=false;

		public Announce(String msg) {
			this.msg = msg;
		}

	}

	/**
	 * Mob earthquake. The mob plays locked animation 4; when it ends, the mob returns to MOVE and
	 * all targets are hit. The camera shakes and the sound plays only when the local player is
	 * within 25 units of x, y.
	 */
	class EarthQuakeEvent extends GameEvent {

		private short attackerId;
		private short[] score;
		private short[] targets;
		private byte[] types;
		private boolean [] death;
		private float x;
		private float y;
		private byte attackerType;

		public EarthQuakeEvent(float x, float y, short attackerId, byte attackerType, short[] score, short[] targetIds, byte[] tTypes,
				boolean []deaths) {
			this.attackerId = attackerId;
			this.attackerType = attackerType;
			this.score = score;
			this.targets = targetIds;
			this.types = tTypes;
			this.death = deaths;
			this.x =x;
			this.y = y;

		}

		@SuppressWarnings("synthetic-access")
		@Override
		void process() {
			final ClientActor mob = Client.instance.getMobInfo(attackerId);
			mob.action = ClientActor.ActorAction.SKILL;
			mob.anim.lockRun((byte) 4, new CallBack() {

				@SuppressWarnings("synthetic-access")
				@Override
				public boolean doWhenEnded() {
					mob.anim.lock=false;
					mob.action = ClientActor.ActorAction.MOVE;
					hitAll(mob, types, targets, score, death);
					if(Client.instance.getPlayerInfo().anim.getClient2DDistance(x, y)<25){
						game.getCam().toss();
						CharacterHall.soundHandler.earthquake.playFromSource(mob.anim);
					}
					return false;
				}
			});
		}

	}

	/**
	 * End of a mob attack animation: the mob loops animation 0 and returns to MOVE.
	 */
	class MobAttackCB implements CallBack {

		ClientActor attacker;

		public MobAttackCB(ClientActor attacker) {
			this.attacker = attacker;
		}

		@Override
		public boolean doWhenEnded() {
			attacker.anim.smoothRun((byte) 0, true);
			attacker.action = ClientActor.ActorAction.MOVE;
			return false;
		}

	}

	/**
	 * Pooled attack. One of three set methods loads it and picks targetPolicyCB. process animates
	 * the attacker and then calls hitTarget at once, so damage shows without waiting for the
	 * animation. The shared arrays and targets stay in use until the event goes back to the pool.
	 */
	class Attack extends GameEvent {

		private final HitCallBack attackOneTargetCB = new HitCallBack() {

			@SuppressWarnings("synthetic-access")
			@Override
			public boolean doWhenEnded() {
				attacker.anim.lock = false;
				attacker.action = ClientActor.ActorAction.IDLE;
				attacker.anim.run((byte) 0, true);
				attackEventPool.add(Attack.this);
				return false;
			}

			@SuppressWarnings("synthetic-access")
			@Override
			public void hitTarget(ClientActor hiter, ClientActor[] targets,
					short[] hits, boolean[] deaths) {
				// Only target 0 is hit, using the event's own pts and deaths. For a hitter that is
				// a peer player, feedback follows: model 1 or animation 8 spills blood, except on
				// mobs whose name starts with B or b, and model 0 fires an arrow effect.
				if (hits[0] > 0) {
					hit(attacker, target[0], pts[0], 0, deaths[0]);

					if(hiter!=Client.instance.getPlayerInfo() ){
						for (int j = 0; j < hits.length; j++) {
							if(hiter.anim!=null && hiter.anim.type == Obj3D.TYPE.PLAYER && targets[j].anim!=null){
								final Fx3D.FXPlayer fxp;
								if(hiter.model==1 || hiter.anim.getAnimIdx() == 8){
									if(targets[j].type!=2 ||(( !targets[j].user.startsWith("B") && !targets[j].user.startsWith("b")))){
										fxp = CharacterHall.bloodFX.createPlayer(targets[j].anim, targets[j].anim);
										fxp.setDelay(.1f);
										game.addFxPlayer(fxp);
									}
								}else if (hiter.model==0){
									fxp=CharacterHall.arrowFX.createPlayer(hiter.anim, targets[j].anim);
									if(fxp!=null)
										game.addFxPlayer(game.fxFirePlayers, fxp);
								}
							}
						}
					}
				}
				releaseUnlessAnimated();
			}
		};

		/**
		 * Callback for the server-reported set. Hits go to every target with a positive hit, and
		 * either entry point returns the event to the pool.
		 */
		private final HitCallBack aoeWaveCB = new HitCallBack() {

			@SuppressWarnings("synthetic-access")
			@Override
			public boolean doWhenEnded() {
				hitAll(attacker, target, pts, deaths);
				attackEventPool.add(Attack.this);
				return false;
			}

			@SuppressWarnings("synthetic-access")
			@Override
			public void hitTarget(ClientActor hiter, ClientActor[] targets, short[] hits,
					boolean[] deaths) {
				hitAll(attacker, targets, hits, deaths);
				attackEventPool.add(Attack.this);
			}
		};

		/**
		 * Multi-target attack. hitTarget hits all positive entries, and the pool return happens
		 * there or at the end of the animation, as releaseUnlessAnimated decides.
		 */
		private final HitCallBack attackMultipleTargetCB = new HitCallBack() {

			@SuppressWarnings("synthetic-access")
			@Override
			public boolean doWhenEnded() {
				attacker.anim.lock = false;
				attacker.action = ClientActor.ActorAction.IDLE;
				attacker.anim.run((byte) 0, true);
				attackEventPool.add(Attack.this);
				return false;
			}

			@SuppressWarnings("synthetic-access")
			@Override
			public void hitTarget(ClientActor hiter, ClientActor[] targets, short[] hits,
					boolean[] deaths) {
				hitAll(attacker, targets, hits, deaths);
				releaseUnlessAnimated();
			}
		};

		private HitCallBack targetPolicyCB;

		/**
		 * Returns the event to the pool after its hits, unless process gave targetPolicyCB to a peer
		 * player's attack animation, whose end callback returns it.
		 */
		private void releaseUnlessAnimated() {
			// In process, none of these three cases hands targetPolicyCB to an animation. A null
			// attacker comes from the server-reported set, a mob uses MobAttackCB, and the local
			// player is not animated here.
			if (attacker == null || attacker.type == 2 || attacker == Client.instance.getPlayerInfo())
				attackEventPool.add(this);
		}

		/**
		 * Room for five targets; a set call with more ids throws. Slots past the current count
		 * keep stale actors from earlier uses.
		 */
		final ClientActor[] target = new ClientActor[5];

		short[] pts;

		ClientActor attacker;
		float x;
		float y;
		/**
		 * Single-element arrays reused by the one-target set so that it allocates nothing. They
		 * are overwritten on each reuse.
		 */
		private final short[] oneTargetHit = new short[]{0};

		boolean [] deaths;
		private final boolean [] oneTargetDeath = new boolean[] {true};

		public Attack() {
		}

		/**
		 * Server-reported hits. The attacker is kept only when it is the local player; otherwise
		 * it stays null and no attacker animation runs.
		 */
		public void set(short attackerId, byte attackerType, short[] dammages, short[] targetId, byte[] typeIds, boolean[] deaths) {
			this.pts = dammages;
			this.attacker = null;
			final ClientActor hitter =  Client.instance.getActorInfo(attackerType, attackerId);
			if (hitter == Client.instance.getPlayerInfo()) {
				this.attacker = Client.instance.getPlayerInfo();
			}

			for (int i = 0; i < targetId.length; i++) {
				target[i] = Client.instance.getActorInfo(typeIds[i], targetId[i]);
			}
			this.deaths = deaths;
			this.targetPolicyCB = aoeWaveCB;
		}

		@SuppressWarnings("boxing")
		public void set(short[] dammages, short[] targetId, byte[] typeIds, ClientActor attacker, float x, float y, boolean [] deaths) {
			this.pts = dammages;
			this.attacker = attacker;
			for (int i = 0; i < targetId.length; i++) {
				this.target[i] = Client.instance.getActorInfo(typeIds[i], targetId[i]);
			}
			this.x = x;
			this.y = y;
			this.deaths = deaths;
			this.targetPolicyCB = attackMultipleTargetCB;
		}

		@SuppressWarnings("boxing")
		public void set(short dammages, ClientActor target0, ClientActor ca, float x, float y, boolean death) {
			this.pts = this.oneTargetHit;
			pts[0] = dammages;
			this.attacker = ca;
			this.target[0] = target0;
			this.x = x;
			this.y = y;
			this.deaths = this.oneTargetDeath;
			deaths[0] = death;
			this.targetPolicyCB = attackOneTargetCB;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void process() {
			// For a peer player, the attack variant follows the parity of the current
			// milliseconds, which alternates between the two without extra state.
			boolean oddAttack=false;
			if (this.attacker != null) {
				if(attacker.type == 2){
					attacker.action = ClientActor.ActorAction.SKILL;
					game.move(x, y, this.attacker);
					this.attacker.anim.rotateToIfNotSelf(this.target[0].anim);
					this.attacker.anim.scheduledRun((byte)6,new MobAttackCB(this.attacker));
				} else{
					if (this.attacker != Client.instance.getPlayerInfo()) {
						this.attacker.mount = 0;
						fixPeerLocationIfNeeded(this.attacker, x, y);
						this.attacker.anim.rotateTo(target[0].anim.x, target[0].anim.z);
						this.attacker.action = ClientActor.ActorAction.ATTACK;
						long l= System.currentTimeMillis();
						if(l %2 == 1)
							oddAttack=true;
						if (oddAttack) {

							if (this.attacker.model == 1) {
								this.attacker.jump = 4;
								this.attacker.jumpFloor = this.attacker.anim.y;
								this.attacker.jumpTime = 0;
								// The model 1 alternate attack jumps back 2 units along the
								// rotation corrected by the map orientation. Rotation 90 with
								// mapOrientCorrectness 1 gives d 90, so the back point is x + 0
								// and z + 2. The start point is kept in backXOrig and backYOrig.
								final float d = this.attacker.anim.rotation+(game.mapOrientCorrectness*45)-45;
								final float backX = (float) (this.attacker.anim.x+( (Math.cos(Math.toRadians(d)))*2));
								final float backY= (float) (this.attacker.anim.z+ (Math.sin(Math.toRadians(d))*2));
								this.attacker.back = 1;
								this.attacker.backX = backX;
								this.attacker.backY = backY;
								this.attacker.backXOrig = this.attacker.anim.x;
								this.attacker.backYOrig = this.attacker.anim.z;
							}

							this.attacker.anim.lockRun((byte) 8, targetPolicyCB);
							CharacterHall.soundHandler.attacksAlt[this.attacker.model]  .play();
						} else {
							this.attacker.anim.lockRun((byte) 6, targetPolicyCB);
							CharacterHall.soundHandler.attacks[this.attacker.model].play();
						}
					}
				}
			}
			// Hits are applied now in every case. For peers, the pool return waits for the end
			// callback of the attack animation.
			targetPolicyCB.hitTarget(attacker, target, pts, deaths);
		}
	}

	/**
	 * Strips an actor to its plain state. It dismounts, unlinks every linked object and removes it
	 * from the ephemerals, clears buffs, and unpins the local player's input.
	 */
	public static void cleanActor(GameSpot game, ClientActor actor) {
		actor.mount = 0;
		int size = actor.anim.getLinkObjSize();
		Obj3D o = null;
		for (byte j = 0; j < size; j++) {
			o = actor.anim.getLinkObj(j);
			if (o != null) {
				game.removeFromEphemerals(o);
				actor.anim.removeLinkedObj(j);
			}

		}

		actor.removeAllBuff();
		if (actor == Client.instance.getPlayerInfo()) {
			Client.instance.skillHelper.unpin();
		}
	}

	public void hit(ClientActor hiter, ClientActor target, short pts2, float delay, boolean death) {
		// Ignored for a hit of 0, for a missing target or anim, or for a target already at 0
		// health or below, so a late hit cannot kill twice.
		if ((pts2 != 0)
				&& target != null
				&& target.anim != null
				&& target.health >0 ) {
			// a one-shot kill: full health and at least as many points
			boolean os = target.health == target.maxHP && pts2>= target.health;

			// With the death flag, the target dies whatever its remaining health. An anim off
			// value of 2 is only set to 1, and an actor already DEAD is left alone.
			if (death ) {

				if (target.anim.off == 2) {
					target.anim.off = 1;
				} else {

					if (target.action != ClientActor.ActorAction.DEAD) {
						target.health = 0;
						cleanActor(game, target);

						if (target.type == 0)
							game.death((short) (byte) target.id);

						target.action = ClientActor.ActorAction.DEAD;
						target.anim.lock = false;

						// Mob deaths: a local killer lowers dropBoost by 1, with a floor of 0, and
						// counts kill challenges by mob name, each kill adding 100 / howMany to
						// the progress. The mob also leaves the selectables and the target
						// selection.
						if (target.type == 2) {

							if(hiter==Client.instance.getPlayerInfo()){
								Client.instance.character.dropBoost =(byte) Math.max(Client.instance.character.dropBoost-1,0);
								if(game.challengeCounter.what!=null && game.challengeCounter.what.equals(target.user)){
									game.challengeCounter.count++;
									game.annouce(I18N.getCountString(game.challengeCounter));
									byte currChallenge = Client.instance.character.getCurrentChallenge4Game((short) Client.instance.currentGame.info.i18nMap);
									if(currChallenge!=-1){
										final byte[] bs = Client.instance.character.challenges[Client.instance.currentGame.info.i18nMap];
										bs[currChallenge]+=(100f/game.challengeCounter.howMany);
									}
									
								}
							}


							target.instanceHideTime = System.currentTimeMillis();
							if (target.anim != null && target.anim.nextSelectableObj!=null && target.type == 2) {
								game.removeFromSelectableActors(target.anim);
							}
							if (game.target.info != null
									&& game.target.info.anim == target.anim) {

								game.target.selectNone();
							}
						}

						final ClientActor ca = target;

						if (target.anim.isInView) {

							target.anim.lockRun((byte) 2, new CallBack() {
								@Override
								public boolean doWhenEnded() {
									ca.stop();
									ca.removeAllBuff();
									ca.action = ClientActor.ActorAction.DEAD;
									ca.anim.setPose(ca.anim
											.getLastPose((byte) 2));
									return false;
								}
							});
						} else {
							ca.stop();
							ca.removeAllBuff();
							ca.action = ClientActor.ActorAction.DEAD;
							ca.anim.setPose(ca.anim.getLastPose((byte) 2));
						}
						if (os) {
							ca.stamp.os(hiter, ca);
						}
					}
				}

			} else {
				// Without the death flag, health just goes down, possibly to 0 or below, because
				// dying only comes from the flag. A mob that is not casting switches to MOVE, and
				// hit reaction animation 3 plays weakly.
				target.health -= pts2;
				if(target.type == 2){
					if(target.action != ClientActor.ActorAction.SKILL)
						target.action = ClientActor.ActorAction.MOVE;
				}
				target.anim.weakRun((byte) 3, 0);
				target.stamp.hit(target, hiter, pts2, delay);
			}
		}
	}

	/**
	 * Returns the mob actor for info.id. It reuses the actor in the current mobs array when its id
	 * is below mobNum; otherwise it builds one from the mob type template and stores it there.
	 */
	private ClientActor initMob(MutableActorInfo info) {
		ClientActor mobActor = Client.instance.currentGame.mobs[info.id];
		final Anim3D mob;
		if(mobActor!=null && info.id <Client.instance.currentGame.mobNum){
			mobActor = Client.instance.currentGame.mobs[info.id];
			mob = (Anim3D) mobActor.anim;
			mob.previousAnim = null;
			mobActor.reset(info, this.game);
			mobActor.onFloor(game);

		}else{
			mob = this.game.mobTemplates[info.mobTypeId].getNewLightWeightInstance();
			// Mob types with no shadow blob get shadows turned off when the template had them on.
			if(Client.instance.currentGame.mobTypes[info.mobTypeId].shadowBlob<=0 && mob.shadowPolicy==Anim3D.SHADOW_ON){
				mob.shadowPolicy=Anim3D.SHADOW_OFF;
			}
			mob.indiced = this.game.mobTemplates[info.mobTypeId].indiced;
			mob.fix = this.game.mobTemplates[info.mobTypeId].fix;

			mobActor = Client.instance.currentGame.mobTypes[info.mobTypeId].getNewInstance(info, (Anim3D) mob, this.game);
			Client.instance.currentGame.mobs[info.id] = mobActor;

			// Zone types 2 and above mark the mob for death checks in instances.
			if(Client.instance.currentGame.info.i18nType>=2){
				mobActor.instanceChecker = mobActor.CHECK_DEATH_IN_INSTANCE;
			}

		}

		// An off value of 0 means the mob is not yet selectable. Setting it to 1 after adding it
		// keeps repeated info from adding it twice.
		if(info.spawned && mobActor.selectable && mob.off==0){
			((Anim3D) mob).nextSelectableObj =null;
			((Anim3D) mob).previousSelectableObj = null;
			game.add2SelectableActors((Anim3D) mob);
			mob.off = 1;
		}
		// A null nextAnim means the mob is not yet linked into the scene's mob list.
		if(info.spawned && mob.nextAnim==null){
			game.add2Mobs(mob);
		}
		initMove(info, mobActor);

		return mobActor;
	}

	/**
	 * Restores an actor's pose and movement from info. A rot of 0 keeps the rotation, and a
	 * defaultAnim of 0 skips the default animation. A toX of -999 means no target and idles on
	 * animation 0. Any other negative toX plays animation abs(toX) once and idles, so -3 plays
	 * animation 3. A positive toX walks there with animation 5, but only for actors with more than
	 * 5 animations.
	 */
	private void initMove(MutableActorInfo info, ClientActor actor) {
		if(info.rot!=0){
			actor.anim.rotation = info.rot;
		}

		if(info.defaultAnim!=0){
			actor.anim.run(info.defaultAnim);
			actor.stop();
		}

		if(info.toX!=-999){
			if(info.toX<0){
				actor.stop();
				actor.anim.lock = false;
				actor.anim.run((byte) Math.abs(info.toX), false);
				actor.action = ClientActor.ActorAction.IDLE;

			}else if(actor.anim.getAnimCount()>5){
				actor.mvt.setEndPoint(info.toX, info.toY);
				actor.anim.run(5);
				game.move(info.toX, info.toY,actor);
				actor.action = ClientActor.ActorAction.MOVE;
			}
		}else{
			actor.anim.run(0);
			actor.stop();
		}
	}

	/**
	 * Air attack of an actor: the attack sound plays, then locked animation 6, and the actor idles
	 * on animation 0 when it ends. A null attacker is ignored, and no damage is applied here.
	 */
	class AirAttackEvent extends GameEvent {

		ClientActor attacker;

		public AirAttackEvent(ClientActor info) {
			this.attacker = info;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void process() {
			if (this.attacker != null) {
				this.attacker.action = ClientActor.ActorAction.ATTACK;
				CharacterHall.soundHandler.attacks[this.attacker.model].playFromSource(this.attacker.anim);
				this.attacker.anim.lockRun((byte) 6, new CallBack() {
					@SuppressWarnings("synthetic-access")
					@Override
					public boolean doWhenEnded() {
						attacker.anim.lock = false;
						attacker.action = ClientActor.ActorAction.IDLE;
						attacker.anim.run((byte) 0, true);
						return false;
					}
				});
			}

		}

	}

	/**
	 * Base of every event. process applies the event, and next links it into the postponed list.
	 */
	abstract static class GameEvent {

		GameEvent next;

		abstract void process();

	}

	/**
	 * No-op head for the postponed list.
	 */
	class GameEventSentinel extends GameEvent {

		@Override
		void process() {
		}

	}

	/**
	 * Zone entry. Rebuilds the whole local scene from a server snapshot of players, mobs, timed
	 * syncs, loots and market sales, then re-adds the local player and enables the controller.
	 */
	class ZoneChanged extends GameEvent {

		Sync[] syncs;
		MutableActorInfo[] mobInfos;
		ActorInfo[] pInfos;
		Loot[] loots;
		Location[] locations;
		SaleSummary[] market;
		long sTime;

		public ZoneChanged(SaleSummary[] sales, MutableActorInfo[] minfos, ActorInfo[] pinfos, Loot[] loots,
				Location[] lootLocs, Sync[] syncs, long sTime) {
			this.syncs = syncs;
			this.mobInfos = minfos;
			this.pInfos = pinfos;
			this.loots = loots;
			this.locations = lootLocs;
			this.market = sales;
			this.sTime = sTime;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void process() {
			Log.log("Player is entering new zone ", Level.INFO);
			// New mobs array with 100 spare slots beyond mobNum. initMob still reads and writes
			// the old array during the loop, so actors are reused from it; the new array replaces
			// it only after the loots are placed.
			final ClientActor[] mobsArray = new ClientActor[Client.instance.currentGame.mobNum + 100];
			game.removeAllStamps();
			game.getPlayer().nextSelectableObj = null;
			game.clearSelectablesAndMobs();
			// Links the players list head straight to its last sentinel, which empties the list
			// before players are re-added.
			game.players.nextAnim = game.players.lastSentinel;
			for (ActorInfo pInfo : pInfos) {
				initPlayer(pInfo);
			}
			for (MutableActorInfo mobInfo : mobInfos) {
				ClientActor mobActor = initMob(mobInfo);
				mobsArray[mobInfo.id] = mobActor;
			}
			final long now = System.currentTimeMillis();
			for (int i = 0; i < syncs.length; i++) {
				// A frq of 0 marks a player shield that started time ms ago. Any other frq
				// animates the mob in step with the server clock.
				if (syncs[i].frq == 0) {
					Client.instance.currentGame.players[syncs[i].id].shieldTime = now - syncs[i].time;
					Client.instance.currentGame.players[syncs[i].id].stamp.shield = true;
				} else {
					final ClientActor cma = mobsArray[syncs[i].id];
					final long t = syncs[i].time;
					// tzd is the server-minus-client offset at this moment; adding it to client
					// time rebuilds server time.
					final long tzd = sTime - System.currentTimeMillis();
					// Period in ms, narrowed to short, so a product above 32767 wraps.
					final short frq = (short) (syncs[i].frq * 1000);
					final CallBack poseCB = new CallBack() {

						@Override
						public boolean doWhenEnded() {
							cma.anim.setPose(cma.anim.getLastPose((byte) cma.anim.animIdx));
							return false;
						}
					};
					// alternates the mob between two animations in step with the server clock
					cma.sync = new TimeCallBack() {

						@Override
						public boolean doWhenEnded(long time) {
							int curAnimIdx = cma.anim.getAnimIdx();
							// With frq 2 the period is 2000. 5000 ms of server time since t gives
							// 2 % 2 = 0, which is animation 0; 7000 ms gives 3 % 2 = 1, which is
							// animation 1.
							int anim = (short) ((time - t + tzd) / frq % 2);
							if (anim != curAnimIdx) {
								cma.anim.lockRun(anim, poseCB);
							}
							return false;
						}
					};
				}
			}
			initAllLoots(loots, locations);
			// A targeted mob that is missing from the new zone is deselected.
			if (game.target.info != null && game.target.info.type == 2) {
				if (mobsArray[game.target.info.id] == null) {
					game.target.selectNone();
				}
			}
			Client.instance.currentGame.mobs = mobsArray;
			Client.instance.fixClientLocation();
			ClientActor playerInfo = Client.instance.getPlayerInfo();
			game.addStamp(playerInfo.stamp);
			game.addPlayer(playerInfo);
			game.add2SelectableActors(playerInfo.anim);
			((GameSpot) Client.instance.spot()).initCompleted = true;
			((GameSpot) Client.instance.spot()).enableCtrller();
			for (int i = 0; i < market.length; i++) {
				ClientActor seller = Client.instance.getPlayerInfo(market[i].sellerId);
				if (seller != null) {
					seller.add2Shop((byte) -1, market[i].toSale());
				}
			}
		}

	}

	/**
	 * Location fix for a player. It is built directly rather than taken from moveEventPool, and
	 * its process does not return it to the pool.
	 */
	class PlayerIsAt extends ActorMoveTo {

		public PlayerIsAt(short id, float x, float y, byte height) {
			super(id, (byte)0, x, y);
			this.height = height;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void process() {
			fixPlayerLoc(id, x, y, height);
		}

	}

	/**
	 * Pooled move order. Living players (type 0) walk to x, y. Mobs (type 2) are snapped back to
	 * fromX, fromY when more than 10 units away, then walk unless they are casting. Other types
	 * are ignored. The event returns to moveEventPool at the end.
	 */
	class ActorMoveTo extends GameEvent {

		short id;
		float x;
		float y;
		byte type;
		float fromX;
		float fromY;
		byte height;

		public void set(short id, byte type, float fromX, float fromY, float x,float y, byte height) {
			this.x = x;
			this.y = y;
			this.fromX = fromX;
			this.fromY = fromY;
			this.type = type;
			this.height = height;
			this.id = id;
		}

		/**
		 * The short form leaves fromX, fromY and height as they were from the event's previous
		 * use.
		 */
		public void set(short id, byte type, float x, float y) {
			this.x = x;
			this.y = y;
			this.type = type;
			this.id = id;
		}

		public ActorMoveTo(short id, byte type, float fromX, float fromY, float x,float y, byte height) {
			set(id, type, fromX, fromY, x,y, height);
		}

		protected ActorMoveTo(short id2, byte type2, float x2, float y2) {
			set(id2, type2, x2, y2);
		}

		public ActorMoveTo() {}

		@SuppressWarnings("synthetic-access")
		@Override
		public void process() {

			switch (type) {
				case 0:
							final ClientActor actor = game.getPlayer((short)id);
							if(actor.health >0){
								actor.action = ClientActor.ActorAction.MOVE;
								actor.anim.lock = false;

								game.move(x,y, actor);
							}
							break;
				case 2:
							final ClientActor mobActor = game.getMob(id);
							if (mobActor != null) {
								// interrupted records whether the mob was running when the new
								// order arrived.
								if (mobActor.mvt.state == Movement.MvtState.RUN) {
									mobActor.mvt.interrupted = true;
								} else {
									mobActor.mvt.interrupted = false;
								}
								final float dx = fromX-mobActor.anim.x;
								final float dy = fromY-mobActor.anim.z;

								if(Math.sqrt(dx*dx+dy*dy)>10){
									mobActor.anim.x = fromX;
									mobActor.anim.z = fromY;
									mobActor.action = ClientActor.ActorAction.MOVE;
								}
								if (mobActor.action != ClientActor.ActorAction.SKILL) {
									mobActor.action = ClientActor.ActorAction.MOVE;
									// The destination is offset by 2.6 on both axes, so x 40
									// becomes 37.4.
									game.move(x - 2.5f - 0.1f, y - 2.5f - 0.1f,mobActor);
									if(height == -99){
										mobActor.anim.rotation = 0;
									}

									// if not moving
									if(mobActor.action != ClientActor.ActorAction.MOVE)
									{
										mobActor.anim.run(5);
										mobActor.anim.setRandFrame();

									}
								}
							}
							break;
				default:
							break;
					}
			moveEventPool.add(this);
		}

	}

	/**
	 * Delayed skill effect. Skill 12 adds a sticky emitter and heals when the quiet effect ends;
	 * any other skill hits at that point instead.
	 */
	public class Effect extends GameEvent {

		ClientActor caster;
		ClientActor target;
		byte skill;
		short score;
		boolean death;

		public Effect(ClientActor caster2, byte skill, short score, ClientActor info,boolean death) {
			this.caster=caster2;
			this.target=info;
			this.skill=skill;
			this.score=score;
			this.death = death;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		void process() {

			if (target != null && skill == 12) {
				final FXEmitter fxe = new FXEmitter(CharacterHall.middleFX,
						this.target.anim,(byte) 5, .01f, .3f) {

					@SuppressWarnings("synthetic-access")
					@Override
					protected void schedulePlayer(Fx3D.FXPlayer fxp) {
						fxp.setSticky(Effect.this.target.anim);
						game.addFxPlayer(fxp);
					}
				};
				game.registerEmitter(fxe);

			}

			game.addFxPlayerQuiet(skill, target.anim, target.anim,new CallBack() {

				@SuppressWarnings("synthetic-access")
				@Override
				public boolean doWhenEnded() {

					if(skill==12){
						heal(caster, target, score);
					}else{
						hit(caster, target, score, 0, death);
					}
					return false;
				}
			});
		}

	}

	/**
	 * Server kick. Without quarantine, the game lifecycle is set to close. With it, the input
	 * manager is removed and upstream traffic is inhibited.
	 */
	public class Kicked extends GameEvent {

		boolean quarantine;

		public Kicked(boolean quarantine) {
			this.quarantine=quarantine;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		void process() {
			if(!quarantine){
				Client.instance.currentGame.lifeCycle = Client.GameLifeCycle.close;
			}else{
				InputManager.remove(game.im, game.ioCtrller);
				Client.instance.inhibateUpStream();
			}
		}

	}

}
