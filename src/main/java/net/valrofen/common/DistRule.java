package net.valrofen.common;

import net.ce.gfx.Anim3D;

/**
 * How far a skill reaches, checked on the client before casting. DEFAULT reaches
 * SKILL_MAX_DIST_DEFAULT; LVL_PROP scales that with the skill level as SkillCfg.getLeveledValue
 * does (level 1 about 33, level 10 about 49).
 */
public enum DistRule {
	DEFAULT(false), LVL_PROP(true);

	private final boolean leveled;

	DistRule(boolean leveled) {
		this.leveled = leveled;
	}

	public boolean isCloseEnoughClientSide(Anim3D caster, Anim3D target, byte lvl) {
		float range = leveled ? SkillCfg.getLeveledValue(CSTE.SKILL_MAX_DIST_DEFAULT, lvl) : CSTE.SKILL_MAX_DIST_DEFAULT;
		return caster.getClient2DDistance(target) <= range;
	}
}
