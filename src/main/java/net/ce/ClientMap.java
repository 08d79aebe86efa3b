/*
 * Loads the placed meshes of a map and answers ground queries on a grid of 5-unit cells.
 * loadClient builds one instance per ClassMapper and then discards the shared templates.
 * isShadowed and the findFarestPoint walks read each cell's collider index from matrix. The walks
 * step along the ground until the height jumps too far or no collider is found. The directional
 * and endpoint queries aim at a target, let fixEndPoint fill the static horizCoord, and hand the
 * result back in the shared coord vector, so each query overwrites the previous one.
 */
package net.ce;

import com.badlogic.gdx.math.Vector3;

import java.util.HashMap;

import net.ce.gfx.GroundObj3D;
import net.ce.gfx.HidableObj3D;
import net.ce.gfx.Obj3D;
import net.ce.gfx.PulsedObj3D;
import net.ce.gfx.UVSlideObj3D;
import net.ce.gfx.WaterObj3D;

public class ClientMap extends Map {

  /**
   * Distance each Setter's minimize moves the working point back along its own direction.
   */
  public final static float MIN = 2.6f;

  /**
   * Scratch object used only to turn a mesh's selectable parameter into a variant id before any
   * instance exists.
   */
  private static final Obj3D workObj = new Obj3D();

  /**
   * Static output buffer that fixEndPoint fills; every ClientMap writes into this same instance.
   */
  public final static Coord horizCoord = new Coord();

  public Obj3D[] meshes;
  /**
   * Zone lists indexed from 1; loadClient leaves index 0 null.
   */
  public short[][] meshZone;

  /**
   * Working point shared by all Setters and returned by the endpoint queries, so callers always
   * get this same vector and a later call overwrites an earlier result.
   */
  private final Vector3 coord = new Vector3();

  /**
   * One compass direction: set places coord i units from (x, y) along it, minimize steps back by
   * MIN, and getTeta gives its heading in radians, from 0 for south through π/2 for east to π for
   * north.
   */
  interface Setter {
    void set(int i, float x, float y);

    void minimize();

    float getTeta();
  }

  Setter north = new Setter() {

    private final float teta = 3.1415927f;

    @Override
    public void set(int i, float x, float y) {
      coord.x = i + x;
      coord.z = y;
    }

    @Override
    public void minimize() {
      coord.x -= MIN;
    }

    @Override
    public float getTeta() {
      return teta;
    }
  };

  Setter south = new Setter() {

    private final float teta = 0;

    @Override
    public void set(int i, float x, float y) {
      coord.x = x - i;
      coord.z = y;

    }

    @Override
    public void minimize() {
      coord.x += MIN;
    }

    @Override
    public float getTeta() {
      return teta;
    }
  };

  Setter east = new Setter() {

    private final float teta = 1.5707964f;

    @Override
    public void set(int i, float x, float y) {
      coord.x = x;
      coord.z = i + y;
    }

    @Override
    public void minimize() {
      coord.z -= MIN;
    }

    @Override
    public float getTeta() {
      return teta;
    }
  };

  Setter west = new Setter() {

    private final float teta = -1.5707964f;

    @Override
    public void set(int i, float x, float y) {
      coord.x = x;
      coord.z = y - i;
    }

    @Override
    public void minimize() {
      coord.z += MIN;
    }

    @Override
    public float getTeta() {
      return teta;
    }
  };

  /**
   * Diagonal setters move i along both axes, so an offset of 5 puts coord about 7.07 away from the
   * start.
   */
  Setter ne = new Setter() {

    private final float teta = 2.3561945f;

    @Override
    public void set(int i, float x, float y) {
      coord.x = i + x;
      coord.z = i + y;
    }

    @Override
    public void minimize() {
      coord.x -= MIN;
      coord.z -= MIN;
    }

    @Override
    public float getTeta() {
      return teta;
    }
  };

  Setter nw = new Setter() {

    private final float teta = -2.3561945f;

    @Override
    public void set(int i, float x, float y) {
      coord.x = i + x;
      coord.z = y - i;
    }

    @Override
    public void minimize() {
      coord.x -= MIN;
      coord.z += MIN;
    }

    @Override
    public float getTeta() {
      return teta;
    }
  };

  Setter se = new Setter() {

    private final float teta = 0.7853982f;

    @Override
    public void set(int i, float x, float y) {
      coord.x = x - i;
      coord.z = i + y;
    }

    @Override
    public void minimize() {
      coord.x += MIN;
      coord.z -= MIN;
    }

    @Override
    public float getTeta() {
      return teta;
    }
  };

