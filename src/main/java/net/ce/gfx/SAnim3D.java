/*
 * Keyframe mesh animation whose frames are stored as short arrays holding six values per vertex,
 * position then normal, in thousandths of a unit. The frame data is indexed first by animation and
 * then by frame. getNextFrame advances and wraps the frame index, and updateLastFrame records the
 * frame just left. slowAnimate blends that frame toward the next one into lastInterpolatedFrame,
 * rotated about the vertical axis and moved to the object's position. The last animation slot
 * works as a scratch slot that rewind fills and resize leaves unscaled; lightweight copies share
 * the same frame arrays, so resize affects every instance built from them.
 */
package net.ce.gfx;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import net.ce.Log;

public class SAnim3D extends Anim3D {

	public static final SAnimLoader loader = new SAnimLoader();
	public static final SAnimLowMemLoader lowMemLoader = new SAnimLowMemLoader();

	/**
	 * Indexed [animation][frame][value]; the same frame set may sit at several animation indices.
	 */
	protected short[][][] animSFrames;
	/**
	 * Frame the interpolation starts from; it refers to an entry of animSFrames and is not a copy.
	 */
	protected short[] lastSFrame;

	public SAnim3D(Mesh mesh, Texture texture, short[][][] animFrames, float[] speeds) {
		super(mesh, texture);

		try {
			shadow = shadowSingleton.liteClone();
			shadow.alpha = 4f;
		}
		catch (Exception e) {
			Log.log("Unable to load shadow blob", e, Level.SEVERE);
		}

		// Six floats per vertex, matching the position-plus-normal layout of the stored frames.
		lastInterpolatedFrame = new float[mesh.getNumVertices() * 6];
		this.speeds = speeds;
		this.animSFrames = animFrames;
		// Playback starts from the first frame of the current animation.
		this.lastSFrame = animFrames[this.animIdx][0];
	}

	/**
	 * Builds frame data only: no mesh, texture, shadow or interpolation buffer is set here.
	 */
	public SAnim3D(short[][][] animFrames, float[] speeds) {
		this.animSFrames = animFrames;
		this.speeds = speeds;
	}

	@Override
	public SAnim3D getNewLightWeightInstance() {
		// The copy takes the mesh, texture and frame arrays by reference, so it shares them with
		// this instance.
		SAnim3D cloned = new SAnim3D(mesh, texture, animSFrames, speeds);
		cloned.scale = scale;
		cloned.type = type;
		cloned.alpha = alpha;
		if (shadow != null)
			cloned.shadow.scale = shadow.scale;
		cloned.selectable = selectable;
		return cloned;
	}

	@Override
	public void resize(float percent) {
		List<short[][]> alreadyScaled = new ArrayList<short[][]>(10);
		// The ratio is relative to the current scale, so resize(0.5f) at scale 1 halves every
		// value, and a later resize(1f) multiplies by 2 to go back. Results are stored back as
		// shorts, so each product is truncated.
		final float sizeRatio = 1f / scale * percent;

		// The last slot is skipped; it is the scratch slot that rewind writes into.
		for (int i = 0; i < animSFrames.length - 1; i++) {
			// A frame set reachable from several indices is scaled once; indexOf compares with
			// equals, which for arrays is identity.
			if (alreadyScaled.indexOf(animSFrames[i]) == -1) {
				for (int j = 0; j < animSFrames[i].length; j++) {
					for (int idx = 0; idx < animSFrames[i][j].length;) {
						animSFrames[i][j][idx] *= sizeRatio; // x
						animSFrames[i][j][idx + 1] *= sizeRatio; // y
						animSFrames[i][j][idx + 2] *= sizeRatio; // z
						idx += 3;

						animSFrames[i][j][idx] *= sizeRatio; // normal x
						animSFrames[i][j][idx + 1] *= sizeRatio; // normal y
						animSFrames[i][j][idx + 2] *= sizeRatio; // normal z
						idx += 3;
					}
				}
			}
			alreadyScaled.add(animSFrames[i]);
		}
		this.scale = percent;
	}

