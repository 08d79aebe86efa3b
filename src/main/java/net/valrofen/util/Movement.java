/*
 * Holds one straight-line move of an actor from startPoint to endPoint. Nodes can be chained
 * through next and previous, and the boolean constructor can create a two-node chain for use as a
 * sentinel. startMove needs the actor, dist and both points set first. It derives moveTime from
 * speed and resets progress, and computeCurrentPoint is then called once per frame to interpolate
 * currentPoint until the end is reached.
 */
package net.valrofen.util;

import com.badlogic.gdx.math.Vector2;

public class Movement {

  /**
   * Reset to -1 by every startMove.
   */
  public float uTurnRotation = -1;
  public float endPointHeight;
  public float time;

  public float dist;

  public enum MvtState {
    START, RUN, STOP, END;
  }

  public MvtState state = MvtState.END;

  public Vector2 endPoint = new Vector2();
  public Vector2 startPoint = new Vector2();
  public Vector2 currentPoint = new Vector2();
  public ClientActor actor;
  /**
   * With the sentinel constructor, this head points to a fresh node whose previous points back
   * here.
   */
  public Movement next;
  public Movement previous;
  public float moveTime;
  public float dX;
  public float dY;
  public boolean clickedTarget;

  public boolean interrupted;

  public Movement(float x, float y) {
    currentPoint.x = x;
    currentPoint.y = y;
  }

  public Movement(ClientActor actor) {
    this.actor = actor;
  }

  public Movement(boolean sentinel) {
    if (sentinel) {
      next = new Movement(false);
      next.previous = this;
    }
  }

  public void startMove(float speed) {
    uTurnRotation = -1;
    // endPointHeight is reset to -99 for each new move.
    endPointHeight = -99;
    float moveSpeed = speed;

    // mounted actors use a fixed speed depending on the mount kind
    if (actor.mount > 0) {
      int mountSpeed;
      // Odd mount values give 100 and even ones 80, replacing the passed speed entirely.
      if (actor.mount % 2 == 1) {
        mountSpeed = 40;
      } else {
        mountSpeed = 20;
      }
      mountSpeed += 60;
      moveSpeed = mountSpeed;
    }

    // Example: dist 30 at speed 90 gives 30 / 30 = 1 time unit.
    moveTime = dist / (moveSpeed / 3f);
    time = 0;
    currentPoint.x = startPoint.x;
    currentPoint.y = startPoint.y;

    dX = endPoint.x - startPoint.x;
    dY = endPoint.y - startPoint.y;

    // A move already running stays RUN so a new leg does not restart; any other state becomes
    // START.
    if (state != MvtState.RUN) {
      state = MvtState.START;
    }
  }

  public void setStartPoint(float x, float y) {
    startPoint.x = x;
    startPoint.y = y;
  }

  public void setEndPoint(float x, float y) {
    endPoint.x = x;
    endPoint.y = y;
  }

  public void setPoints(float startX, float startY, float endX, float endY) {
    startPoint.x = startX;
    startPoint.y = startY;
    endPoint.x = endX;
    endPoint.y = endY;
  }

  public void computeCurrentPoint(float delta) {
    time += delta;
    float percent = time / moveTime;

    // Past the end the fraction clamps to 1 and the state becomes STOP, so currentPoint lands
    // exactly on endPoint.
    if (percent >= 1) {
      percent = 1;
      state = MvtState.STOP;
    }
    if (percent > 0) {
      // Example: start x 4, dX 10 and percent 0.25 give x 6.5.
      currentPoint.x = startPoint.x + dX * percent;
      currentPoint.y = startPoint.y + dY * percent;
    }
  }

  @Override
  public String toString() {
    // Only the end point is printed.
    return "x:" + endPoint.x + " y:" + endPoint.y;
  }

}
