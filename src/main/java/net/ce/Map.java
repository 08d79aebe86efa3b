package net.ce;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import net.ce.common.HeightMapZone;

/**
 * The ground of a map, common to every side that walks on it: a grid of 5-unit cells, each naming
 * its zone and its collider, the colliders that give the ground height, the links between zones
 * and the height maps some colliders follow. ClientMap adds the meshes. The parts come from the
 * map's .cmp file (see MapCmpDecoder).
 * <p>
 * World x maps to the first grid index and world z (the map depth) to the second. A cell holds
 * the zone id at index 0 (zones count from 1, 0 means none) and the collider index plus one at
 * index 1 (0 means none).
 */
public class Map {

	/** Grid cell width in world units. */
	private static final float CELL = 5f;
	/** Collides results at or below this mean no ground. */
	private static final float NONE = -8f;
	/** A collider with this orientation lies over a void: actors dying on it fall. */
	private static final float FALL = -99f;
	/** Longest straight move sample, and highest rise or drop between two samples. */
	private static final float STEP = 2.5f, MAX_STEP = 6f;
	/** A cell shared by every spot of a missing chunk: no zone, no collider. */
	private static final byte[] EMPTY_CELL = new byte[2];

	/**
	 * Set by the desktop start's "test" argument: straight moves then bridge cells that have no
	 * ground, so a map can be walked before its colliders are complete.
	 */
	public static boolean bridgeMode;

	/** A point in map convention: x, y the ground position (y the depth), z the height. */
	public static class Coord {
		public float x, y, z;
	}

	/**
	 * The ground of a set of cells. Its ClassMapper params are height, orientation (degrees),
	 * slope, x0, z0, top and height map index, in that order. The ground is a plane rising by
	 * slope per unit from height at (x0, z0) along the orientation, or the height map when its
	 * index is not negative. top, when not 0, is an upper level (a bridge deck or a roof) that an
	 * actor at least 3 units below it walks under and is shaded by.
	 */
	public static class Collider {
		private static final float UNDER = 3f;

		/** Ground height; -8 is the lowest, the floor of pits and water. */
		public final float height;
		private final float orientation, slope, x0, z0, top;
		private final HeightMapZone heightMap;

		Collider(float[] p, HeightMapZone[] maps) {
			height = p[0];
			orientation = p[1];
			slope = p[2];
			x0 = p[3];
			z0 = p[4];
			top = p[5];
			heightMap = p[6] < 0 ? null : maps[(int) p[6]];
		}

		/** -99 marks ground over a void (see isFall). */
		public float getOrientation() {
			return orientation;
		}

		/**
		 * Whether an actor at height h casts its shadow blob here: in the open or on the upper
		 * level, not in the shade under it.
		 */
		public boolean isShadowed(float h) {
			return top == 0 || h >= top - UNDER;
		}

		/** Height of the level an actor at height y stands on at (x, z). */
		float collides(float x, float y, float z) {
			if (top != 0 && y >= top - UNDER)
				return top;
			if (heightMap != null)
				return heightMap.getHeight(x, z);
			if (slope == 0)
				return height;
			double a = Math.toRadians(orientation);
			return (float) (height + slope * ((x - x0) * Math.cos(a) + (z - z0) * Math.sin(a)));
		}
	}

	/** Cells [x][z][2], see the class comment. */
	public byte[][][] matrix;
	public Collider[] colliders;
	/** Zones linked to each zone, index 0 for zone 1. */
	private byte[][] zoneLinks;

	/**
	 * Reads a whole map part into bb from index 0 and closes the stream. Throws when the part does
	 * not fit.
	 */
	public static void readMapPartFile(InputStream in, ByteBuffer bb) throws IOException {
		bb.clear();
		try {
			int n;
			while ((n = in.read(bb.array(), bb.position(), bb.remaining())) > 0)
				bb.position(bb.position() + n);
			if (!bb.hasRemaining() && in.read() != -1)
				throw new IOException("Map part larger than " + bb.capacity() + " bytes");
		} finally {
			in.close();
		}
	}

	/**
	 * Builds the grid from chunks of width by width cells; a null chunk has no ground.
	 */
	public void loadCommon(ClassMapper[] colliders, int width, Chunk[][] map, byte[][] zoneLinks, HeightMapZone[] maps) {
		this.colliders = new Collider[colliders.length];
		for (int i = 0; i < colliders.length; i++)
			this.colliders[i] = new Collider(colliders[i].params, maps);
		matrix = new byte[map.length * width][map[0].length * width][];
		for (int cx = 0; cx < map.length; cx++)
			for (int cy = 0; cy < map[cx].length; cy++)
				for (int i = 0; i < width; i++)
					for (int j = 0; j < width; j++)
						matrix[cx * width + i][cy * width + j] = map[cx][cy] == null ? EMPTY_CELL : map[cx][cy].cells[i][j];
		this.zoneLinks = zoneLinks;
	}

	/** Grid index of a world coordinate: 12.4 gives 2 and 12.5 gives 3. */
	public int toMapCoord(float f) {
		return Math.round(f / CELL);
	}

	/** The cell at (x, z), or null outside the grid. */
	private byte[] cell(float x, float z) {
		int X = toMapCoord(x);
		int Y = toMapCoord(z);
		return X < 0 || Y < 0 || X >= matrix.length || Y >= matrix[X].length ? null : matrix[X][Y];
	}

