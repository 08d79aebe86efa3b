package net.valrofen.util;

import java.util.Arrays;

import net.ce.gfx.Anim3D;

/**
 * The loots on the ground, by loot id: the drawn object and its data. remove drops only the drawn
 * object, so the data of a picked loot stays readable.
 */
public class LootArray {

	/**
	 * How long a loot stays on the ground.
	 */
	static final long LIFE_TIME_MS = 60000;

	private Anim3D[] anims;
	private LootData[] data;

	public static class LootData {
		/**
		 * 0 is one equipment piece, a negative value gems, a positive value a stack of that size.
		 */
		public byte counter;
		public short itemId;
		public byte meta;
		long spawnTime;

		/**
		 * Seconds since the loot spawned.
		 */
		public float getElapsed(long now) {
			return (now - spawnTime) / 1000f;
		}

		public boolean hasExpired(long now) {
			return now - spawnTime > LIFE_TIME_MS;
		}
	}

	public LootArray(int size) {
		anims = new Anim3D[size];
		data = new LootData[size];
	}

	/**
	 * Null when no loot has this id.
	 */
	public Anim3D get(short id) {
		return id < anims.length ? anims[id] : null;
	}

	public void set(short id, Anim3D lootMob) {
		grow(id);
		anims[id] = lootMob;
	}

	public void setData(short id, long spawnTime, short itemId, byte counter, byte meta) {
		grow(id);
		if (data[id] == null)
			data[id] = new LootData();
		LootData d = data[id];
		d.spawnTime = spawnTime;
		d.itemId = itemId;
		d.counter = counter;
		d.meta = meta;
	}

	/**
	 * Null when no loot ever had this id.
	 */
	public LootData getData(short id) {
		return id < data.length ? data[id] : null;
	}

	public void remove(short id) {
		if (id < anims.length)
			anims[id] = null;
	}

	private void grow(short id) {
		if (id >= anims.length) {
			int size = Math.max(id + 1, anims.length * 2);
			anims = Arrays.copyOf(anims, size);
			data = Arrays.copyOf(data, size);
		}
	}
}
