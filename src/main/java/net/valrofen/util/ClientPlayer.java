/*
 * Handles the local player. doMove reads the Movement held in the client's own player info and
 * steps it through START, RUN and STOP, while idle and skill record the current action. movePlayer
 * copies the current point into the model and, when the move target was clicked, places the shared
 * move marker at that target.
 */
package net.valrofen.util;

import java.util.logging.Level;

import net.ce.ClientMap;
import net.ce.Log;
import net.ce.gfx.Anim3D;
import net.ce.gfx.G3DScene;
import net.valrofen.Client;
import net.valrofen.GameInputController;
import net.valrofen.GameSpot;
import net.valrofen.common.ActorInfo;

public class ClientPlayer extends ClientActor {
	public ClientPlayer(ActorInfo info) {
		super(info);
	}

	public ClientPlayer(String user, short model, short skin, short id, float health, float speed, byte lvl, float maxHP,
		String guild, byte rank, byte mount) {
		super(user, model, skin, id, health, speed, lvl, maxHP, guild, rank, mount);
	}

	@Override
	public boolean doMove(ClientMap gMap, float delta, G3DScene.ShaderCtxt shader) {
		boolean ret = true;
		// This local shadows the mvt field; movePlayer reads the field instead.
		Movement mvt = Client.instance.getPlayerInfo().mvt;
		if (mvt.state == Movement.MvtState.RUN) {
			/* move player */
			if (mvt.time > 0.15f && anim.animIdx == 1) {
				anim.smoothRun(5, true);
			}
			mvt.computeCurrentPoint(delta);
			movePlayer(anim, shader, gMap);

		} else if (mvt.state == Movement.MvtState.START) {
			/* move player */
			mvt.computeCurrentPoint(delta);
			movePlayer(anim, shader, gMap);
			// A move always starts on animation 1; the RUN branch later upgrades it to 5.
			anim.smoothRun(1, true, 1f);
			mvt.state = Movement.MvtState.RUN;
		}

		if (mvt.state == Movement.MvtState.STOP) {
			mvt.state = Movement.MvtState.END;
			anim.smoothRun(0, true);
			action = ActorAction.IDLE;
		}

		return ret;
	}

	@Override
	public void idle() {
		action = ActorAction.IDLE;
	}

	@Override
	public void skill() {
		action = ActorAction.SKILL;
	}

	/**
	 * Does nothing while GameInputController.pin is set; otherwise it sends the stop position to
	 * the client before stopping locally.
	 */
	public void stopMove(float x, float y, float height) {
		if (!GameInputController.pin) {
			Client.instance.stop(x, y, height);
			stop();
		}
	}

	private void movePlayer(Anim3D anim, G3DScene.ShaderCtxt shader, ClientMap map) {
		if (mvt.clickedTarget) {
			try {
				GameSpot.moveCross.x = mvt.endPoint.x;
				// -99 marks a height that has not been computed yet. It is resolved once from the
				// collider under the target and stays -99 if getCollider returns 0 or less.
				if (mvt.endPointHeight == -99) {
					short col = (short) map.getCollider(mvt.endPoint.x, mvt.endPoint.y);
					if (col > 0) {
						mvt.endPointHeight = map.collides(col - 1, mvt.endPoint.x, anim.y, mvt.endPoint.y);
					}
				}
				GameSpot.moveCross.y = mvt.endPointHeight;
				GameSpot.moveCross.z = mvt.endPoint.y;
				GameSpot.moveCross.translate(GameSpot.moveCross.x, GameSpot.moveCross.y, GameSpot.moveCross.z);
			} catch (Exception e) {
				Log.log("unexpected error", e, Level.WARNING);
			}
		}

		anim.x = mvt.currentPoint.x;
		anim.z = mvt.currentPoint.y;
	}
}
