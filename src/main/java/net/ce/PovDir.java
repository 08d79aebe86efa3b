package net.ce;

/**
 * A move direction seen from the camera. center (no move) comes first; the eight directions
 * follow clockwise, 45 degrees apart, so GameInputController.convert can shift them by the map
 * orientation over ordinals 1 to 8.
 */
public enum PovDir {
	center, north, northEast, east, southEast, south, southWest, west, northWest
}
