package net.ce.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.MathUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import net.britenix.CallBack;
import net.ce.CE;
import net.ce.Location;

/**
 * A keyframe animation of a mesh. Time advances by frames: each frame lasts 1 / speeds[animIdx]
 * seconds (or the run lasts setDuration seconds), and the shown shape is the last frame reached
 * blended toward the next one by the elapsed fraction (slowAnimate). Subclasses hold the frame
 * data through the protected hooks; this class holds float frames of six values per vertex
 * (position x, y, z, then normal x, y, z), as AnimLoader reads them from a .anim file.
 * Instances from getNewLightWeightInstance share the mesh: each one writes its own shape into the
 * mesh just before it is drawn. Every frame array has one spare last animation that rewind uses.
 */
public class Anim3D extends Obj3D {

	public static final byte SHADOW_OFF = 0;
	public static final byte SHADOW_ON = 1;

	/**
	 * The shadow blob every animation copies (shadow.3da in the asset home), set by initAnimCtx.
	 */
	public static Obj3D shadowSingleton;

	/** Frames per second when a model gives none. */
	static final float DEFAULT_SPEED = 8f;

	public int animIdx;
	protected int frameIdx;
	protected int nextFrameIdx;
	protected float[] lastInterpolatedFrame;
	protected float lastRotOffset;
	protected boolean loop = true;
	protected boolean ended;
	public float[] speeds;
	public Obj3D shadow;
	public byte shadowPolicy = SHADOW_ON;

	public boolean lock;
	public boolean isInView = true;
	public boolean forceAnim;
	public boolean frozen;
	public boolean fixIdlingPlayerPosition;
	public boolean transparent;
	/** Seconds spent in the current frame. */
	public float delta;
	public float elapsed;
	public boolean[] extVisibility;

	public Anim3D nextAnim, previousAnim;
	public Anim3D nextDecalOverlay, previousDecalOverlay;
	public Anim3D nextHalo, previousHalo;

	protected float[][][] animFrames;
	protected float[] lastFrame;
	/** A pose set by setPose, kept until the next run. */
	protected float[][] pose;

	private Extension3D[] extensions;
	private final Obj3D[] linked = new Obj3D[4];
	private CallBack callback;
	private boolean started, inhibited;
	private float duration, percent, xyRatio = 1f;
	/** Animation a smooth transition leads to, or -1. */
	private int smoothTarget = -1;
	private boolean smoothLoop;
	private float smoothTime;
	/** Animation and frame a weak run returns to, or -1. */
	private int weakReturn = -1, weakFrame;
	private boolean weakLoop;

	public Anim3D() {
		super();
	}

	public Anim3D(Mesh mesh, Texture texture) {
		super(mesh, texture);
		initBuffers();
	}

	/**
	 * Builds an animation on vertices given apart from the mesh (so instances can share both),
	 * with numOfWeight bone weights per vertex.
	 */
	protected Anim3D(float[] vertices, Mesh mesh, int numOfWeight) {
		super(vertices, mesh, null);
		setOffsets(numOfWeight);
		initBuffers();
	}

	private void initBuffers() {
		verticesBuffer = vertices.clone();
		lastInterpolatedFrame = new float[mesh.getNumVertices() * 6];
	}

	/**
	 * Loads the shared animation context: the shadow blob from shadow.3da in the asset home.
	 */
	public static void initAnimCtx() throws FileNotFoundException {
		FileHandle fh = CE.getAsset3DAHandler("shadow");
		if (!fh.exists())
			throw new FileNotFoundException(fh.path());
		try {
			shadowSingleton = Obj3D.loadFrom3da(fh);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw (FileNotFoundException) new FileNotFoundException(fh.path()).initCause(e);
		}
	}

	public static void disposeAnimCtx() {
		if (shadowSingleton != null) {
			shadowSingleton.dispose();
			shadowSingleton = null;
		}
	}

	/**
	 * A head and tail sentinel linked through nextDecalOverlay/previousDecalOverlay.
	 */
	public static Anim3D createOverlayLinkedList() {
		Anim3D head = new Anim3D();
		Anim3D tail = new Anim3D();
		head.nextDecalOverlay = tail;
		tail.previousDecalOverlay = head;
		return head;
	}

	/**
	 * A head and tail sentinel linked through nextHalo/previousHalo.
	 */
	public static Anim3D getHaloLinkList() {
		Anim3D head = new Anim3D();
		Anim3D tail = new Anim3D();
		head.nextHalo = tail;
		tail.previousHalo = head;
		return head;
	}

