package net.ce.common;

/**
 * Shared root of the game's type constants. CSTE extends it and the slot bars implement it; it
 * declares nothing itself, so any constant added here must not clash with names in CSTE.
 */
public interface TYPES {
}
