package net.valrofen.common;

import net.britenix.floods.FlooDSable;

/**
 * A mob type of the game being joined: its name, model, skin and base stats. Model -1
 * (CSTE.SUMMON_MODEL_ID) is a summoned creature.
 */
public class InitMobTypeInfo extends BasicActorInfo implements FlooDSable {
	public String user = "";
	public short id;
	public short model;
	public short skin;
	public byte lvl;
	public float fix;
	public float maxHeight;
	public byte shadowBlob;
	public boolean selectable;
	public boolean indicedMesh;

	/**
	 * Stats of a summoned creature of level lvl: health 50 + 25 per level, speed 40 + 2 per level.
	 */
	public static void getStatForTransientCreature(BasicActorInfo stat, byte lvl) {
		stat.health = 50 + 25 * lvl;
		stat.speed = 40 + 2 * lvl;
	}
}
