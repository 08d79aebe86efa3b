/*
 * Keeps a player's persistent progress and inventory and derives stats, levels and rewards from
 * it. Inventory slots, the parallel skills and skillPts arrays and per-map challenge progress are
 * arrays mutated in place. equipmentLocations maps each equipment model (weapon, armor, boot) to
 * an inventory slot or -1, and equipments holds the matching Equipment objects, with
 * CSTE.UNEQUIPED marking an empty one. After loading, setEquipmentsFromLocations rebuilds
 * equipments and computeEquipmentsStats sums their bonuses into equipmentStats, each scaled by the
 * enhancement percentage in the slot's meta; later changes go through addStatForEquipment and
 * removeStatForEquipment.
 */
package net.valrofen.common;

import net.ce.Location;
import net.britenix.floods.FlooDSable;
import net.britenix.floods.Ignore;

public class Character extends GameActor implements FlooDSable {

	public String guild = "";
	public byte rank = 0;
	public byte talent = 0;
	/**
	 * talent is an index into this array rather than a talent id: getTalent returns
	 * talents[talent], and toString brackets that entry.
	 */
	public byte[] talents = { 0 };
	public byte speciality = 0;
	public byte sp = 1;
	public byte lastSpawn = 1;
	public byte lastMap = 2;
	/**
	 * Declared volatile so a write from one thread is seen by reads on other threads.
	 */
	public volatile byte dropBoost;
	public volatile byte xpBoost;
	public volatile int xp;
	public int gems;
	public short pvp;
	public short jewel;
	public long lastCon;
	public Location lastKnownLocation = new Location();
	/**
	 * Starts with five empty slots; isNoob expects exactly five, and addSlot grows the array one
	 * slot at a time.
	 */
	public InventoryItem[] inventories =
			new InventoryItem[] { new InventoryItem(), new InventoryItem(), new InventoryItem(), new InventoryItem(), new InventoryItem() };

	/**
	 * skills and skillPts are parallel: skillPts[i] holds the points for skills[i], so both must
	 * keep the same length, as resetSkillPts does by clearing them together.
	 */
	public byte[] skills = {};
	public byte[] skillPts = {};
	/**
	 * Indexed by equipment model (CSTE.WEAPON 0, ARMOR 1, BOOT 2); each value is an inventory slot
	 * index, or -1 when nothing of that model is equipped.
	 */
	public byte[] equipmentLocations = {-1, -1, -1};

	/**
	 * Rebuilt from equipmentLocations by setEquipmentsFromLocations; the three entries start as
	 * the shared CSTE.UNEQUIPED instance.
	 */
	@Ignore
	public Equipment[] equipments = {CSTE.UNEQUIPED, CSTE.UNEQUIPED, CSTE.UNEQUIPED};

	/**
	 * Outer index is the map id passed to getCurrentChallenge4Game and nextChallenge; each inner
	 * entry is a progress value, finished at CSTE.COMPLETED. There are 26 rows, and toString reads
	 * row 23, entry 1 as the faith percentage.
	 */
	public byte[][] challenges = {
			{},
			{},
			{0,0},
			{0, 0},
			{0,0,0,0,0},
			{},
			{},
			{0},
			{0,0},
			{0,0},
			{},
			{0,0,0},
			{},
			{},
			{},
			{},
			{0,0},
			{},
			{0},
			{},
			{0},
			{},
			{},
			// 23 faith
			{0, 0},
			{},
			{0,0}};



	/**
	 * Used only as an accumulator for the equipment bonuses to health, mental and speed; the final
	 * reference means it is cleared and reused rather than replaced.
	 */
	@Ignore
	public final GameActor equipmentStats = new GameActor();


	public Character() {
	}

	/**
	 * Parameters arrive as mental, speed, health but are passed to GameActor as health, mental,
	 * speed.
	 */
	public Character(float mental, float speed, float health, short model, short skin, byte lvl) {
		super(health, mental, speed, model, skin, lvl);
	}

