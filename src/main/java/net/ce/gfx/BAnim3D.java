package net.ce.gfx;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.math.MathUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;

import net.ce.BobLoader;
import net.ce.Log;

/**
 * A bone animation: a .bob mesh whose vertices follow the bones of .banim skeleton frames
 * ([animation][frame][bone][12], see BobLoader). Each vertex is the weighted sum of its bones'
 * matrices applied to its bind-pose place; between two frames the matrices are blended. Poses
 * (setPose, getPoseFromFile) are single skeleton frames. The skeleton frames can be shared by
 * several models (a class's characters and equipment); resize only sets the scale applied to the
 * skinned shape, so shared frames are never changed.
 */
public class BAnim3D extends Anim3D {

	/** The skeleton frames as loaded, shared with other models and instances. */
	protected final float[][][][] skull;
	/** skull plus this instance's spare last animation (see rewind). */
	protected float[][][][] frames;
	protected float[][] lastBones;
	/** The skeleton last used to build the shape: blended frame or pose. */
	protected float[][] bones;
	private final int weights;

	public BAnim3D(File bobFile, File animFile, boolean flip, boolean indiced, float shadowBlob) throws IOException {
		this(bobFile, BobLoader.loadSkullAnim(animFile), flip, indiced);
		if (shadow != null)
			shadow.scale = shadowBlob;
	}

	/**
	 * A model animated by parent's skeleton frames.
	 */
	public BAnim3D(File bobFile, BAnim3D parent, boolean flip, boolean indiced) throws IOException {
		this(bobFile, parent.skull, flip, indiced);
		speeds = parent.speeds;
	}

	public BAnim3D(File bobFile, float[][][][] frames, boolean flip, boolean indiced) throws IOException {
		this(BobLoader.loadBob(bobFile, flip, indiced), frames);
	}

	protected BAnim3D(Mesh mesh, float[][][][] skull) {
		this(readVertices(mesh), mesh, skull);
		speeds = new float[frames.length];
		Arrays.fill(speeds, DEFAULT_SPEED);
		try {
			shadow = shadowSingleton.liteClone();
			shadow.alpha = 4f;
		} catch (Exception e) {
			Log.log("Unable to load shadow blob", e, Level.SEVERE);
		}
	}

	private BAnim3D(float[] bind, Mesh mesh, float[][][][] skull) {
		super(bind, mesh, getNumOfWeight(mesh));
		this.weights = getNumOfWeight(mesh);
		this.skull = skull;
		this.frames = Arrays.copyOf(skull, skull.length + 1);
		this.frames[skull.length] = new float[][][]{skull[0][0]};
		this.lastBones = skull[0][0];
		this.bones = new float[skull[0][0].length][12];
	}

	private static float[] readVertices(Mesh mesh) {
		float[] v = new float[mesh.getNumVertices() * mesh.getVertexSize() / 4];
		mesh.getVertices(v);
		return v;
	}

	/**
	 * The first frame of the first animation of a .banim file.
	 */
	public static float[][] getPoseFromFile(File banimFile) throws IOException {
		return BobLoader.loadSkullAnim(banimFile)[0][0];
	}

	@Override
	public BAnim3D getNewLightWeightInstance() {
		BAnim3D a = new BAnim3D(vertices, mesh, skull);
		copyTo(a);
		return a;
	}

	private void copyTo(BAnim3D a) {
		a.texture = texture;
		a.speeds = speeds;
		a.scale = scale;
		a.type = type;
		a.alpha = alpha;
		a.selectable = selectable;
		a.transparent = transparent;
		a.repeat = repeat;
		a.indiced = indiced;
		if (shadow != null) {
			a.shadow = shadow.liteClone();
			a.shadow.alpha = shadow.alpha;
		}
	}

	/**
	 * A copy with its own mesh (an extension worn by one actor).
	 */
	@Override
	public BAnim3D clone() {
		Mesh m = new Mesh(true, mesh.getMaxVertices(), mesh.getMaxIndices(), mesh.getVertexAttributes());
		m.setVertices(vertices);
		if (indices.length > 0)
			m.setIndices(indices);
		BAnim3D a = new BAnim3D(vertices, m, skull);
		copyTo(a);
		a.name = name;
		a.textName = textName;
		return a;
	}

