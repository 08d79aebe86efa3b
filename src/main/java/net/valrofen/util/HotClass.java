package net.valrofen.util;

/**
 * A hook loaded by name (HotClazz0, HotClazz1, ...) that the game calls by number.
 */
public interface HotClass {

	public void call();
}
