/*
 * Draws a single textured quad at a 3D position, using one static mesh shared by every instance.
 * init must create that mesh before any render. lookAt stores the camera-to-decal direction in a
 * static vector. render then rebuilds the quad around the origin, turns it toward that direction
 * about the enabled axes, moves it to the position, and draws it. Decals can also be chained
 * through nextDecal and previousDecal, starting from the sentinel pair made by
 * createDecalListLink.
 */
package net.ce.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.decals.DecalMaterial;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

/** A textured quad drawn with a shared mesh, optionally rotated to face the camera. */
public class GDecal {
	/** the size of a vertex in floats **/
	public final static byte	VERT_SIZE = 5;
	/** the size of the vertices array in floats **/
	public final static int SIZE = 4 * VERT_SIZE;

	/**
	 * Offsets of each vertex's fields in vertices: vertex n starts at (n-1) × 5, followed by x, y,
	 * z, u, v, so U3 is 2 × 5 + 3 = 13.
	 */
	public final static byte X1 = 0 * VERT_SIZE + 0;
	public final static byte Y1 = 0 * VERT_SIZE + 1;
	public final static byte Z1 = 0 * VERT_SIZE + 2;
	public final static byte U1 = 0 * VERT_SIZE + 3;
	public final static byte V1 = 0 * VERT_SIZE + 4;

	public final static byte X2 = 1 * VERT_SIZE + 0;
	public final static byte Y2 = 1 * VERT_SIZE + 1;
	public final static byte Z2 = 1 * VERT_SIZE + 2;
	public final static byte U2 = 1 * VERT_SIZE + 3;
	public final static byte V2 = 1 * VERT_SIZE + 4;

	public final static byte X3 = 2 * VERT_SIZE + 0;
	public final static byte Y3 = 2 * VERT_SIZE + 1;
	public final static byte Z3 = 2 * VERT_SIZE + 2;
	public final static byte U3 = 2 * VERT_SIZE + 3;
	public final static byte V3 = 2 * VERT_SIZE + 4;

	public final static byte X4 = 3 * VERT_SIZE + 0;
	public final static byte Y4 = 3 * VERT_SIZE + 1;
	public final static byte Z4 = 3 * VERT_SIZE + 2;
	public final static byte U4 = 3 * VERT_SIZE + 3;
	public final static byte V4 = 3 * VERT_SIZE + 4;

	/**
	 * A single mesh shared by all decals; each render overwrites its vertices before drawing.
	 */
	protected static Mesh decalMesh;

	protected final static Vector3 TMP = new Vector3();
	protected final static Matrix4 rot = new Matrix4();



	/**
	 * A decal with no size or texture whose render, lookAt and three-float setPosition do nothing.
	 */
	public final static GDecal FAKE = new GDecal(0, 0, null, false, false, false) {
		@Override
		public void setPosition (float x, float y, float z) {
		}

		@Override
		public void render (final ShaderProgram shader, final float elapsed) {
		}

		@Override 
		public void lookAt (G3DScene.GameCam cam) { // Do nothing
		}
	};


	/**
	 * The facing direction is static, so it holds whatever the last lookAt call set, and lookAt
	 * must run for a decal just before its render.
	 */
	static final Vector3	axeForward	= new Vector3();
	static final Vector3	up			= new Vector3(0, 1, 0);
	static final Vector3	right		= new Vector3(1, 0, 0);
	static final Vector3	forward		= new Vector3(0, 0, 1);
	static final Vector3	camPos			= new Vector3();
	public GDecal	nextDecal, previousDecal;

	Vector3 work = new Vector3();
	Vector3 work2 = new Vector3();
	Vector2	v1Tmp	= new Vector2(); 
	Vector2	v2Tmp	= new Vector2();

	protected float[] vertices = new float[GDecal.SIZE];
	protected Vector3 position = new Vector3();
	public Vector2 dimensions = new Vector2();

	protected DecalMaterial material = new DecalMaterial();
	protected boolean updated = false;

	boolean roll;
	boolean pitch;
	boolean yaw;


	/**
	 * Returns a head sentinel already linked to a tail sentinel, so decals can be inserted between
	 * them without null checks.
	 */
	public static GDecal createDecalListLink() {
		GDecal first = new GDecal();
		GDecal last = new GDecal();
		first.nextDecal = last;			
		last.previousDecal = first;
		return first;			
	}

	public GDecal () {		
	}
	
	/** Create a Decal with the given width and height and texture. */
	public GDecal (float width, float height, final Texture texture, boolean roll, boolean pitch, boolean yaw) {
		this.roll = roll;
		this.pitch = pitch;
		this.yaw = yaw;
		this.texture = texture;
		dimensions.x = width;
		dimensions.y = height;
	}

	public Texture texture; 

	public static void init () {
		final VertexAttribute posAttr = new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position");
		final VertexAttribute texAttr = new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord0");
		decalMesh = new Mesh(false, 4, 6, posAttr, texAttr);
		// The six indices over four vertices are drawn by render as a triangle fan.
		decalMesh.setIndices(new short[]{0, 1, 2, 2, 3, 1});
	}

	public void lookAt (G3DScene.GameCam cam) {
		// axeForward becomes the unit vector from the camera to this decal.
		camPos.set(position);
		camPos.sub(cam.position).nor();
		axeForward.set(camPos);			
	}

