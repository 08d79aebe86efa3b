/*
 * Carries an actor's identity and display data (user, guild, model, skin, level, rank, mount, two
 * equipment bytes, maximum health) on top of the state inherited from MutableActorInfo. Every
 * constructor sets toX to CSTE.NO_MOVE, so a new actor has no pending move. The two public
 * argument constructors chain into the protected one, which also marks the actor spawned, and then
 * narrow the two equipment values to bytes.
 */
package net.valrofen.common;

import net.ce.Location;
import net.britenix.floods.FlooDSable;

public class ActorInfo extends MutableActorInfo implements FlooDSable {

	public float maxHP;
	public String user;
	/**
	 * Starts as an empty string, so a no-argument instance has a non-null guild; the argument
	 * constructors overwrite it with whatever clan value they are given.
	 */
	public String guild = "";
	public short model;
	public short skin;
	public byte lvl;
	public byte rank;
	public byte mount;
	public byte equipment;
	public byte equipment2;
	public boolean selectable;
	public boolean bewitched;
	public boolean indicedMesh;

	/**
	 * Apart from guild, every field keeps its Java default here, so spawned stays false and
	 * location is not set.
	 */
	public ActorInfo() {
		toX = CSTE.NO_MOVE;
	}

	protected ActorInfo(String user, short model, short skin, short id, float health, float speed, byte lvl, float maxHP, String clan, byte rank, byte mount) {
		this.health = health;
		this.speed = speed;
		this.user = user;
		this.model = model;
		this.skin = skin;
		this.id = id;
		this.lvl = lvl;
		this.spawned = true;
		this.maxHP = maxHP;
		this.toX = CSTE.NO_MOVE;
		this.guild = clan;
		this.rank = rank;
		this.mount = mount;
	}

	public ActorInfo(short equipment2, short equipment, String user, short model, short skin, short id, float health, float speed, byte lvl, float maxHP, String clan, byte rank, byte mount) {
		this(user, model, skin, id, health, speed, lvl, maxHP, clan, rank, mount);
		// The casts keep only the low eight bits of each short, so an equipment id of 200 is
		// stored as -56.
		this.equipment = (byte) equipment;
		this.equipment2 = (byte) equipment2;
		this.guild = clan;
		this.rank = rank;
	}

	public ActorInfo(short equipment2, short equipment, String user, short model, short skin, short id, float health, float speed, Location location, byte lvl, float maxHP, String clan, byte rank, byte mount) {
		this(user, model, skin, id, health, speed, lvl, maxHP, clan, rank, mount);
		// Only this constructor assigns location; the other argument form leaves the inherited
		// value as it was.
		this.location = location;
		this.toX = CSTE.NO_MOVE;
		this.equipment2 = (byte) equipment2;
		this.equipment = (byte) equipment;
	}
}