	/**
	 * Scales (stat + 10) by 1 + lvl / 10; for stat 10 at level 5, h is 20 and the result is 20 + 2
	 * * 5 = 30.
	 */
	public float getStat(float stat) {
		float h = (stat + 10f);
		float r = h + (h / 10) * lvl;
		return r;
	}

	/**
	 * Copies the talents into an array one longer and appends tid. A duplicate returns false as
	 * soon as it is met and leaves talents unchanged; since the array starts as {0}, learning
	 * talent 0 fails. Learning 3 from {0} gives {0, 3}.
	 */
	public boolean learnTalent(byte tid) {
		byte[] t = new byte[talents.length + 1];
		boolean result;
		for (int i = 0; i < talents.length; i++) {
			if (talents[i] == tid) {
				result = false; return result;
			}
			t[i] = talents[i];
		}
		t[talents.length] = tid;
		this.talents = t;
		result = true;return result;
	}

	/**
	 * For health 20 at level 10: (5 + 20) * 10 + 10 * 20 + 50 = 500. The cast to short drops any
	 * fraction.
	 */
	public short getHP() {
		return (short)  ((5 +  health) * 10 + lvl * 20 + 50);
	}

	/**
	 * For level 125, the first line prints 127 cubed = 2,048,383 and the second prints that value
	 * integer-divided by 625, which is 3277.
	 */
	public static void main(String[] args) {
		Character c = new Character();

		c.lvl = 125;

		System.out.println(c.nextlvl());
		System.out.println(c.nextlvl()/625);

	}

	/**
	 * Adds increment to a slot, capped at 99 (the same value as CSTE.MAX_ITEM_PER_SLOT), and
	 * returns what did not fit. With count 90 and increment 15 and allowPartial, the slot becomes
	 * 99 and 6 is returned. Without allowPartial an overflow leaves the slot untouched and returns
	 * the whole increment. A fit stores the sum and returns 0.
	 */
	private byte stackContent(byte idx, byte increment, boolean allowPartial) {
		int total = inventories[idx].itemCount + increment;
		if (total > 99) {
			if (allowPartial) {
				inventories[idx].itemCount = 99;
				increment = (byte) (total - 99);
			}
		} else {
			inventories[idx].itemCount = (byte)total; increment = 0;
		}
		return increment;
	}

	/**
	 * The experience needed for the next level is (lvl + 2) cubed: 8 at level 0 and 1728 at level
	 * 10.
	 */
	public int nextlvl() {
		return (int) Math.pow(lvl + 2, 3);
	}

	/**
	 * Returns the points parallel to the first matching skill id, or -1 when the skill has not
	 * been learned.
	 */
	public byte getSkillPts(int id) {
		byte pts;
		for (int i = 0; i < skills.length; i++) {
			if (skills[i] == id) {
				pts = skillPts[i];
				return pts;
			}
		}
		pts = -1;return pts;
	}

	/**
	 * Total of all skill points, summed in a byte; resetSkillPts refunds this total into sp.
	 */
	public byte getSkillPts() {
		byte tot = 0;
		for (int i = 0; i < skills.length; i++) {
			tot += skillPts[i];
		}
		return tot;
	}

	/**
	 * True only for an untouched character: five slots, no skills, base stats (sum at most 70,
	 * speed at most 60, mental and health at most 20) and no experience.
	 */
	public boolean isNoob() {
		return inventories.length == 5
				&& skills.length == 0
				&& skillPts.length == 0
				&& (speed + mental + health) <= 70
				&& speed <= 60
				&& mental <= 20
				&& health <= 20
				&& xp == 0;
	}

	public Equipment getEquipped(short model) {
		return equipments[model];
	}