	/** The collider index plus one at (x, z); 0 means none. */
	public byte getCollider(float x, float z) {
		byte[] c = cell(x, z);
		return c == null ? 0 : c[1];
	}

	/** Ground height on collider colliderIdx (the cell value minus one) at (x, z) for an actor at height y. */
	public float collides(int colliderIdx, float x, float y, float z) {
		return colliders[colliderIdx].collides(x, y, z);
	}

	/** Ground height at (x, z), or height itself where there is no ground. */
	public float zCollides(float x, float z, float height) {
		byte col = getCollider(x, z);
		if (col > 0) {
			float h = collides(col - 1, x, height, z);
			if (h > NONE)
				return h;
		}
		return height;
	}

	/** Ground height at (x, z), or -8 where there is no ground. */
	public float zCheckCollides(float x, float z, float height) {
		byte col = getCollider(x, z);
		return col > 0 ? collides(col - 1, x, height, z) : NONE;
	}

	/**
	 * Height of the highest level at (x, z), taken from the nearest cell with a collider within
	 * reach cells; -8 when there is none.
	 */
	public float getZ(int reach, float x, float z) {
		int X = toMapCoord(x);
		int Y = toMapCoord(z);
		for (int r = 0; r <= reach; r++)
			for (int i = X - r; i <= X + r; i++)
				for (int j = Y - r; j <= Y + r; j++)
					if ((Math.abs(i - X) == r || Math.abs(j - Y) == r) && i >= 0 && j >= 0 && i < matrix.length
							&& j < matrix[i].length && matrix[i][j][1] > 0)
						return collides(matrix[i][j][1] - 1, x, Float.MAX_VALUE, z);
		return NONE;
	}

	/** True where there is no ground or the collider lies over a void. */
	public boolean isFall(float x, float z) {
		byte col = getCollider(x, z);
		return col <= 0 || colliders[col - 1].getOrientation() == FALL;
	}

	/**
	 * True when no ground along the straight line rises more than 6 above the line from the start
	 * height to the end height. Spots without ground do not block.
	 */
	public boolean isSpellAllowed(float fromX, float fromZ, float fromH, float toX, float toZ, float toH) {
		float dx = toX - fromX, dz = toZ - fromZ;
		int steps = (int) Math.ceil(Math.sqrt(dx * dx + dz * dz) / STEP);
		for (int i = 1; i <= steps; i++) {
			float t = (float) i / steps;
			float x = fromX + dx * t, z = fromZ + dz * t, h = fromH + (toH - fromH) * t;
			byte col = getCollider(x, z);
			if (col > 0 && collides(col - 1, x, h, z) - h > MAX_STEP)
				return false;
		}
		return true;
	}

	/**
	 * The zone at (x, z), 0 for a cell without zone. Off the grid it is the zone of the nearest
	 * grid cell, as a move there ends on the map.
	 */
	public byte getZone(float x, float z) {
		int X = Math.min(Math.max(toMapCoord(x), 0), matrix.length - 1);
		return matrix[X][Math.min(Math.max(toMapCoord(z), 0), matrix[X].length - 1)][0];
	}

	/** Zones linked to zoneId, or null for zone 0 and unknown zones. */
	public byte[] getLinkedZone(byte zoneId) {
		return zoneId < 1 || zoneId > zoneLinks.length ? null : zoneLinks[zoneId - 1];
	}

	/** The collider index plus one of each cell, [x][z]. */
	public byte[][] getColMatrix() {
		byte[][] m = new byte[matrix.length][matrix[0].length];
		for (int i = 0; i < m.length; i++)
			for (int j = 0; j < m[i].length; j++)
				m[i][j] = matrix[i][j][1];
		return m;
	}

	/** A quarter turn: cell (i, j) of m moves to (columns - 1 - j, i). */
	public byte[][] rotateColMatrixLeft(byte[][] m) {
		int cols = m[0].length;
		byte[][] r = new byte[cols][m.length];
		for (int i = 0; i < m.length; i++)
			for (int j = 0; j < cols; j++)
				r[cols - 1 - j][i] = m[i][j];
		return r;
	}

	/**
	 * Walks the straight move from (fromX, fromZ) at height toward (toX, toZ) in 2.5-unit samples
	 * and writes into out the last one reached: x, y the depth and z the height. The walk stops at
	 * a spot without ground (unless bridgeMode, inside the grid) or a rise or drop above 6. When
	 * no sample is reached, out is the start.
	 */
	public void fixEndPoint(float fromX, float fromZ, float height, float toX, float toZ, Coord out) {
		out.x = fromX;
		out.y = fromZ;
		out.z = height;
		float dx = toX - fromX, dz = toZ - fromZ;
		int steps = (int) Math.ceil(Math.sqrt(dx * dx + dz * dz) / STEP);
		for (int i = 1; i <= steps; i++) {
			float t = (float) i / steps;
			float x = fromX + dx * t, z = fromZ + dz * t;
			byte col = getCollider(x, z);
			float h = col > 0 ? collides(col - 1, x, out.z, z) : NONE;
			if (h <= NONE) {
				if (!bridgeMode || cell(x, z) == null)
					break;
				h = out.z;
			}
			if (Math.abs(h - out.z) > MAX_STEP)
				break;
			out.x = x;
			out.y = z;
			out.z = h;
		}
	}
}