	/** @param position the position to set */
	public void setPosition (final Vector3 position) {
		this.position.set(position);
		updated = false;
	}

	/** @param x the x coordinate of the position
	 * @param y the y coordinate of the position
	 * @param z the z coordinate of the position */
	public void setPosition (float x, float y, float z) {
		this.position.set(x, y, z);
		updated = false;
	}

	/** @param axis the rotation axis
	 * @param angle the angle in degrees. */
	protected void rotate (final Vector3 axis, float angle) {
		// The rotation is about the origin, so it turns the quad about its own centre only while
		// transformVertices runs it before the translation.
		rot.setToRotation(axis, angle);	
		for (int i = 0; i < vertices.length; i += VERT_SIZE) {
			int j = i + 1, k = i + 2;
			TMP.x = vertices[i];
			TMP.y = vertices[j];
			TMP.z = vertices[k];
			TMP.rot(rot);
			vertices[i] = TMP.x;
			vertices[j] = TMP.y;
			vertices[k] = TMP.z;
		}
	}

	public float angle (Vector2 a, Vector2 reference) {
		// Signed angle in degrees from a to reference, taken from atan2 of the 2D cross and dot
		// products, e.g. a=(1,0) and reference=(0,1) give 90.
		return (float) Math.atan2(a.crs(reference), a.dot(reference)) * MathUtils.radiansToDegrees;
	}


	protected void transformVertices () {
		// Rotations are applied in the order roll, pitch, yaw, each from a 2D projection of
		// axeForward, and only for the axes enabled in the constructor.
		if (roll) {
			v1Tmp.set(1, 0);
			v2Tmp.set(axeForward.x, axeForward.y);
			float roll = angle(v1Tmp, v2Tmp);
			rotate(new Vector3(0,0,1), roll);
		}
		if (pitch) {
			v1Tmp.set(1, 0);
			v2Tmp.set(axeForward.y, axeForward.z);
			float pitch = angle(v1Tmp, v2Tmp);
			// The extra 90 degrees turns the flat quad, built in the XY plane, before the pitch
			// toward the camera is added.
			rotate(new Vector3(1,0,0), 90.f + pitch);
		}
		if (yaw) {
			v1Tmp.set(0, 1);
			v2Tmp.set(axeForward.x, axeForward.z);
			// This is atan2(-x, z) of the facing direction, e.g. axeForward (1,0,0) gives -90, so
			// the quad turns by +90 about Y.
			float yaw = angle(v1Tmp, v2Tmp);
			rotate(new Vector3(0,1,0), -yaw);
		}

		// The translation comes last, so the rotations above act on the centred quad.
		for (int i = 0; i < vertices.length; i += VERT_SIZE) {
			vertices[i]   += position.x;
			vertices[i+1] += position.y;
			vertices[i+2] += position.z;
		}
	}



	public void render (final ShaderProgram shader, final float elapsed) {
		// The vertices are rebuilt from dimensions and position whenever updated is false, which
		// setPosition and resetVertices set.
		if (!updated) {
			resetVertices();
			transformVertices();
		}

		decalMesh.setVertices(vertices);

		shader.setUniformf("u_time", elapsed);

		// Back faces are culled and alpha blending is on for this draw; afterwards depth testing
		// is enabled and culling is switched off again, while blending stays on.
		Gdx.gl.glEnable(GL20.GL_CULL_FACE);
		Gdx.gl.glCullFace(GL20.GL_BACK);				

		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

		// Restarts the shader that the caller already began, after the uniform is set and before
		// the texture is bound.
		shader.end();		
		shader.begin();

		if (texture != null)
			texture.bind(0);
		decalMesh.render(shader, GL20.GL_TRIANGLE_FAN);

		Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);					
		Gdx.gl.glDisable(GL20.GL_CULL_FACE);
	}


	protected void resetVertices () {
		// Corner order is top-left, top-right, bottom-left, bottom-right, with u running from 1 on
		// the left to 0 on the right.
		vertices[U1] = 1f;
		vertices[V1] = 1f;

		vertices[U2] = 0f;
		vertices[V2] = 1f;

		vertices[U3] = 1f;
		vertices[V3] = 0f;

		vertices[U4] = 0f;
		vertices[V4] = 0f;


		// The quad is centred on the origin, e.g. dimensions 4 × 2 give x from -2 to 2 and y from
		// 1 to -1, with z at 0.
		float left = -dimensions.x / 2f;
		float right = left + dimensions.x;
		float top = dimensions.y / 2f;
		float bottom = top - dimensions.y;

		//Resetting the position to 0,0 before transformations
		vertices[X1] = left;
		vertices[Y1] = top;
		vertices[Z1] = 0;

		vertices[X2] = right;
		vertices[Y2] = top;
		vertices[Z2] = 0;

		vertices[X3] = left;
		vertices[Y3] = bottom;
		vertices[Z3] = 0;

		vertices[X4] = right;
		vertices[Y4] = bottom;
		vertices[Z4] = 0;

		updated = false;
	}



	public void setSize(int w, int h) {
		dimensions.set(w, h);
	}


	public float getSizeW() {
		return dimensions.x;
	}
	
	public float getSizeH() {
		return dimensions.y;
	}


	public void computeAngle(Anim3D anim, G3DScene.GameCam cam) {
	}



}