	/**
	 * The id only selects a model through the catalogue; the result is whatever is currently
	 * equipped for that model, which need not be the Equipment with this id.
	 */
	public Equipment getEquipment(short id) {
		Equipment e = Equipment.allEquipments.get(id);
		return equipments[e.model];
	}

	
	/**
	 * Clears the model's entry and slot location but leaves equipmentStats alone.
	 * removeStatForEquipment must run first: it reads the enhancement through equipmentLocations,
	 * which is -1 afterwards, so an item with health 10 and meta 20 would have 12 added but only
	 * 10 removed.
	 */
	public Equipment unequip(short id)
	{
		Equipment e = Equipment.allEquipments.get(id);
		equipments[e.model] = CSTE.UNEQUIPED;
		equipmentLocations[e.model] = -1;
		return e;
	}
	
	
	/**
	 * Only the equipments entry changes; the slot is recorded separately with
	 * setEquipmentLocation.
	 */
	public Equipment equip(short id) {
		Equipment e = Equipment.allEquipments.get(id);
		equipments[e.model] = e;
		return e;
	}

	/**
	 * Both the recorded slot must match and the equipped object must not be the empty marker.
	 */
	public boolean isEquipped(byte slotIdx, byte model) {
		return equipmentLocations[model] == slotIdx && equipments[model].isNotNone();
	}

	/**
	 * Items that are not equipment always count as not equipped; equipment is checked by the model
	 * of its item id against that slot.
	 */
	public boolean isNotEquipped(InventoryItem item, byte slotIdx) {
		boolean notEquipped = true;

		if (item.itemType == CSTE.SLOT_TYPE_EQUIPMENT) {
			byte model = (byte) Equipment.getModel(item.itemId);

			if (isEquipped(slotIdx, model)) {
				notEquipped = false;
			}
		}
		return notEquipped;
	}

	/**
	 * Rebuilds the totals from scratch over all three entries, including empty markers. Each stat
	 * is added with its enhancement share: health 10 with meta 20 adds 10 + 10 * 0.2 = 12.
	 */
	public void computeEquipmentsStats() {
		equipmentStats.clearStats();
		for (Equipment equip : equipments) {
			float enh = getEquipmentEnhancement(equip.model) / 100F;
			equipmentStats.health += equip.health + equip.health * enh;
			equipmentStats.mental += equip.mental + equip.mental * enh;
			equipmentStats.speed += equip.speed + equip.speed * enh;
		}
	}

	/**
	 * Mirror of addStatForEquipment; both read the current enhancement, so the subtraction matches
	 * the earlier addition only while the slot location and meta are unchanged.
	 */
	public void removeStatForEquipment(Equipment e) {
		float enh = getEquipmentEnhancement(e.model) / 100F;
		equipmentStats.health -= e.health + e.health * enh;
		equipmentStats.mental -= e.mental + e.mental * enh;
		equipmentStats.speed -= e.speed + e.speed * enh;
	}

	public void addStatForEquipment(Equipment e) {
		float enh = getEquipmentEnhancement(e.model) / 100F;
		equipmentStats.health += e.health + e.health * enh;
		equipmentStats.mental += e.mental + e.mental * enh;
		equipmentStats.speed += e.speed + e.speed * enh;
	}

	public void setEquipmentLocation(short model, byte slotId) {
		equipmentLocations[model] = slotId;
	}

	public byte getEquipmentSlotIdx(short model) {
		return equipmentLocations[model];
	}

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder("\n--------\n");

		sb.append("guild :").append(guild);

		sb.append("\nstats ");
		sb.append("health=").append(getStat(health));
		sb.append(" mental=").append(getStat(mental));
		sb.append(" speed=").append(getStat(speed));

		sb.append("\nlvl:").append(lvl).append("\n");
		sb.append("xp:").append(xp).append("/").append(nextlvl()).append("\n");
		sb.append("divinity:").append(speciality).append("\n");
		sb.append("faith:").append(challenges[23][1]).append("%\n");

