/*
 * Turns mouse and keyboard input into camera control and object selection for a 3D scene. Dragging
 * with the right button orbits the camera around lookAt. A left click picks the nearest Obj3D in
 * the selectable list and toggles it in selectedObjs. Arrow keys only set a walk mode; an outside
 * caller must call walk each frame to move the camera, and any key release stops it. Other keys
 * set public flags for other code to read, or adjust height, speed and field of view.
 */
package net.ce.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;

import java.util.LinkedList;
import java.util.List;

public class GCamController extends InputAdapter {

	public enum WalkMode {
		AHEAD, BACK, LEFT, RIGHT, STAY
	}

	protected int button;

	public PerspectiveCamera cam;
	/**
	 * Candidates for left-click picking; setSelectableObj stores the caller's list itself, and
	 * touchDown may remove an entry from it and put that entry back.
	 */
	protected List<Obj3D> selectables;
	public float speed;
	protected float walkTimer;

	protected WalkMode walk = WalkMode.STAY;

	protected Vector3 intersection = new Vector3();

	public LinkedList<Obj3D> selectedObjs = new LinkedList<Obj3D>();
	public Obj3D lastSelected = null;
	/**
	 * These flags are set by the C, I, N and S keys; only skipNext is cleared in this class, after
	 * the next pick.
	 */
	public boolean copySelected = false;
	public boolean infoSelected = false;
	public boolean skipNext = false;
	public boolean showColliders = false;

	public void setSelectableObj(List<Obj3D> selectables) {
		this.selectables = selectables;
	}

	public GCamController(PerspectiveCamera cam) {
		super();
		this.cam = cam;
	}

	Vector2 tCurr = new Vector2();
	Vector2 last = new Vector2();
	public Vector2 delta = new Vector2();
	Vector2 currWindow = new Vector2();
	Vector2 lastWindow = new Vector2();
	Vector3 curr3 = new Vector3();
	Vector3 delta3 = new Vector3();
	Plane lookAtPlane = new Plane(new Vector3(0, 1, 0), 0f);
	Matrix4 rotMatrix = new Matrix4();
	Vector3 xAxis = new Vector3(1, 0, 0);
	Vector3 yAxis = new Vector3(0, 1, 0);
	Vector3 point = new Vector3();
	/**
	 * The centre of the orbit and the target for walking; walk and moveTo shift it together with
	 * the camera, so the view direction is kept.
	 */
	public Vector3 lookAt = new Vector3();
	enum TransformMode {
		Rotate, Translate, Zoom, None
	}
	/**
	 * A right press switches this to Rotate and a right release to None; touchDragged acts only in
	 * the matching mode.
	 */
	TransformMode mode = TransformMode.Translate;
	boolean translated = false;
	public Vector3 inter = new Vector3();

	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {

		// Stored because touchDragged receives no button, and it must know whether the right
		// button is held.
		this.button = button;
		
		if (button == Buttons.RIGHT) {
			mode = TransformMode.Rotate;
			last.set(x, y);
			tCurr.set(x, y);			
		}
		else if (button == Buttons.LEFT) {
			if (selectables != null) {
				Ray pickRay = cam.getPickRay(Gdx.input.getX(), Gdx.input.getY());
				Obj3D temp = null;
				int idx=0;
				// With skipNext, the nearest hit is taken out first, so the second pick finds the
				// object behind it.
				if (skipNext) {
					temp = G3DScene.getClosestIntersection(pickRay, selectables, inter);
					if (temp != null) {
						idx = selectables.indexOf(temp);
						selectables.remove(idx);
					}
				}
				Obj3D pickObj = G3DScene.getClosestIntersection(pickRay, selectables, inter);
					
				if (pickObj != null) {
					// Clicking an already selected object deselects it, but it still becomes
					// lastSelected.
					if (selectedObjs.contains(pickObj)) {
						lastSelected = pickObj;
						selectedObjs.remove(pickObj);
					}
					else {
						selectedObjs.add(pickObj);
						lastSelected = pickObj;
					}
				}
				if (skipNext) {
					skipNext = false;
					if (temp != null) {
						// Puts the skipped object back at its old index, so the order of the list
						// is unchanged after the pick.
						if (idx == selectables.size()) {
							selectables.add(temp);
						}
						else {
							selectables.add(idx, temp);
							
						}
					}
				}
			}
		}
		return true;
	}

	@Override
	public boolean touchUp(int x, int y, int pointer, int button) {
		if (button == Buttons.RIGHT) {
			mode = TransformMode.None;
		}
		return true;
	}

	@Override
	public boolean touchDragged(int x, int y, int pointer) {

		if (button == Buttons.RIGHT) {
			// Only the first pointer rotates, so extra touches do not disturb the orbit.
			if (pointer != 0)
				return false;

			delta.set(x, y).sub(last);

			if (mode == TransformMode.Rotate) {
				// point is the camera's offset from lookAt; it is rotated and then added back to
				// lookAt.
				point.set(cam.position).sub(lookAt);

				
				// Screen y grows downward, so a negative last.y - y means the mouse moved down. At
				// height 11 or more only that direction tilts; at height 0 or below only the
				// opposite does. This keeps the pitch within that band.
				if ((cam.position.y < 11 || last.y - y < 0) && (cam.position.y > 0 || last.y - y > 0)) {
					// The tilt axis is horizontal and perpendicular to the view direction,
					// normalised so the rotation is not scaled.
					xAxis.set(cam.direction).crs(yAxis);
					xAxis.nor();
					// The angle is in degrees: a 10-pixel vertical drag tilts by 2 degrees, and a
					// 10-pixel drag to the right yaws by -2 degrees below.
					rotMatrix.setToRotation(xAxis, delta.y / 5);
					point.mul(rotMatrix);
				}

				rotMatrix.setToRotation(yAxis, -delta.x / 5);
				point.mul(rotMatrix);
				cam.position.set(point.add(lookAt));
				
				// Re-aims the camera at lookAt, because rotating the position alone leaves the old
				// direction.
				cam.lookAt(lookAt.x, lookAt.y, lookAt.z);
			}

			
			if (mode == TransformMode.Zoom) {
				cam.fieldOfView -= delta.y / -10;
			}
			if (mode == TransformMode.Translate) {
				tCurr.set(x, y);

				translated = true;
				}
			cam.update();
			last.set(x, y);
		}

		return true;
	}

