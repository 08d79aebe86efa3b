package net.ce;

import net.britenix.floods.FlooDSable;

/**
 * A position and heading. Locations that come from the server keep the ground position in x and
 * y and the height in z; client objects (Obj3D) keep the height in y and the ground in x and z.
 * get2DDistance measures in the server plane (x, y), getClient2DDistance in the client plane
 * (x, z).
 */
public class Location implements FlooDSable {

	public float x;
	public float y;
	public float z;
	public float rotation;

	public Location() {
	}

	public Location(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public float get2DDistance(float x, float y) {
		float dx = this.x - x;
		float dy = this.y - y;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	public float getClient2DDistance(float x, float z) {
		float dx = this.x - x;
		float dz = this.z - z;
		return (float) Math.sqrt(dx * dx + dz * dz);
	}

	public float getClient2DDistance(Location l) {
		return getClient2DDistance(l.x, l.z);
	}

	public float get3DDistance(Location l) {
		float dx = x - l.x;
		float dy = y - l.y;
		float dz = z - l.z;
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Copies the whole placement: position and rotation.
	 */
	public void setFrom(Location l) {
		x = l.x;
		y = l.y;
		z = l.z;
		rotation = l.rotation;
	}
}