		sb.append("talents:");
		for (int i = 0; i < talents.length; i++) {
			if (i == talent) {
				sb.append("[").append(talents[i]).append("] ");
			} else {
				sb.append(talents[i]).append(" ");
			}
		}
		sb.append("\n");

		sb.append("model:").append(model).append("\n");
		sb.append("skin:").append(skin).append("\n");
		sb.append("sp:").append(sp).append("\n");
		sb.append("eyes:").append(gems).append("\n");
		sb.append("pvp:").append(pvp).append("\n");
		sb.append("lastMap:").append(lastMap).append("\n");

		// 24 * 3600 * 1000 is 86,400,000 and fits in int; the integer division yields whole days
		// since the epoch, so lastCon prints as a day difference only when it holds a day number
		// too.
		long days = Math.round(System.currentTimeMillis() / (24 * 3600 * 1000));

		sb.append("lastCon:").append(days - lastCon).append("\n");
		sb.append("skills:");
		int i;
		for (i = 0; i < skills.length; i++) {

			sb.append(" id=").append(skills[i]).append("^").append(skillPts[i]);
		}

		sb.append("\nequipment:");

		sb.append(" weapon=");
		// An equipped weapon or armor is printed as the item id stored in its inventory slot.
		if (equipmentLocations[CSTE.WEAPON] == -1)
			sb.append("<none> ");
		else {
			int slot = getEquipmentSlotIdx(CSTE.WEAPON);
			sb.append(inventories[slot].itemId).append(" @slot ").append(slot);
		}

		sb.append(" armor=");
		if (equipmentLocations[CSTE.ARMOR] == -1) {
			sb.append("<none> ");
		} else {
			int slot = getEquipmentSlotIdx(CSTE.ARMOR);
			sb.append(inventories[slot].itemId).append(" @slot ").append(getEquipmentSlotIdx(CSTE.ARMOR));
		}
		sb.append(" jewel=").append(jewel);

		sb.append("\ninventories:");

		dumpInventory(sb);