	/**
	 * Head (true) or tail (false) of an animation list linked through nextAnim/previousAnim. A head
	 * makes its tail, kept in lastSentinel; the tail's nextAnim stays null.
	 */
	public static class AnimSentinel extends Anim3D {
		public Anim3D lastSentinel;

		public AnimSentinel(boolean first) {
			if (first) {
				lastSentinel = new AnimSentinel(false);
				nextAnim = lastSentinel;
				lastSentinel.previousAnim = this;
			}
		}
	}

	/**
	 * Head or tail of a list linked through nextActionable/prevActionable, as AnimSentinel.
	 */
	public static class ActionnableSentinel extends Obj3D {
		public Obj3D lastSentinel;

		public ActionnableSentinel(boolean first) {
			if (first) {
				lastSentinel = new ActionnableSentinel(false);
				nextActionable = lastSentinel;
				lastSentinel.prevActionable = this;
			}
		}
	}

	/**
	 * Head or tail of a list linked through nextSelectableObj/previousSelectableObj, as
	 * AnimSentinel.
	 */
	public static class SelectableSentinel extends Obj3D {
		public Obj3D lastSentinel;

		public SelectableSentinel(boolean first) {
			if (first) {
				lastSentinel = new SelectableSentinel(false);
				nextSelectableObj = lastSentinel;
				lastSentinel.previousSelectableObj = this;
			}
		}
	}

	/**
	 * A new instance sharing mesh, texture, frames and speeds.
	 */
	public Anim3D getNewLightWeightInstance() {
		if (mesh == null)
			return new Anim3D();
		Anim3D a = new Anim3D(vertices, mesh, 0);
		a.texture = texture;
		a.animFrames = animFrames;
		a.speeds = speeds;
		a.scale = scale;
		a.type = type;
		a.alpha = alpha;
		a.selectable = selectable;
		a.lastFrame = animFrames[0][0];
		return a;
	}

	public Anim3D getNewLightWeightInstance(byte shadowPolicy) {
		Anim3D a = getNewLightWeightInstance();
		a.shadowPolicy = shadowPolicy;
		a.xyRatio = xyRatio;
		return a;
	}

	/**
	 * Plays anim from its first frame, unless the animation is locked.
	 */
	public void run(int anim, boolean loop) {
		if (!lock)
			start(anim, loop);
	}

	@Override
	public void run(int anim) {
		run(anim, true);
	}

	private void start(int anim, boolean loop) {
		animIdx = anim;
		this.loop = loop;
		ended = false;
		started = true;
		pose = null;
		smoothTarget = -1;
		frameIdx = 0;
		delta = 0;
		percent = 0;
		if (mesh == null)
			return;
		updateLastFrame();
		nextFrameIdx = isSingleFrame(anim) ? 0 : getNextFrame(0);
	}

	public void smoothRun(int anim, boolean loop) {
		smoothRun(anim, loop, -1f);
	}

	/**
	 * Like run, but an animation already playing keeps its phase, and a new one is reached by
	 * blending the shown frame into its first frame over time seconds (0 cuts at once; below 0,
	 * one frame of the new animation).
	 */
	public void smoothRun(int anim, boolean loop, float time) {
		if (lock || (animIdx == anim && pose == null && !ended && smoothTarget == -1))
			return;
		if (time == 0 || pose != null || !started) {
			start(anim, loop);
			return;
		}
		float t = time > 0 ? time : 1f / speedOf(anim);
		rewind(anim);
		ended = false;
		nextFrameIdx = 0;
		delta = 0;
		smoothTarget = anim;
		smoothLoop = loop;
		smoothTime = t;
	}

	/**
	 * Plays anim once, locked; at its end cb runs (cb may be null) and the lock is released unless
	 * cb returns true.
	 */
	public void lockRun(int anim, CallBack cb) {
		start(anim, false);
		weakReturn = -1;
		lock = true;
		callback = cb == null ? CallBack.DO_NOTHING : cb;
	}

	/**
	 * Plays anim once, lock or not, and runs cb at its end (cb may be null). A callback that returns
	 * false also releases the lock; one that returns true has taken over the animation.
	 */
	public void scheduledRun(int anim, CallBack cb) {
		start(anim, false);
		weakReturn = -1;
		callback = cb;
	}

	/**
	 * Plays anim once unless locked or posed, then goes back to the animation that was playing, at
	 * frame resumeFrame.
	 */
	public void weakRun(int anim, int resumeFrame) {
		if (lock || pose != null)
			return;
		int back = weakReturn != -1 ? weakReturn : animIdx;
		boolean backLoop = weakReturn != -1 ? weakLoop : loop;
		start(anim, false);
		weakReturn = back;
		weakLoop = backLoop;
		weakFrame = resumeFrame;
	}