  Setter sw = new Setter() {

    private final float teta = -0.7853982f;

    @Override
    public void set(int i, float x, float y) {
      coord.x = x - i;
      coord.z = y - i;
    }

    @Override
    public void minimize() {
      coord.x += MIN;
      coord.z += MIN;
    }

    @Override
    public float getTeta() {
      return teta;
    }
  };

  /**
   * Last accepted point of a walk; both findFarestPoint variants return this field itself rather
   * than a copy.
   */
  final Vector3 lastCoord = new Vector3();
  final Vector3 lastCoordCopy = new Vector3();
  float lastHeight;

  /**
   * Builds one Obj3D per ClassMapper, in input order, loading each distinct model once and turning
   * it into the subclass that matches its variant id, then copies the zone lists shifted up by
   * one.
   */
  public void loadClient(ClassMapper[] _meshes, short[][] meshZone) {

    System.gc();

    this.meshes = new Obj3D[_meshes.length];

    int idx = 0;

    HashMap<String, Obj3D> objMap = new HashMap<>();

    for (ClassMapper cm : _meshes) {
      // Entries with the same clazz string reuse the template loaded for the first one.
      Obj3D objInCache = objMap.get(cm.clazz);
      if (objInCache == null) {
        // The asset name is the clazz cut at its first dot, so "rock.v2" loads asset "rock".
        String name = cm.clazz.replaceAll("\\..*", "");
        try {
          objInCache = Obj3D.loadFrom3da(CE.getAsset3DAHandler(name));
          objMap.put(cm.clazz, objInCache);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      Obj3D obj;

      // The variant id depends on the selectable parameter and is read through the scratch object.
      workObj.selectable = cm.params[5];
      int derivateId = workObj.getDerivatedObjId();
      // Ids 1 to 5 turn the template into a specialised subclass; any other id gives a plain
      // clone.
      switch (derivateId) {
      case 1:
        obj = objInCache.mutate(PulsedObj3D.class);
        break;
      case 2:

        obj = objInCache.mutate(UVSlideObj3D.class);
        if (cm.clazz.startsWith("add16_ball"))
          ((UVSlideObj3D) obj).hard = true;
        break;

      case 3:
        obj = objInCache.mutate(WaterObj3D.class);
        break;

      case 4:
        obj = objInCache.mutate(GroundObj3D.class);
        break;

      case 5:
        obj = objInCache.mutate(HidableObj3D.class);
        break;

      default:
        obj = objInCache.clone();
      }

      // params holds, in order, x, y, z, scale, rotation, selectable and alpha.
      obj.x = cm.params[0];
      obj.y = cm.params[1];
      obj.z = cm.params[2];
      obj.scale = cm.params[3];
      obj.rotation = cm.params[4];
      obj.light = true;
      obj.selectable = cm.params[5];
      obj.alpha = cm.params[6];

      this.meshes[idx++] = obj;
    }

    // Templates only serve as sources for mutate and clone, so once every instance exists, the
    // texture cache is cleared and each template's mesh is disposed.
    Obj3D.textureCache.clear();

    System.gc();

    for (Obj3D o : objMap.values()) {
      o.disposeMesh();
    }
    objMap.clear();
    System.gc();

    // zones are shifted by one, index 0 stays empty
    this.meshZone = new short[meshZone.length + 1][];
    for (int i = 0; i < meshZone.length; i++)
      this.meshZone[i + 1] = meshZone[i];
  }

  /**
   * Rounds the point to its 5-unit cell (x = 12 gives 2.4, so cell 2) and asks that cell's
   * collider. It returns false outside the grid or on a cell without a collider.
   */
  public boolean isShadowed(float x, float z, float height) {

    int X = Math.round(x / 5.0f);
    int Y = Math.round(z / 5.0f);

    boolean ret = false;

    if (X >= 0 && Y >= 0 && X < matrix.length && Y < matrix[X].length) {

      // The second byte of a cell holds the collider index plus one, so zero or below means no
      // collider.
      byte col = matrix[X][Y][1];

      if (col > 0) {
        ret = colliders[col - 1].isShadowed(height);
      }

    }

    return ret;
  }

  /**
   * Walks from (x, y) along the setter in 2.5-unit increments truncated to int offsets 0, 2, 5, 7,
   * 10 and so on, carrying the ground height in lastHeight.
   */
  private Vector3 findFarestPoint(Setter setter, float x, float y, float height) {

    lastHeight = height;

    coord.x = x;
    coord.z = y;

    lastCoord.set(coord);

    float i = 0;

    do {

      setter.set((int) i, x, y);

      int X = Math.round(coord.x / 5.0f);
      int Y = Math.round(coord.z / 5.0f);

      // The walk ends on leaving the grid or reaching a cell with no collider.
      if (X < 0 || X >= matrix.length || Y < 0 || Y >= matrix[0].length || matrix[X][Y][1] <= 0)
        break;

      float z = collides(matrix[X][Y][1] - 1, coord.x, lastHeight, coord.z);
      // A height of -8 or less ends the walk. A jump over 6 also ends it, except at offset 0,
      // where the walk moves on without taking the new height.
      if (z > -8.0f) {

        if (Math.abs(z - lastHeight) <= 6.0f) {
          lastHeight = z;
          lastCoord.set(coord);
        } else if (i != 0f)
          break;

        i += 2.5f;

      } else
        break;

    } while (true);

    return lastCoord;
  }

  /**
   * Allows a height change of up to 6 per step.
   */
  public Vector3 findFarestPoint(Location from, Location to) {

    return findFarestPoint(from, to, 6.0f);

  }

  /**
   * Moves from `from` toward `to` in steps about 2.5 long. Each accepted step stores x, the
   * collider height and z in lastCoord. The walk stops at the first off-grid cell, empty cell,
   * height at or below -8, or height change over maxSlope.
   */
  public Vector3 findFarestPoint(Location from, Location to, float maxSlope) {

    float x = from.x;
    float y = from.z;
    float h = from.y;

    lastCoord.set(x, h, y);

    float dx = to.x - x;
    float dy = to.z - y;

    // For a 10-unit trip stepNum is 4, so dx and dy shrink to 2.5 units per step.
    float stepNum = (float) Math.sqrt(dx * dx + dy * dy) / 2.5f;

    dx /= stepNum;
    dy /= stepNum;

    int i = 0;

    // i counts accepted steps, so up to floor(stepNum) + 1 steps are tried; for 10 units that is
    // five, the last landing 12.5 from the start.
    while (i <= stepNum) {

      x += dx;

      y += dy;
      int X = Math.round(x / 5.0f);
      int Y = Math.round(y / 5.0f);

      if (X >= 0 && X < matrix.length && Y >= 0 && Y < matrix[0].length && matrix[X][Y][1] > 0) {

        int coldID = matrix[X][Y][1] - 1;

        h = collides(coldID, x, lastCoord.y, y);

        // colliders lying at the lowest height get a tighter slope limit
        if (colliders[coldID].height == -8.0f) {
          // The tighter limit stays for the rest of this walk, since maxSlope is never restored.
          maxSlope = 3f;
        }

        if (h > -8.0f) {

          if (Math.abs(h - lastCoord.y) <= maxSlope) {
            lastCoord.set(x, h, y);
            i++;
          } else
            break;

        } else
          break;

      } else
        break;

    }

    return lastCoord;
  }

  /**
   * Uses the setter for dir only for its heading. It aims at a point 1000 units away, rotated by
   * the camera angle, and lets fixEndPoint write the end point into horizCoord. An unmatched dir
   * returns null.
   */
  public Vector3 getFarthestPoint4DirectionAccordingToCamRotation(float wfromX, float wfromY, float height,
      PovDir dir, float camAngle) {

    Setter set;

    switch (dir) {
    case north:
      set = north;
      break;
    case south:
      set = south;
      break;
    case east:
      set = east;
      break;
    case west:
      set = west;
      break;

    case northEast:
      set = ne;
      break;
    case northWest:
      set = nw;
      break;
    case southEast:
      set = se;
      break;
    case southWest:
      set = sw;
      break;

    default:
      return null;
    }

    // For north with camAngle 0, alpha is π/2, so the target becomes (wfromX + 1000, wfromY).
    float alpha = (float) (set.getTeta() - camAngle - 1.5707963267948966);
    float toX = (float) Math.sin(alpha) * 1000.0f + wfromX;
    float toY = (float) Math.cos(alpha) * 1000.0f + wfromY;

    fixEndPoint(wfromX, wfromY, height, toX, toY, horizCoord);

    // clamp negative coordinates to zero
    if (horizCoord.x < 0)
      horizCoord.x = 0;
    if (horizCoord.y < 0)
      horizCoord.y = 0;

    // horizCoord keeps height in z and the second ground axis in y, so these are swapped into the
    // Vector3's y and z.
    coord.set(horizCoord.x, horizCoord.z, horizCoord.y);
    return coord;

  }

  /**
   * Same as the directional query but with an explicit target, returning the shared coord.
   */
  public Vector3 getEndPoint(float fromX, float fromY, float toX, float toY, float height) {

    fixEndPoint(fromX, fromY, height, toX, toY, horizCoord);

    // clamp negative coordinates to zero
    if (horizCoord.x < 0)
      horizCoord.x = 0;
    if (horizCoord.y < 0)
      horizCoord.y = 0;

    coord.set(horizCoord.x, horizCoord.z, horizCoord.y);
    return coord;

  }

}
