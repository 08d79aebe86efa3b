package net.ce;

import net.britenix.floods.FlooDSable;

/**
 * A thing lying on the ground, as the server sends it. num tells what it is: 0 an equipment
 * piece (itemId is the equipment id), below 0 gems, above 0 a stack of num items. liveTimeInMS is
 * its age in milliseconds.
 */
public class Loot implements FlooDSable {
	public short id;
	public short itemId;
	public byte num;
	public byte meta;
	public long liveTimeInMS;
}