	@Override
	protected void androidAnimate(float percent) {
	}

	@Override
	protected void rewind(int idx) {
		// Switches to the scratch slot and points its first frame at the first frame of animation
		// idx, so playback resumes from that pose.
		this.animIdx = animSFrames.length - 1;
		this.animSFrames[this.animIdx][0] = this.animSFrames[idx][0];
	}

	@Override
	protected boolean isSingleFrame(int animIdx) {
		return animSFrames[animIdx].length == 1;
	}

	@Override
	protected void updateLastFrame() {
		this.lastSFrame = this.animSFrames[this.animIdx][this.frameIdx];
	}

	@Override
	protected void slowAnimate(float percent) {
		for (int idx = 0; idx < lastInterpolatedFrame.length;) {
			int xIdx = idx;
			// Linear blend in stored units, then divided by 1000: last 1000, next 2000 and percent
			// 0.5 give 1500, so 1.5.
			lastInterpolatedFrame[idx++] = (lastSFrame[xIdx] + (animSFrames[animIdx][nextFrameIdx][xIdx] - lastSFrame[xIdx]) * percent) / 1000f;
			int yIdx = idx;
			lastInterpolatedFrame[idx++] = (lastSFrame[yIdx] + (animSFrames[animIdx][nextFrameIdx][yIdx] - lastSFrame[yIdx]) * percent) / 1000f;
			int zIdx = idx;
			lastInterpolatedFrame[idx++] = (lastSFrame[zIdx] + (animSFrames[animIdx][nextFrameIdx][zIdx] - lastSFrame[zIdx]) * percent) / 1000f;

			int normXIdx = idx;
			lastInterpolatedFrame[idx++] = (lastSFrame[normXIdx] + (animSFrames[animIdx][nextFrameIdx][normXIdx] - lastSFrame[normXIdx]) * percent) / 1000f;
			int normYIdx = idx;
			lastInterpolatedFrame[idx++] = (lastSFrame[normYIdx] + (animSFrames[animIdx][nextFrameIdx][normYIdx] - lastSFrame[normYIdx]) * percent) / 1000f;
			int normZIdx = idx;
			lastInterpolatedFrame[idx++] = (lastSFrame[normZIdx] + (animSFrames[animIdx][nextFrameIdx][normZIdx] - lastSFrame[normZIdx]) * percent) / 1000f;

			// Positions are rotated in the x/z plane by rotation plus lastRotOffset degrees and
			// then offset by x, y and z; normals get the same rotation but no offset.
			Vector2 v = new Vector2(lastInterpolatedFrame[xIdx], lastInterpolatedFrame[zIdx]);
			v.rotate(rotation + lastRotOffset);
			lastInterpolatedFrame[xIdx] = v.x + x;
			lastInterpolatedFrame[yIdx] += y;
			lastInterpolatedFrame[zIdx] = v.y + z;

			v.set(lastInterpolatedFrame[normXIdx], lastInterpolatedFrame[normZIdx]);
			v.rotate(rotation + lastRotOffset);
			lastInterpolatedFrame[normXIdx] = v.x;
			lastInterpolatedFrame[normZIdx] = v.y;
		}
	}

	@Override
	protected int getNextFrame(int idx) {
		int next;
		// At or past the last frame the index wraps to 0, and without loop the animation is also
		// flagged as ended; with 4 frames, idx 3 yields 0.
		if (idx >= animSFrames[animIdx].length - 1) {
			if (!loop) {
				ended = true;
			}
			next = 0;
		}
		else {
			next = idx + 1;
		}
		return next;
	}

	@Override
	public int getAnimCount() {
		return animSFrames.length;
	}

	@Override
	protected int getFrameCount(int idx) {
		return animSFrames[idx].length;
	}
}
