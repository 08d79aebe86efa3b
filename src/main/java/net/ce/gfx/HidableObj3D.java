package net.ce.gfx;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;

/**
 * A map object that hides itself when it stands between the camera and what the camera looks at
 * (the player). The hiding object is skipped by the level pass (render mode HIDDEN) and kept in
 * inFrontOfCam, which the scene draws afterwards with the ifoc shader.
 */
public class HidableObj3D extends Obj3D {

	public static HidableObj3D inFrontOfCam;

	private static final Ray ray = new Ray();
	private static final Vector3 hit = new Vector3();

	private BoundingBox box;
	private float shownAlpha = -1;

	public HidableObj3D(Mesh clonedMesh, Texture texture) {
		super(clonedMesh, texture);
	}

	/**
	 * Once an object hides the player the chain is switched off, so a frame has one hiding
	 * object at most.
	 */
	@Override
	public Hidder isHidingCam(Hidder hidder, G3DScene.GameCam cam) {
		if (shownAlpha < 0)
			shownAlpha = alpha;
		if (box == null)
			box = mesh.calculateBoundingBox();
		ray.set(cam.position, cam.direction);
		if (Intersector.intersectRayBounds(ray, box, hit)
				&& cam.position.dst2(hit) < cam.position.dst2(cam.target)) {
			alpha = HIDDEN;
			inFrontOfCam = this;
			return HIDDER_OFF;
		}
		alpha = shownAlpha;
		return hidder;
	}
}
