package net.valrofen;

import net.britenix.CallBack;
import net.valrofen.util.ClientActor;

/**
 * The skill and buff hooks that hot class 2 installs as Client.skillHelper.
 */
public abstract class SkillHelper {

	public abstract void registerStatModifier();

	public abstract void addBuff(ClientActor actor, byte runeId);

	public abstract void cancelBuff(ClientActor actor, byte runeId);

	public abstract void removeAll(ClientActor actor);

	/**
	 * Called when the local player's pin ends.
	 */
	public abstract void unpin();

	public abstract void doSpecialSkill(ClientActor caster, ClientActor target, short pts, byte runeId, byte lvl);

	/**
	 * Returns true when it played the effect itself; otherwise the caller schedules the effect.
	 */
	public abstract boolean doSpecialFX(GameSpot game, byte runeId, ClientActor caster, ClientActor target, CallBack effect);
}
