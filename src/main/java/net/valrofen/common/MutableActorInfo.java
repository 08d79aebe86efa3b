package net.valrofen.common;

import net.ce.Location;
import net.britenix.floods.FlooDSable;

/**
 * The part of an actor that changes while it lives: position, destination, buffs, spawn state.
 * The server sends it for mobs; ActorInfo adds what players also need.
 */
public class MutableActorInfo extends BasicActorInfo implements FlooDSable {
	public short id;
	/**
	 * Ground position in x and y, height in z.
	 */
	public Location location = new Location();
	public boolean spawned;
	/**
	 * Destination; toX CSTE.NO_MOVE means none, another negative toX plays animation abs(toX) once.
	 */
	public float toX;
	public float toY;
	public float rot;
	public byte defaultAnim;
	public byte mobTypeId;
	/**
	 * 0 player, 2 mob.
	 */
	public byte type;
	/**
	 * Parallel arrays: buff skill id, remaining duration in ms and points.
	 */
	public byte[] buffs = CSTE.EMPTY_BYTE;
	public int[] buffDuration = CSTE.EMPTY_INT;
	public short[] buffPts = CSTE.EMPTY_SHORT;
	public float fix;
	public float maxHeight;
	/**
	 * Shadow size in tenths (15 gives 1.5); 0 or less turns the shadow off.
	 */
	public byte shadowBlob;
}