	@Override
	public boolean keyTyped(char character) {
		return super.keyTyped(character);
	}

	/**
	 * Returns true only on frames where a step was taken; speed is the minimum number of seconds
	 * between steps.
	 */
	public boolean walk(float speed) {
		float dt = Gdx.graphics.getDeltaTime();
		walkTimer += dt;

		if (walk != WalkMode.STAY && walkTimer > speed) {
			// A quarter of the horizontal offset to lookAt gives the forward step, e.g. lookAt 8
			// units ahead along x moves both the camera and lookAt 2 units. Height is unchanged.
			float x = (lookAt.x - cam.position.x);
			float y = (lookAt.z - cam.position.z);
			x = x / 4;
			y = y / 4;
			switch (walk) {
			case BACK:
				cam.translate(-x, 0, -y);
				lookAt.x -= x;
				lookAt.z -= y;
				break;
			case RIGHT:
				// direction × up points to the camera's right, so RIGHT subtracts it and moves one
				// unit left, and LEFT moves right.
				side.set(cam.direction).crs(cam.up).nor();
				cam.position.sub(side);
				lookAt.sub(side);
				break;
			case LEFT:
				side.set(cam.direction).crs(cam.up).nor();
				cam.position.add(side);
				lookAt.add(side);
				break;
			case AHEAD:
				cam.translate(x, 0, y);
				lookAt.x += x;
				lookAt.z += y;
				break;
			default:
				break;
			}

			walkTimer = 0f;
			return true;
		}

		return false;
	}

	@Override
	public boolean keyDown(int keycode) {

		// The LEFT and RIGHT keys set the opposite-named modes, and with the signs in walk this
		// moves the camera toward the pressed key's side.
		switch (keycode) {
		case Keys.UP:
			walk = WalkMode.AHEAD;
			break;
		case Keys.LEFT:
			walk = WalkMode.RIGHT;
			break;
		case Keys.RIGHT:
			walk = WalkMode.LEFT;
			break;
		case Keys.DOWN:
			walk = WalkMode.BACK;
			break;
		// E and D raise and lower the camera by 5 without moving lookAt, so the view also tilts at
		// the next lookAt or orbit.
		case Keys.E:
			cam.position.y += 5;
			break;
		case Keys.D:
			cam.position.y -= 5;
			break;
		case Keys.PLUS:
			speed +=0.05;
			break;
		case Keys.MINUS:
			// The speed never drops to 0.05 or below through this key; from 0.1 it goes to about
			// 0.05 and then stops.
			if(speed>0.05)
				speed -=0.05;
			break;
		case Keys.C:
			copySelected = true;
			break;
		case Keys.I:
			infoSelected = true;
			break;
		case Keys.N:
			skipNext = true;
			break;
		case Keys.S:
			// Records in inter where the mouse ray meets the ground plane y=0, for whoever reads
			// showColliders.
			Ray ray = cam.getPickRay(Gdx.input.getX(), Gdx.input.getY());
			Plane p = new Plane(new Vector3(0, 1, 0), new Vector3(0, 0, 0));
			Intersector.intersectRayPlane(ray, p, inter);
			showColliders = true;
			break;
		case Keys.A:
			// A selects every selectable object, replacing the current selection.
			selectedObjs.clear();
			if (selectables != null)
			for (Obj3D obj : selectables) {
				selectedObjs.add(obj);
			}
		}

		return super.keyDown(keycode);
	}

	@Override
	public boolean keyUp(int keycode) {
		// Releasing any key, not only an arrow key, stops walking.
		walk = WalkMode.STAY;
		return super.keyUp(keycode);
	}

	@Override
	public boolean scrolled(float amountX, float amountY) {

		// Narrowing needs a field of view above 10 and widening needs one below 150; one step can
		// still go slightly past either bound.
		if (cam.fieldOfView > 10 || amountY > 0) {
			if (cam.fieldOfView < 150 || amountY < 0) {
				// The change is amountY × deltaTime × 100, e.g. one scroll notch at 0.016 s per
				// frame widens the view by 1.6 degrees.
				cam.fieldOfView -= (-amountY * Gdx.graphics.getDeltaTime()) * 100;
			}
		}

		cam.update();
		return true;
	}

	/**
	 * Moves the camera so its x and z equal the given x and y, and shifts lookAt by the same
	 * amount to keep the heading.
	 */
	public void moveTo(int x, int y) {
		float dX = x - cam.position.x;
		float dY = y - cam.position.z;
		cam.translate(dX, 0, dY);
		lookAt.add(dX, 0, dY);
	}
	final Vector3 side = new Vector3();

	public WalkMode getWalk() {
		return walk;
	}
	
	public int getButton(){
		return button;
	}
}
