/*
 * Turns a decal toward the camera. computeAngle derives a facing angle in the ground plane and a
 * tilt from the camera's ground distance. transformVertices applies three rotations to the vertex
 * array and then adds the position. The vertex array is walked in strides of five, with the first
 * three floats of each stride read as x, y and z. The static temporaries are shared by all
 * instances.
 */
package net.ce.gfx;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

public class GFaceDecal extends GDecal {
    public static final Vector3 v1 = new Vector3();
    public static final Vector3 v2 = new Vector3();
    static final Vector2 vec2Tmp = new Vector2();
    static final Vector3 vec3Tmp = new Vector3();

    float facingAngle;
    float auxAngle;
    float tiltAngle;
    G3DScene.GameCam camera;

    public GFaceDecal(float width, float height, Texture texture, boolean roll, boolean pitch, boolean yaw) {
        super(width, height, texture, roll, pitch, yaw);
    }

    public GFaceDecal() {

    }

    public void lookAt(G3DScene.GameCam cam) {
        camPos.set(position);
        axeForward.set(camPos);
        this.camera = cam;
    }

    public void computeAngle(Anim3D object, G3DScene.GameCam cam) {
        // The angle is taken between the camera-to-object direction in x-z and (0, -1), then
        // negated.
        facingAngle = -angle(new Vector2(object.x - cam.position.x, object.z - cam.position.z), new Vector2(0, -1));

        float dX = (object.x - cam.position.x);
        float dZ = (object.z - cam.position.z);
        double distance = Math.sqrt(dX * dX + dZ * dZ);

        // Tilt drops one degree per unit of ground distance: distance 30 gives 60, and distance 0
        // gives 90.
        tiltAngle = (float) (90 - distance);
    }

    /**
     * Rotates each vertex about the vertical axis by turning its (x, z) pair as a 2D vector.
     */
    protected void rotateUP(float angle) {
        for (int i = 0; i < vertices.length; i += 5) {
            vec2Tmp.set(vertices[i], vertices[i + 2]);
            vec2Tmp.rotate(angle);
            vertices[i] = vec2Tmp.x;
            vertices[i + 2] = vec2Tmp.y;
        }
    }

    /**
     * The rotation axis is the first vertex's x and z with y set to zero.
     */
    protected void rotateLeft(float angle) {
        int idx = 0;

        v1.set(vertices[idx], 0, vertices[2]);

        vec3Tmp.set(v1.x, v1.y, v1.z);
        rot.setToRotation(vec3Tmp, angle);

        for (int i = 0; i < vertices.length; i += 5) {
            TMP.x = vertices[i];
            TMP.y = vertices[i + 1];
            TMP.z = vertices[i + 2];

            TMP.rot(rot);

            vertices[i] = TMP.x;
            vertices[i + 1] = TMP.y;
            vertices[i + 2] = TMP.z;
        }
    }

    /**
     * The axis is the normalized cross product of the first two vertices, the normal of the plane
     * they span through the origin; crs also overwrites v1.
     */
    protected void rotateYaw(float angle) {
        int idx = 0;

        v1.set(vertices[idx], vertices[idx + 1], vertices[idx + 2]);
        v2.set(vertices[idx + 5], vertices[idx + 6], vertices[idx + 7]);


        vec3Tmp.set(v1.crs(v2)).nor();

        rot.setToRotation(vec3Tmp, angle);

        for (int i = 0; i < vertices.length; i += 5) {
            TMP.x = vertices[i];
            TMP.y = vertices[i + 1];
            TMP.z = vertices[i + 2];

            TMP.rot(rot);

            vertices[i] = TMP.x;
            vertices[i + 1] = TMP.y;
            vertices[i + 2] = TMP.z;
        }

    }

    /**
     * Rotations act about the origin, so the translation by position must come last. Yaw uses the
     * opposite sign of facingAngle, so 30 becomes -30 and -30 becomes 30.
     */
    protected void transformVertices() {
        rotateUP(facingAngle);
        rotateLeft(tiltAngle);

        if (facingAngle > 0)
            rotateYaw(-Math.abs(facingAngle));
        else
            rotateYaw(Math.abs(facingAngle));

        for (int i = 0; i < vertices.length; i += 5) {
            vertices[i] += position.x;
            vertices[i + 1] += position.y;
            vertices[i + 2] += position.z;
        }
    }
}
