package net.ce.common;

/**
 * Ground heights sampled on a grid of step units from (x, z), at least 2 by 2, for colliders
 * whose ground is not a plane.
 */
public class HeightMapZone {

	private final float x, z, step;
	/** [along x][along z] */
	private final float[][] heights;

	public HeightMapZone(float x, float z, float step, float[][] heights) {
		this.x = x;
		this.z = z;
		this.step = step;
		this.heights = heights;
	}

	/** Bilinear between the four samples around (px, pz); outside the grid the edge holds. */
	public float getHeight(float px, float pz) {
		float fx = Math.max(0, Math.min((px - x) / step, heights.length - 1));
		float fz = Math.max(0, Math.min((pz - z) / step, heights[0].length - 1));
		int i = Math.min((int) fx, heights.length - 2);
		int j = Math.min((int) fz, heights[0].length - 2);
		float tx = fx - i, tz = fz - j;
		float a = heights[i][j] + (heights[i + 1][j] - heights[i][j]) * tx;
		float b = heights[i][j + 1] + (heights[i + 1][j + 1] - heights[i][j + 1]) * tx;
		return a + (b - a) * tz;
	}
}
