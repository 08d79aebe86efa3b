package net.valrofen.common;

/**
 * The stats shared by characters and equipment: health, mental and speed, with the model, skin
 * and level they belong to.
 */
public class GameActor {
	public float health;
	public float mental;
	public float speed;
	public short model;
	public short skin;
	public byte lvl;

	public GameActor() {
	}

	public GameActor(float health, float mental, float speed) {
		this.health = health;
		this.mental = mental;
		this.speed = speed;
	}

	public GameActor(float health, float mental, float speed, short model, short skin, byte lvl) {
		this(health, mental, speed);
		this.model = model;
		this.skin = skin;
		this.lvl = lvl;
	}

	/**
	 * Zeroes health, mental and speed, so equipment bonuses can be summed again.
	 */
	public void clearStats() {
		health = 0;
		mental = 0;
		speed = 0;
	}

	/**
	 * Cast time factor from the caster's speed: 40 / speed, kept within 0.4 (fastest) and 1. The
	 * cast bar fills at 4.5 times this value in seconds, e.g. speed 80 gives 0.5, so 2.25 s.
	 */
	public static float getCastTime(float speed) {
		return Math.max(0.4f, Math.min(1f, 40f / speed));
	}
}
