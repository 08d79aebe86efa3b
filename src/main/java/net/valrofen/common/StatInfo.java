/*
 * Holds magic, defense and speed values derived from a Character. restat carries them forward
 * across a level-up.
 */
package net.valrofen.common;

import net.britenix.floods.FlooDSable;

public class StatInfo implements FlooDSable {
	public float magic;
	public float def;
	public float speed;
	
	public StatInfo(Character character, float speedBasis, float magicBasis, float defBasis) {
		float magic = magicBasis;
		float def = defBasis;
		// Jewel 12 lowers magic by 30% of the mental stat, truncated to short; jewel 14 does the
		// same to defense using the health stat.
		if(character.jewel == 12)	  magic = magicBasis - (short)(character.getStat(character.mental) * 0.3f);
		if(character.jewel == 14) 	  def = defBasis - (short)(character.getStat(character.health) * 0.3f);
		this.speed = speedBasis;
		this.magic = magic;
		this.def = def;
	}

	public StatInfo() {
	}

	/**
	 * Reads the bases before incrementing the level, so each delta is how getStat's result moves
	 * after the level change. That delta is added to the current value, which keeps any earlier
	 * jewel offset. Speed is copied from its pre-increment value.
	 */
	public void restat(Character chara) {
		float speedBasis = chara.speed;
		float magicBasis = chara.getStat(chara.mental);
		float defBasis = chara.getStat(chara.health);
		chara.lvl += 1;
		this.speed = speedBasis;
		this.magic = magic + chara.getStat(chara.mental) - magicBasis;
		this.def = def + chara.getStat(chara.health) - defBasis;
	}
}
