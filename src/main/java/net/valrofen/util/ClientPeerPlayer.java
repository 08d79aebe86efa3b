/*
 * Represents another player built from ActorInfo and steps its model along its Movement each
 * frame, using smoothRun for changes made mid-move.
 */
package net.valrofen.util;

import net.ce.ClientMap;
import net.ce.gfx.G3DScene;
import net.valrofen.common.ActorInfo;

public class ClientPeerPlayer extends ClientPlayer {
	public ClientPeerPlayer(ActorInfo info) {
		super(info.user, info.model, info.skin, info.id, info.health, info.speed, info.lvl, info.maxHP, info.guild,
			info.rank, info.mount);
		// Reassigns fields after the superclass constructor and adds both equipment sets, which
		// that constructor does not take.
		id = info.id;
		mount = info.mount;
		lvl = info.lvl;
		maxHP = info.maxHP;
		equipment = info.equipment;
        equipment2 = info.equipment2;
	}

	@Override
	public boolean doMove(ClientMap gMap, float delta, G3DScene.ShaderCtxt shader) {
		if (mvt.state == Movement.MvtState.RUN) {
			/* move player */
			mvt.computeCurrentPoint(delta);

			anim.x = mvt.currentPoint.x;
			anim.z = mvt.currentPoint.y;

			// Blends into animation 5 mid-run once mvt.dist exceeds 6. The animIdx check keeps
			// smoothRun from being restarted every frame.
			if (mvt.dist > 6 && anim.animIdx != 5) {
				anim.smoothRun(5, true);
			}
		} else if (mvt.state == Movement.MvtState.START) {
			/* move player */
			mvt.computeCurrentPoint(delta);

			anim.x = mvt.currentPoint.x;
			anim.z = mvt.currentPoint.y;

			if (mvt.dist < 6)
				anim.run(1, true);
			else
				anim.run(5, true);
			mvt.state = Movement.MvtState.RUN;
		}

		// STOP becomes END, and the model blends back to animation 0.
		if (mvt.state == Movement.MvtState.STOP) {
			mvt.state = Movement.MvtState.END;
			anim.smoothRun(0, true);
		}

		return true;
	}
}