	/**
	 * Only deepClone's rest placement reaches here (transform from the stored vertices): the shape
	 * is rebuilt by the bones at each draw, so nothing is kept.
	 */
	@Override
	public void transform(float x, float y, float z, float rotation, float scale) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.rotation = rotation;
	}

	@Override
	public void resize(float percent) {
		scale = percent;
	}

	/**
	 * Worn as an extension of another bone animation, this model takes its skeleton and placement.
	 */
	@Override
	public void stickTo(Anim3D anim) {
		if (anim instanceof BAnim3D) {
			x = anim.x;
			y = anim.y;
			z = anim.z;
			rotation = anim.rotation;
			lastRotOffset = anim.lastRotOffset;
			skin(((BAnim3D) anim).bones);
			upload();
		}
	}

	@Override
	public float[][] getLastPose(byte anim) {
		return frames[anim][frames[anim].length - 1];
	}

	@Override
	protected void applyPose() {
		bones = pose;
		skin(pose);
	}

	@Override
	public int getAnimCount() {
		return frames.length;
	}

	@Override
	protected void rewind(int idx) {
		animIdx = frames.length - 1;
		frames[animIdx][0] = frames[idx][0];
	}

	@Override
	protected boolean isSingleFrame(int animIdx) {
		return frames[animIdx].length == 1;
	}

	@Override
	protected void updateLastFrame() {
		lastBones = frames[animIdx][frameIdx];
	}

	@Override
	protected void slowAnimate(float percent) {
		float[][] next = frames[animIdx][nextFrameIdx];
		if (bones == pose || bones.length != lastBones.length)
			bones = new float[lastBones.length][12];
		for (int b = 0; b < bones.length; b++)
			for (int k = 0; k < 12; k++)
				bones[b][k] = lastBones[b][k] + (next[b][k] - lastBones[b][k]) * percent;
		skin(bones);
	}

	@Override
	protected int getFrameCount(int idx) {
		return frames[idx].length;
	}

	/**
	 * Builds lastInterpolatedFrame from the bind-pose vertices and the given skeleton, scaled,
	 * turned by rotation + lastRotOffset and offset by x, y, z.
	 */
	protected void skin(float[][] skeleton) {
		float cos = MathUtils.cosDeg(rotation + lastRotOffset), sin = MathUtils.sinDeg(rotation + lastRotOffset);
		int n = lastInterpolatedFrame.length / 6;
		for (int v = 0; v < n; v++) {
			int s = v * VERT_ATTR_SIZE;
			float px = 0, py = 0, pz = 0, nx = 0, ny = 0, nz = 0;
			for (int w = 0; w < Math.max(weights, 1); w++) {
				float[] m = skeleton[weights == 0 ? 0 : (int) vertices[s + 8 + 2 * w]];
				float wt = weights == 0 ? 1f : vertices[s + 9 + 2 * w];
				float vx = vertices[s], vy = vertices[s + 1], vz = vertices[s + 2];
				float wx = vertices[s + 3], wy = vertices[s + 4], wz = vertices[s + 5];
				px += wt * (m[0] * vx + m[1] * vy + m[2] * vz + m[3]);
				py += wt * (m[4] * vx + m[5] * vy + m[6] * vz + m[7]);
				pz += wt * (m[8] * vx + m[9] * vy + m[10] * vz + m[11]);
				nx += wt * (m[0] * wx + m[1] * wy + m[2] * wz);
				ny += wt * (m[4] * wx + m[5] * wy + m[6] * wz);
				nz += wt * (m[8] * wx + m[9] * wy + m[10] * wz);
			}
			px *= scale;
			py *= scale;
			pz *= scale;
			int d = v * 6;
			lastInterpolatedFrame[d] = px * cos - pz * sin + x;
			lastInterpolatedFrame[d + 1] = py + y;
			lastInterpolatedFrame[d + 2] = px * sin + pz * cos + z;
			lastInterpolatedFrame[d + 3] = nx * cos - nz * sin;
			lastInterpolatedFrame[d + 4] = ny;
			lastInterpolatedFrame[d + 5] = nx * sin + nz * cos;
		}
	}
}
