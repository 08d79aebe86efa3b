package net.ce;

/**
 * A square block of map grid cells as stored in a .cmp file (see MapCmpDecoder); Map.loadCommon
 * lays the chunks out into its grid.
 */
public class Chunk {

	/** [x][z][2]: zone id, collider index plus one. */
	final byte[][][] cells;

	Chunk(byte[][][] cells) {
		this.cells = cells;
	}
}
