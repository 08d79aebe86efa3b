/*
 * Moves a mob's animated model along its Movement each frame and, when the model enables it,
 * carries nearby standing players along by the same step. doMove advances mvt through START, RUN
 * and STOP and copies the computed point into anim's x and z, with the movement's y mapped to the
 * model's z. Before each copy, fixIdlingPlayers measures the gap between the new point and the
 * model's old position. It adds that gap to qualifying players in the scene's player chain,
 * choosing one of three proximity tests from the current game info.
 */
package net.valrofen.util;

import net.ce.ClientMap;
import net.ce.gfx.Anim3D;
import net.ce.gfx.G3DScene;
import net.ce.gfx.Obj3D;
import net.valrofen.Client;
import net.valrofen.common.InitMobTypeInfo;
import net.valrofen.common.MutableActorInfo;

public class ClientMob extends ClientActor {
	/**
	 * Copies mesh, selectability, shadow and level from the type info on top of what the
	 * superclass constructor sets.
	 */
	public ClientMob(InitMobTypeInfo info) {
		super(info);

		indicedMesh = info.indicedMesh;
		selectable = info.selectable;
		shadowBlob = info.shadowBlob;
		lvl = info.lvl;
	}

	public ClientMob(MutableActorInfo info) {
		super(info);
	}

	@Override
	public void idle() {
	}

	@Override
	public void skill() {
	}

	@Override
	public boolean doMove(ClientMap gMap, float delta, G3DScene.ShaderCtxt shader) {

		if (mvt.state == Movement.MvtState.RUN) {
			/* move player */
			mvt.computeCurrentPoint(delta);

			// fixIdlingPlayers must run before anim.x and anim.z are overwritten, because it
			// derives the step from the model's old position.
			fixIdlingPlayers(anim, shader);

			/* move player model */
			anim.x = mvt.currentPoint.x;
			anim.z = mvt.currentPoint.y;

		} else if (mvt.state == Movement.MvtState.START) {
			/* move player */
			mvt.computeCurrentPoint(delta);

			fixIdlingPlayers(anim, shader);

			/* move player model */
			anim.x = mvt.currentPoint.x;
			anim.z = mvt.currentPoint.y;

			// Picks the animation once by distance: under 6 plays index 1, otherwise 5, so dist 4
			// gives 1. The state then becomes RUN, so this branch runs only on the first frame of
			// a move.
			if (mvt.dist < 6)
				anim.run(1, true);
			else
				anim.run(5, true);
			mvt.state = Movement.MvtState.RUN;
		}

		// Checked after both branches, so a STOP set elsewhere ends the move on the next call: the
		// state becomes END and animation 0 plays.
		if (mvt.state == Movement.MvtState.STOP) {
			mvt.state = Movement.MvtState.END;
			anim.run(0, true);
		}

		return true;
	}

	private void fixIdlingPlayers(Anim3D anim, G3DScene.ShaderCtxt shader) {
		if (anim.fixIdlingPlayerPosition) {
            // This is the step the mob is about to take. A current point (10, 4) with the model at
            // (8, 4) gives dx 2 and dy 0, which is added to each qualifying player.
            float dx = mvt.currentPoint.x - anim.x;
            float dy = mvt.currentPoint.y - anim.z;

            // loop on all players to fix difference in position for other players
            // which are in "Idling" mode
            Anim3D o = Client.instance.getGameSpot().players.nextAnim;
            // There are three proximity tests: a vertical gap under 9 when i18nMap is 32, a 2D
            // distance under 9 when i18nType is 1, otherwise a square of half-width 6.5. In each
            // case only players not marked fallen and standing where the map's isFall holds are
            // shifted.
            if (Client.instance.currentGame.info.i18nMap == 32) {
                while (o.nextAnim != null) {
                    if (!Client.instance.getPlayerInfo (o.id).fallen)
                        if (Math.abs(o.y - anim.y) < 9)
                            if (Client.instance.getGameSpot().gMap.isFall(o.x, o.z)) {
                                o.x += dx;
                                o.z += dy;
                                // A posed player is reset to its last pose for byte 2, and any
                                // linked object is shifted by the same step and re-transformed so
                                // it stays with the player.
                                if (o.isPosed())
                                    o.setPose(o.getLastPose((byte) 2));

                                // move cage
                                Obj3D cage = o.getLinkObj();
                                if (cage != null) {
                                    cage.x += dx;
                                    cage.z += dy;
                                    cage.transform(cage);
                                }
                            }

                    o = o.nextAnim;
                }
            }
            else if (Client.instance.currentGame.info.i18nType == 1)
                while (o.nextAnim != null) {
                    if (!Client.instance.getPlayerInfo (o.id).fallen)
                        if (o.getClient2DDistance(anim) < 9) {
                            if (Client.instance.getGameSpot().gMap.isFall(o.x, o.z)) {
                                o.x += dx;
                                o.z += dy;
                                if (o.isPosed())
                                    o.setPose(o.getLastPose((byte) 2));
                                // move cage
                                Obj3D cage = o.getLinkObj();
                                if (cage != null) {
                                    cage.x += dx;
                                    cage.z += dy;
                                    cage.transform(cage);
                                }
                            }
                        }
                    o = o.nextAnim;
                }
            else
                while (o.nextAnim != null)
                {
                    // This branch shifts position only and leaves pose and linked object
                    // untouched.
                    if (!Client.instance.getPlayerInfo(o.id).fallen)
                        if (Math.abs(anim.x - o.x) < 6.5 && Math.abs(anim.z - o.z) < 6.5) {
                            if (Client.instance.getGameSpot().gMap.isFall(o.x, o.z)) {
                                o.x += dx;
                                o.z += dy;
                            }
                        }

                    o = o.nextAnim;
                }
        }
	}
}
