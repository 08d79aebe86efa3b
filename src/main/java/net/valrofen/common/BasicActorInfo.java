package net.valrofen.common;

/**
 * Health and speed, the stats every actor description carries.
 */
public class BasicActorInfo {
	public float health;
	public float speed;
}
