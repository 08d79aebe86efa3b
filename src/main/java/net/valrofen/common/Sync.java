package net.valrofen.common;

import net.britenix.floods.FlooDSable;

/**
 * A timing entry of a zone. With frq 0 it is the shield of player id, up for time ms already;
 * otherwise mob id alternates between two animations every frq seconds, counted from time (ms) on
 * the server clock.
 */
public class Sync implements FlooDSable {
	public short id;
	public float frq;
	public long time;
}