	public void setLooping(boolean loop) {
		this.loop = loop;
	}

	/**
	 * Every later run of this instance lasts seconds, whatever its frame count.
	 */
	public void setDuration(float seconds) {
		duration = seconds;
	}

	/**
	 * Jumps to a random point of the current animation, so that instances do not move in step.
	 */
	public void setRandFrame() {
		if (mesh == null || isSingleFrame(animIdx))
			return;
		frameIdx = MathUtils.random(getFrameCount(animIdx) - 1);
		updateLastFrame();
		nextFrameIdx = getNextFrame(frameIdx);
		delta = MathUtils.random(frameTime());
	}

	public int getAnimIdx() {
		return animIdx;
	}

	public int getAnimCount() {
		return animFrames == null ? 0 : animFrames.length;
	}

	/**
	 * The fraction of the current run done, 0 to 1 (1 once ended).
	 */
	public float getAnimRunPercent() {
		if (ended)
			return 1f;
		if (mesh == null)
			return 0f;
		int intervals = Math.max(1, loop ? getFrameCount(animIdx) : getFrameCount(animIdx) - 1);
		return Math.min(1f, (frameIdx + percent) / intervals);
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isPosed() {
		return pose != null;
	}

	/**
	 * The last frame of anim, without placement (no position, no rotation), as setPose takes it.
	 */
	public float[][] getLastPose(byte anim) {
		int a = animIdx, f = frameIdx, n = nextFrameIdx;
		float px = x, py = y, pz = z, r = rotation, o = lastRotOffset;
		animIdx = anim;
		frameIdx = getFrameCount(anim) - 1;
		nextFrameIdx = frameIdx;
		updateLastFrame();
		x = y = z = rotation = lastRotOffset = 0;
		slowAnimate(0);
		float[] frame = lastInterpolatedFrame.clone();
		x = px;
		y = py;
		z = pz;
		rotation = r;
		lastRotOffset = o;
		animIdx = a;
		frameIdx = f;
		nextFrameIdx = n;
		updateLastFrame();
		return new float[][]{frame};
	}

	/**
	 * Holds a pose (from getLastPose, or a skeleton frame for a bone animation) until the next run.
	 */
	public void setPose(float[][] pose) {
		this.pose = pose;
	}

	/**
	 * Shows the pose, placed at x, y, z and rotation. Bone animations override it.
	 */
	protected void applyPose() {
		float[] p = pose[0];
		float cos = MathUtils.cosDeg(rotation + lastRotOffset), sin = MathUtils.sinDeg(rotation + lastRotOffset);
		for (int i = 0; i < p.length; i += 6) {
			lastInterpolatedFrame[i] = p[i] * cos - p[i + 2] * sin + x;
			lastInterpolatedFrame[i + 1] = p[i + 1] + y;
			lastInterpolatedFrame[i + 2] = p[i] * sin + p[i + 2] * cos + z;
			lastInterpolatedFrame[i + 3] = p[i + 3] * cos - p[i + 5] * sin;
			lastInterpolatedFrame[i + 4] = p[i + 4];
			lastInterpolatedFrame[i + 5] = p[i + 3] * sin + p[i + 5] * cos;
		}
	}

	/**
	 * Advances time and writes the current shape into the mesh. While inhibited only time
	 * advances (androidAnimate stands in for slowAnimate) and the mesh is left alone.
	 */
	public void animateAndTransform() {
		if (mesh == null)
			return;
		if (pose != null) {
			if (!inhibited)
				applyPose();
		} else {
			advance(frozen ? 0f : Gdx.graphics.getDeltaTime());
			if (inhibited)
				androidAnimate(percent);
			else
				slowAnimate(percent);
		}
		if (!inhibited)
			upload();
		if (linked[0] != null)
			linked[0].transform(x, y, z, rotation, linked[0].scale);
	}

	private void advance(float dt) {
		if (ended || (smoothTarget == -1 && isSingleFrame(animIdx))) {
			percent = 0;
			return;
		}
		delta += dt;
		float ft = smoothTarget != -1 ? smoothTime : frameTime();
		while (delta >= ft) {
			delta -= ft;
			frameIdx = nextFrameIdx;
			updateLastFrame();
			if (smoothTarget != -1) {
				start(smoothTarget, smoothLoop);
				return;
			}
			nextFrameIdx = getNextFrame(frameIdx);
			if (ended) {
				delta = 0;
				percent = 0;
				nextFrameIdx = frameIdx;
				onEnd();
				return;
			}
		}
		percent = delta / ft;
	}

	private void onEnd() {
		if (weakReturn != -1) {
			int back = weakReturn;
			weakReturn = -1;
			start(back, weakLoop);
			if (weakFrame > 0 && weakFrame < getFrameCount(back)) {
				frameIdx = weakFrame;
				updateLastFrame();
				nextFrameIdx = getNextFrame(frameIdx);
			}
		}
		doCallBackIfAny();
	}

	private float speedOf(int anim) {
		return speeds != null && anim < speeds.length && speeds[anim] > 0 ? speeds[anim] : DEFAULT_SPEED;
	}

	private float frameTime() {
		if (duration > 0) {
			int frames = getFrameCount(animIdx);
			return duration / Math.max(1, loop ? frames : frames - 1);
		}
		return 1f / speedOf(animIdx);
	}

	/**
	 * Copies lastInterpolatedFrame into the vertex buffer (keeping texture coordinates and
	 * weights) and the buffer into the mesh.
	 */
	protected void upload() {
		triangles = null;
		int n = lastInterpolatedFrame.length / 6;
		for (int v = 0, s = 0, d = 0; v < n; v++, s += 6, d += VERT_ATTR_SIZE) {
			verticesBuffer[d] = x + (lastInterpolatedFrame[s] - x) * xyRatio;
			verticesBuffer[d + 1] = lastInterpolatedFrame[s + 1];
			verticesBuffer[d + 2] = z + (lastInterpolatedFrame[s + 2] - z) * xyRatio;
			verticesBuffer[d + 3] = lastInterpolatedFrame[s + 3];
			verticesBuffer[d + 4] = lastInterpolatedFrame[s + 4];
			verticesBuffer[d + 5] = lastInterpolatedFrame[s + 5];
		}
		mesh.setVertices(verticesBuffer);
	}

	/**
	 * Animates, sticks the visible extensions to this animation and draws it with them.
	 */
	public void animateStickAndRender(G3DScene.ShaderCtxt shaders) {
		if (mesh == null)
			return;
		animateAndTransform();
		if (inhibited)
			return;
		render(shaders);
		if (extensions != null)
			for (int i = 0; i < extensions.length; i++)
				if (extensions[i] != null && extVisibility[i]) {
					extensions[i].stickTo(this);
					extensions[i].render(shaders);
				}
	}

	/**
	 * Draws the shadow blob under the animation (shadowPolicy SHADOW_ON only).
	 */
	public void renderShadow(G3DScene.ShaderCtxt shaders) {
		if (shadow != null && shadowPolicy == SHADOW_ON) {
			shadow.transform(x, y + 0.1f, z, 0, shadow.scale);
			shadow.render(shaders);
		}
	}

	/**
	 * Draws the shape of this frame again with the current shader (the mesh may be shared, so it is
	 * written again first).
	 */
	public void renderHalo(G3DScene.ShaderCtxt shaders) {
		redraw(shaders);
	}

	public void renderMultiPass(G3DScene.ShaderCtxt shaders) {
		redraw(shaders);
	}

	private void redraw(G3DScene.ShaderCtxt shaders) {
		if (mesh == null)
			return;
		mesh.setVertices(verticesBuffer);
		render(shaders);
	}

	public void inhibates() {
		inhibited = true;
	}

	public void disinhibates() {
		inhibited = false;
	}

	/**
	 * Draws on the next animateStickAndRender even if the animation was left inhibited.
	 */
	public void forceDisplay() {
		inhibited = false;
	}

	/**
	 * Runs the pending end callback now, as if the run had ended (used out of view, where nobody
	 * waits for the animation).
	 */
	public void forceCB() {
		if (callback != null)
			doCallBackIfAny();
	}

	/**
	 * Runs the pending end callback, if any, once.
	 */
	public void doCallBackIfAny() {
		CallBack cb = callback;
		callback = null;
		if (cb != null && !cb.doWhenEnded())
			lock = false;
	}

	public void addExtension(Extension3D[] slots) {
		extensions = slots;
		extVisibility = new boolean[slots.length];
	}

	public void setExtension(int idx, Extension3D o) {
		extensions[idx] = o;
	}

	public void showExtension(int idx, boolean visible) {
		if (extVisibility != null && idx < extVisibility.length)
			extVisibility[idx] = visible;
	}

	public boolean extensionExists(int idx) {
		return extensions != null && idx < extensions.length && extensions[idx] != null;
	}

	public void disposeExtension(int idx) {
		if (extensionExists(idx)) {
			extensions[idx].disposeMesh();
			extensions[idx] = null;
		}
	}

	public Extension3D[] getExtensions() {
		return extensions;
	}

	/**
	 * Slot 0 (a cage, a shop carpet) follows the animation's placement; slots 1 to 3 are placed by
	 * their owner.
	 */
	/**
	 * The object (a shop's stall, a cage) answers for this animation: it takes its id.
	 */
	public void setLinkedObj(Obj3D o) {
		o.id = id;
		linked[0] = o;
	}

	public void setLinkedObj(Obj3D o, byte slot) {
		linked[slot] = o;
	}

	public Obj3D getLinkObj() {
		return linked[0];
	}

	public Obj3D getLinkObj(byte slot) {
		return linked[slot];
	}

	public void removeLinkedObj() {
		linked[0] = null;
	}

	public void removeLinkedObj(byte slot) {
		linked[slot] = null;
	}

	public int getLinkObjSize() {
		return linked.length;
	}

	/**
	 * Places the animation at a server location (ground in x, y; height in z).
	 */
	public void setFromServer2Client(Location loc) {
		x = loc.x;
		y = loc.z;
		z = loc.y;
		rotation = loc.rotation;
	}

	public void translateFrom(Obj3D o) {
		x = o.x;
		y = o.y;
		z = o.z;
	}

	/**
	 * The client point dist units ahead, in the direction the animation faces.
	 */
	public Location horizon(int dist) {
		return new Location(x + dist * MathUtils.sinDeg(rotation), y, z - dist * MathUtils.cosDeg(rotation));
	}

	/**
	 * Scales the shape in x and z about the animation's position, for every later frame.
	 */
	public void resizeXY(float ratio) {
		xyRatio *= ratio;
	}

	@Override
	public void resize(float percent) {
		if (animFrames == null)
			return;
		float ratio = percent / scale;
		for (int i = 0; i < animFrames.length - 1; i++)
			for (float[] f : animFrames[i])
				for (int k = 0; k < f.length; k++)
					f[k] *= ratio;
		scale = percent;
	}

	/**
	 * Called instead of slowAnimate while the animation is inhibited; nothing is drawn then, so
	 * nothing is built here.
	 */
	protected void androidAnimate(float percent) {
	}

	/**
	 * Points the spare last animation's first frame at animation idx's first frame and makes it
	 * current.
	 */
	protected void rewind(int idx) {
		animIdx = animFrames.length - 1;
		animFrames = animFrames.clone();
		animFrames[animIdx] = animFrames[animIdx].clone();
		animFrames[animIdx][0] = animFrames[idx][0];
	}

	protected boolean isSingleFrame(int animIdx) {
		return animFrames[animIdx].length == 1;
	}

	protected void updateLastFrame() {
		lastFrame = animFrames[animIdx][frameIdx];
	}

	/**
	 * Blends lastFrame toward the next frame by percent, turns the result by rotation +
	 * lastRotOffset about y and offsets it by x, y, z, into lastInterpolatedFrame.
	 */
	protected void slowAnimate(float percent) {
		float[] next = animFrames[animIdx][nextFrameIdx];
		float cos = MathUtils.cosDeg(rotation + lastRotOffset), sin = MathUtils.sinDeg(rotation + lastRotOffset);
		for (int i = 0; i < lastInterpolatedFrame.length; i += 6) {
			float px = lastFrame[i] + (next[i] - lastFrame[i]) * percent;
			float pz = lastFrame[i + 2] + (next[i + 2] - lastFrame[i + 2]) * percent;
			float nx = lastFrame[i + 3] + (next[i + 3] - lastFrame[i + 3]) * percent;
			float nz = lastFrame[i + 5] + (next[i + 5] - lastFrame[i + 5]) * percent;
			lastInterpolatedFrame[i] = px * cos - pz * sin + x;
			lastInterpolatedFrame[i + 1] = lastFrame[i + 1] + (next[i + 1] - lastFrame[i + 1]) * percent + y;
			lastInterpolatedFrame[i + 2] = px * sin + pz * cos + z;
			lastInterpolatedFrame[i + 3] = nx * cos - nz * sin;
			lastInterpolatedFrame[i + 4] = lastFrame[i + 4] + (next[i + 4] - lastFrame[i + 4]) * percent;
			lastInterpolatedFrame[i + 5] = nx * sin + nz * cos;
		}
	}

	/**
	 * At the last frame the index wraps to 0; without loop, ended is also set.
	 */
	protected int getNextFrame(int idx) {
		if (idx >= getFrameCount(animIdx) - 1) {
			if (!loop)
				ended = true;
			return 0;
		}
		return idx + 1;
	}

	protected int getFrameCount(int idx) {
		return animFrames[idx].length;
	}
}
