package net.britenix.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most maxSize entries: a put beyond it drops the entry least recently put or got.
 * The dropped value is not released.
 */
public class LRUMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final int maxSize;

	public LRUMap(int maxSize) {
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > maxSize;
	}
}