		return sb.toString();
	}

	/**
	 * Appends one line per slot with its index, id, type, count and meta.
	 */
	public void dumpInventory(StringBuilder sb) {
		for (int j = 0; j < inventories.length; j++) {
			sb.append("\n@").append(j).append(" id:").append(inventories[j].itemId)
			.append(" type:").append(inventories[j].itemType)
			.append(" count:").append(inventories[j].itemCount)
			.append(" meta:").append(inventories[j].meta);
		}
	}

	/**
	 * Rebuilds only weapon and armor; boot is left as it was, and so is any model whose location
	 * is -1. A slot is used only if it holds equipment whose id is in Equipment.allEquipments.
	 */
	public void setEquipmentsFromLocations() {
		// .. weapon and armor only
		for (int i = 0; i < 2; i++) {
			byte slotIdx = equipmentLocations[i];
			if (slotIdx != -1) {
				short itemId = inventories[slotIdx].itemId;
				if (inventories[slotIdx].itemType == CSTE.SLOT_TYPE_EQUIPMENT) {
					if (Equipment.allEquipments.get(itemId) != null) {
						short model = Equipment.getModel(itemId);
						equipments[model] = Equipment.getEquipment(itemId);
					}
				}
			}
		}
	}

	/**
	 * Resets the existing InventoryItem objects in place, keeping the array length;
	 * equipmentLocations is not touched.
	 */
	public void clearInventories() {
		for (int j = 0; j < inventories.length; j++) {
			inventories[j].itemCount = 0;
			inventories[j].itemId = 0;
			inventories[j].itemType = 0;
			inventories[j].meta = 0;
		}
	}

	public InventoryItem getItem(byte slotIdx) {
		return inventories[slotIdx];
	}

	/**
	 * Once the count reaches 0 or below, id and type are reset, while the count and meta keep
	 * their values.
	 */
	public void removeFromInventory(byte slotIdx, byte quty) {
		inventories[slotIdx].itemCount -= quty;
		if (inventories[slotIdx].itemCount <= 0) {
			// .. reset value
			inventories[slotIdx].itemId = 0;
			inventories[slotIdx].itemType = 0;
		}
	}

	/**
	 * Only ids greater than 0 are counted.
	 */
	public byte getDistinctSkillCount() {
		byte ret = 0;
		for (byte i = 0; i < skills.length; i++) {
			if (skills[i] > 0) {
				ret++;
			}
		}
		return ret;
	}

	/**
	 * returns xp for given mob lvl
	 */
	public int getXP(byte mobLvl, int xp) {
		// The reward drops by 10 percent per level of difference, and never below zero: 100 xp
		// from a mob two levels away gives 80, and a gap of 10 or more gives 0.
		double k = Math.max(0, 1 - Math.abs(mobLvl - lvl) * 0.1);
		return (int) (xp * k);
	}

	/**
	 * The meta of the equipped item's slot, read as a percentage; 0 when nothing of that type is
	 * located.
	 */
	public short getEquipmentEnhancement(short type) {
		return equipmentLocations[type] != -1 ? (short) (this.inventories[equipmentLocations[type]].meta) : 0;
	}

	public byte getEquipSlot(byte model) {
		return equipmentLocations[model];
	}

	public byte getWeaponSlot() {
		return equipmentLocations[0];
	}

	public byte getEhancementAtSlot(byte slotIdx) {
		return inventories[slotIdx].meta;
	}

	/**
	 * Matches the first slot holding exactly quty of the item (not at least quty), empties it and
	 * then stores one targetId of the same type with meta 0. The emptied slot counts as free, so
	 * the new item goes to the last empty slot or stacks onto an existing one. Returns false and
	 * changes nothing when no slot matches exactly.
	 */
	public boolean autoCraft(byte itemId, byte type, byte quty, byte targetId) {
		boolean found = true;
		for (byte i = 0; i < inventories.length; i++) {
			if (inventories[i].itemId == itemId && inventories[i].itemType == type && inventories[i].itemCount == quty) {
				// .. reset value
				inventories[i].itemId = 0;
				inventories[i].itemType = 0;
				inventories[i].itemCount = 0;
				storeInInventory(type, (short) targetId, (byte) 1, ((byte) (0)), true);return found;
			}
		}
		found = false;return found;
	}

	/**
	 * Stacks onto matching slots in order, except for equipment, which never stacks, and returns 0
	 * as soon as everything is absorbed. It also records the last empty slot that does not match.
	 * The remainder goes there whole, with a count of 0 stored as 1. For a slot holding 95 and 10
	 * stored with allowPartial, the slot reaches 99 and 6 go to the empty slot. The amount left
	 * unplaced is returned, which is all of it when no slot is free.
	 */
	public byte storeInInventory(byte type, short itemId, byte num, byte meta, boolean allowPartial) {
		byte availableIdx = -1;
		for (byte i = 0; i < inventories.length; i++) {
			if (inventories[i].itemId == itemId && inventories[i].itemType == type && type != CSTE.SLOT_TYPE_EQUIPMENT) {
				num = stackContent(i, num, allowPartial);
				if (num == 0) {
					num = 0; return num;
				}
			} else {
				if (inventories[i].itemCount == 0) {
					availableIdx = i;
				}
			}
		}
		// ... store in available place
		if (availableIdx != -1) {
			inventories[availableIdx].itemId = itemId;
			inventories[availableIdx].itemType = type;
			inventories[availableIdx].itemCount = num == 0 ? 1 : num;
			inventories[availableIdx].meta = meta;
			num = 0;
		}

		return num;
	}

	public void resetSkillPts() {
		sp += getSkillPts();
		skillPts = new byte[0];
		skills = new byte[0];
	}

	public void addSlot() {
		// The new slot goes in at index 0 and shifts every existing slot up by one. Weapon and
		// armor and boot locations follow that shift.
		InventoryItem[] cop = new InventoryItem[inventories.length + 1];
		// The existing InventoryItem references move to indices 1 to n, so the same objects stay
		// in use.
		System.arraycopy(inventories, 0, cop, 1, inventories.length);
		cop[0] = new InventoryItem();
		inventories = cop;
		// .. recompute equipment slot
		if (equipmentLocations[CSTE.WEAPON] != -1)
			equipmentLocations[CSTE.WEAPON]++;
		if (equipmentLocations[CSTE.ARMOR] != -1)
			equipmentLocations[CSTE.ARMOR]++;
		if (equipmentLocations[CSTE.BOOT] != -1)
			equipmentLocations[CSTE.BOOT]++;
	}

	public Equipment getWeapon() {
		return equipments[CSTE.WEAPON];
	}

	/**
	 * Returns the index of the first unfinished challenge for the map, or -1 when the map id is
	 * too large, the row is empty or every entry is completed.
	 */
	public byte getCurrentChallenge4Game(short map) {
		if (map < challenges.length)
			for (byte j = 0; j < challenges[map].length; j++)
				if (challenges[map][j] < CSTE.COMPLETED) return j;
		return -1;
	}

	/**
	 * Marks the first unfinished entry as completed and returns the index after it, or -1 if it
	 * was the last entry or nothing was unfinished. For the row {100, 0, 0}, entry 1 becomes 100
	 * and 2 is returned.
	 */
	public byte nextChallenge(short map) {
		byte next = -1;
		for (byte i = 0; i < challenges[map].length; i++) {
			if (challenges[map][i] < CSTE.COMPLETED) {
				challenges[map][i] = CSTE.COMPLETED;
				if (i < challenges[map].length - 1) {
					next = (byte) (i + 1);
				}
				break;
			}
		}
		return next;
	}

	/**
	 * Applies only when the given jewel is the one the character holds, and adds 30 percent of the
	 * derived stat, truncated to a whole number. With mental 10 at level 5, getStat gives 30, so 9
	 * is added.
	 */
	public float applyJewelsOnStat(short jewelId, float stat) {
		if (jewelId == jewel) {
			switch (jewelId) {
				// .. mental jewel
				case 12:
					stat += (short) (getStat(mental) * 0.3f);
					break;
				// .. health jewel
				case 14:
					stat += (short) (getStat(health) * 0.3f);
					break;
				default:
					break;
			}
		}
		return stat;
	}

	/**
	 * Looks for a slot whose type is 0, which is SLOT_TYPE_SKILL and also the type that cleared
	 * slots are reset to.
	 */
	public boolean atLeastOneFreeSlot() {
		boolean found;
		for (int i = 0; i < inventories.length; i++) {
			if (inventories[i].itemType == CSTE.SLOT_TYPE_SKILL) {
				found = true;
				return found;
			}
		}
		found = false;
		return found;
	}

	/**
	 * Adds up the counts of every item-type slot holding this id, so stacks split across slots are
	 * combined.
	 */
	public short countItem(short itemId) {
		short c = 0;
		for (int i = 0; i < inventories.length; i++) {
			if (inventories[i].itemType == CSTE.SLOT_TYPE_ITEM && inventories[i].itemId == itemId) {
				c += inventories[i].itemCount;
			}
		}
		return c;
	}

	public byte getTalent() {
		return talents[talent];
	}

	/**
	 * returns the slot index of the given item, or -1
	 */
	public byte hasItem(int id) {
		// Only SLOT_TYPE_ITEM slots match, so equipment with the same id is not found, and the
		// first matching slot wins.
		byte i;
		for (i = 0; i < inventories.length; i++) {
			if (inventories[i].itemType == CSTE.SLOT_TYPE_ITEM && inventories[i].itemId == id) {
				return i;
			}
		}
		i = -1;return i;
	}

}
