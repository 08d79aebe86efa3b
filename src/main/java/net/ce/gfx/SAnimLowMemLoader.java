package net.ce.gfx;

/**
 * The .sanim loader kept for low-memory devices; it reads the same format as SAnimLoader.
 */
public class SAnimLowMemLoader extends SAnimLoader {
}
