/*
 * Loads a scripted visual effect from a text descriptor plus sibling texture and animation files,
 * and plays it as FXPlayer instances that move a copy of the animation between two scene objects.
 * The constructor parses state lines into states and faders, caches texture and template animation
 * in static maps keyed by the descriptor's base name, and counts template users so dispose frees a
 * shared template only at its last user. createPlayer or createPlayerFromPool places a player at
 * the source and enters state 0; each play call then advances a runner, renders the animation or a
 * billboard decal, and steps through states until none remain.
 */
package net.ce.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Pool;

import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;

import net.ce.Location;
import net.ce.tool.FSQLoader;
import net.britenix.CallBack;

public class Fx3D {
	/**
	 * Loader selectors for the constructor: ANIM reads .anim and .obj, SANIM reads .sanim and
	 * .obj, and any other value, BANIM included, reads a .fsq file.
	 */
	public static final byte ANIM = 0;
	public static final byte SANIM = 1;
	public static final byte BANIM = 2;
	/**
	 * Overwritten by every '#' line parsed, so it holds the sound name from the last descriptor
	 * loaded.
	 */
	public static String sndName;
	public static Bloom bloom;
	public static BloomHandler bloomHandler;
	/**
	 * Each fader writes u_alpha on the current shader just before the animation is drawn; this one
	 * always writes 0.
	 */
	public static final Fading NO_FADING = new Fading(){
			@Override public void setup (ShaderProgram idp, Anim3D gobj) {
				idp.setUniformf("u_alpha", 0f);
			}
	};
	/**
	 * Passes the animation's run percent straight through, e.g. 0.3 gives u_alpha 0.3.
	 */
	public static final Fading FADOUT = new Fading(){
		@Override public void setup (ShaderProgram idp, Anim3D gobj) {
			idp.setUniformf("u_alpha", gobj.getAnimRunPercent());
		}
	};

	public static final Fading SMOOTH_FADOUT = new Fading(){
		@Override public void setup (ShaderProgram idp, Anim3D gobj) {
			// Stays 0 for the first half, then shifts by 0.75: a run percent of 0.9 gives 0.15.
			float p = gobj.getAnimRunPercent();
			if (p > 0.5f)
				p -= 0.75f;
			else
				p = 0f;
			idp.setUniformf("u_alpha", p);
		}
	};

	public static final Fading HARD_FADOUT = new Fading(){
		@Override public void setup (ShaderProgram idp, Anim3D gobj) {
			// Zero for the first half, then a quarter of the percent, e.g. 0.8 gives 0.2; the same
			// value also goes to u_time.
			float p = gobj.getAnimRunPercent();
			if (p < 0.5f)
				p = 0f;
			else
				p /= 4f;
			idp.setUniformf("u_alpha", p);
			idp.setUniformf("u_time", p);
		}
	};

	public interface Fading{
		public void setup (ShaderProgram idp, Anim3D gobj);
	}

	/**
	 * Builds a 480 by 320 bloom buffer and initialises GDecal, so it must run before either is
	 * used.
	 */
	public static void init(){
		bloom = new Bloom(480, 320, false);
		GDecal.init();
	}
	public static final HashMap<String,Texture> textureCache = new HashMap<String,Texture>();
	public static final HashMap<String,Anim3D> animCache = new HashMap<String,Anim3D>();
	/**
	 * Reference count per shared template, compared by identity, so dispose only disposes a
	 * template after its last Fx3D lets go of it.
	 */
	private static final IdentityHashMap<Anim3D,Integer> animRefs = new IdentityHashMap<Anim3D,Integer>();
	/**
	 * FAKE means the 3D animation itself is drawn; a '@' line in the descriptor replaces it with a
	 * GFaceDecal billboard.
	 */
	public GDecal decal = GDecal.FAKE;
	public byte shaderPlayType = 0;
	/**
	 * One row of six values per state line, in the order dxr, dyr, alpha, deformed, speed, fade
	 * code, as the constructor fills it.
	 */
	public float states[][];
	/**
	 * When true, players take a fixed -45 degree rotation instead of turning toward their target.
	 */
	public boolean front = false;
	public Fading faders[];
	public Anim3D animTemplate;
	/**
	 * Each new pooled player gets its own lightweight copy of animTemplate, so animTemplate must
	 * be set before the first obtain.
	 */
	public final Pool<FXPlayer> fxs = new Pool<FXPlayer>(0){
		@Override protected FXPlayer newObject () {
			FXPlayer entry = new FXPlayer();
			entry.anim = animTemplate.getNewLightWeightInstance(Anim3D.SHADOW_OFF);
			return entry;
		}
	};
	public static final Fx3D fakeSingleton = new Fx3D();
	/**
	 * FXPlayer is an inner class, so fakeSingleton serves as its outer instance; this player never
	 * reports itself ended and draws with alpha 2 and u_t set to its running time, only while the
	 * animation is in view.
	 */
	public static FXPlayer createBorderPlayer(Anim3D a){
		FXPlayer ret = fakeSingleton.new FXPlayer(){
			@Override
			public boolean play (G3DScene.ShaderCtxt ctxt) {
				elapsed += Gdx.graphics.getDeltaTime();
				ctxt.current.setUniformf("u_t", elapsed);
				anim.alpha = 2f;
				if (anim.isInView)
					anim.renderMultiPass(ctxt);
				return false;
			}
		};
		ret.anim = a;
		return ret;
	}

	/**
	 * The origin position is captured once here, so u_origin keeps that point even if origin moves
	 * later; each walkable is drawn with alpha 0 and the ice texture on unit 1, and play always
	 * returns false.
	 */
	public static FXPlayer createBlessingPlayer(final List<Obj3D> walkables, final Anim3D origin, final Texture ice){
		final float ox = origin.x;
		final float oy = origin.y;
		final float oz = origin.z;
		FXPlayer ret = fakeSingleton.new FXPlayer(){
			List<Obj3D> walks = walkables;
			@Override
			public boolean play (G3DScene.ShaderCtxt ctxt) {
				elapsed += Gdx.graphics.getDeltaTime();
				ctxt.current.setUniformf("u_origin", ox, oy, oz);
				ctxt.current.setUniformi("u_ice", 1);
				ctxt.current.setUniformf("u_time", elapsed);
				for (int i=0; i<walks.size(); i++){
					Obj3D o = walks.get(i);
					ice.bind(1);
					o.alpha = 0f;
					o.render(ctxt);
				}
				return false;
			}
		};
		ret.anim = origin;
		return ret;
	}

	/**
	 * Builds a player with the same uniforms and drawing steps as createBlessingPlayer.
	 */
	public static FXPlayer createIceFieldPlayer(final List<Obj3D> walkables, final Anim3D origin, final Texture ice){
		final float ox = origin.x;
		final float oy = origin.y;
		final float oz = origin.z;
		FXPlayer ret = fakeSingleton.new FXPlayer(){
			List<Obj3D> walks = walkables;
			@Override
			public boolean play (G3DScene.ShaderCtxt ctxt) {
				elapsed += Gdx.graphics.getDeltaTime();
				ctxt.current.setUniformf("u_origin", ox, oy, oz);
				ctxt.current.setUniformi("u_ice", 1);
				ctxt.current.setUniformf("u_time", elapsed);
				for (int i=0; i<walks.size(); i++){
					Obj3D o = walks.get(i);
					ice.bind(1);
					o.alpha = 0f;
					o.render(ctxt);
				}
				return false;
			}
		};
		ret.anim = origin;
		return ret;
	}
	
	/**
	 * Pooled objects keep the fields of their last use, so every field a previous run can change
	 * is reset here; RELEASER as terminator returns the player to fxs when released is called.
	 * Returns null when either end is missing.
	 */
	public FXPlayer createPlayerFromPool(Obj3D from, Obj3D to){
		if (from == null || to == null) return null;
		FXPlayer ret = fxs.obtain();
		ret.from = from;
		ret.to = to;
		ret.deformed = 0f;
		ret.glow = false;
		ret.elapsed = 0f;
		ret.callback = null;
		// Fixed -45 when front, the source's own facing when source and target are the same
		// object, otherwise the heading from source toward the target's x and z.
		if (front)
		    ret.anim.rotation = -45f;
		else if (from == to)
		    ret.anim.rotation = from.rotation;
		else
		    ret.anim.rotation = from.getRotationTo(to.x, to.z);
		ret.anim.x = from.x;
		ret.anim.y = from.y;
		ret.anim.z = from.z;
		ret.anim.setLooping(false);
		ret.ended = false;
		ret.setupAnim((short)0);
		ret.terminator = ret.RELEASER;
		return ret;
	}

	/**
	 * Unlike the pooled variant, builds a fresh player with its own animation copy and keeps the
	 * default terminator, so released does nothing.
	 */
	public FXPlayer createPlayer(Obj3D from, Obj3D to){
		if (from == null || to == null) return null;
		FXPlayer ret = new FXPlayer();
		ret.from = from;
		ret.to = to;
		ret.anim = animTemplate.getNewLightWeightInstance(Anim3D.SHADOW_OFF);
		if (front)
		    ret.anim.rotation = -45f;
		else if (from == to)
		    ret.anim.rotation = from.rotation;
		else
		    ret.anim.rotation = from.getRotationTo(to.x, to.z);
		ret.anim.x = from.x;
		ret.anim.y = from.y;
		ret.anim.z = from.z;
		ret.anim.setLooping(false);
		ret.ended = false;
		ret.setupAnim((short)0);
		return ret;
	}

	public class FXPlayer {
		public float slowRate = 1f;
		public CallBack callback;
		/**
		 * Links for a doubly linked list of players, which detach unlinks.
		 */
		public FXPlayer next, previous;
		public Obj3D from, to;
		public Anim3D anim, stick;
		public FXRunner runner;
		public CallBack onNextPlay;
		public boolean debug;
		public G3DScene.GameCam cam;
		/**
		 * Runners are built once per player and chosen by setupAnim or setSticky; runner is the
		 * one play calls each frame.
		 */
		public final MovingRunner movingRunner = new MovingRunner();
		public final FXRunner staticRunner = new StaticRunner();
		public final FXRunner stickyRunner = new StickyRunner();
		public final FXRunner targetRunner = new TargetRunner();
		public CallBack terminator = CallBack.DO_NOTHING;
		public final CallBack RELEASER = new CallBack(){ @Override public boolean doWhenEnded () {
			fxs.free(FXPlayer.this);
			return false;
		}};
		public final Location firstLoc = new Location();
		public final Location stickLoc = new Location();
		/**
		 * Fires when the animation's scheduled run ends: a moving state replays the same animation
		 * so it keeps looping during travel, while every other state advances to the next one.
		 */
		public CallBack fxCallback = new CallBack(){ @Override public boolean doWhenEnded () {
			if (runner == movingRunner)
			    anim.scheduledRun(currAnim, fxCallback);
			else
			    setupAnim((short) (currAnim + 1));
			return true;
		}};
		public boolean glow; public short currAnim = 0; public float dxr; public float dyr, dzr; public float deformed, elapsed = 0f;
		public float delay;

		public void linkCam(G3DScene.GameCam cam) {
			this.cam = cam;
		}
		/**
		 * Needs both neighbours non-null, which list sentinels provide at the ends.
		 */
		public void detach(){
			previous.next = next;
			next.previous = previous;
		}
		public FXPlayer setDelay(float delay){ this.delay = delay; return this; }
		public FXPlayer setRot(float d){ anim.rotation += d; return this; }
			
		public boolean ended = true;
		public boolean first;
		/**
		 * elapsed grows by frame time divided by slowRate, so slowRate 2 halves the pace, and
		 * nothing runs until elapsed passes delay. After that, onNextPlay fires once, the runner
		 * moves the animation, and either the faded 3D animation or the decal is drawn. Returns
		 * ended so the caller can drop finished players.
		 */
		public boolean play (G3DScene.ShaderCtxt g) {
			try{
			// A finished player resets its timers and reports true without drawing.
			if (ended) {
				elapsed = delay = 0f;
				return ended;
			}
			elapsed += Gdx.graphics.getDeltaTime() / slowRate;
			if (elapsed > delay) {
				if (onNextPlay != null) { onNextPlay.doWhenEnded(); onNextPlay = null; }
				runner.run();
				if (decal == GDecal.FAKE) {
					// Off-screen animations are not drawn; delta is set to elapsed instead.
					if (anim.isInView) {
						anim.animateAndTransform();
						faders[currAnim].setup(g.current, anim);
						anim.render(g);
					} else
						anim.delta = elapsed;
				} else {
					// The decal is pulled toward the camera by an offset that grows with the cube
					// root of squared distance: dx 8 with dy and dz 0 gives d 4 and ix 4, so the
					// decal sits 4 units closer in x and 2 units higher.
					float dx = anim.x - cam.position.x;
					float dy = anim.z - cam.position.z;
					float dz = cam.position.y - anim.y;
					float d = (float) Math.cbrt(dx*dx + dy*dy + dz*dz);
					float ix = 2f * dx/d;
					float iy = 2f * dy/d;
					float iz = 3f * dz/d;
					decal.setPosition(anim.x - ix, anim.y + iz + 2, anim.z - iy);
					decal.computeAngle(anim, cam);
					decal.lookAt(cam);
					decal.render(g.current, elapsed);
				}
				// Runners or setupAnim may set ended during this frame, so the callback runs on
				// the same frame the player finishes.
				if (ended && callback != null)
					callback.doWhenEnded();
			}
			return ended;
			}catch(Exception e){
				e.printStackTrace();
				// a failing player is reported as finished
				return true;
			}
		}

		/**
		 * Loads row ia into the working fields and picks the runner; an index past the last row
		 * marks the player ended and returns false. Example: dxr 0.5, dyr 0.5, speed 10, from at x
		 * 0 and to at x 10 with equal z and y gives dX 5, dY 0, dZ 0, distance 5, so the move
		 * lasts 0.5 seconds.
		 */
		public boolean setupAnim (short ia){
			if (ia < states.length) {
				currAnim = ia;
				dxr = states[currAnim][0];
				dyr = states[currAnim][1];
				anim.alpha = states[currAnim][2];
				dzr = 1f;
				deformed =  states[currAnim][3];
				float a = states[currAnim][4];
				// glow reads the fade code column, so only fade code 1 turns it on.
				glow = states[currAnim][5] == 1f;

				// dxr -2 places the animation at the target and leaves it there; dxr and dyr both
				// 0 leave it where it is; both -1 make it follow the target every frame; any other
				// pair moves it that fraction of the way from source to target.
				if (states[currAnim][0] == -2f)	{
					runner = staticRunner;
					anim.x = to.x;
					anim.z = to.z;
					anim.y = to.y;
				} else if (states[currAnim][0] == 0f && states[currAnim][1] == 0f) {
					runner = staticRunner;
				} else if (states[currAnim][0] == -1f && states[currAnim][1] == -1f)	{
					anim.x = to.x;
					anim.z = to.z;
					anim.y = to.y;
					runner = targetRunner;
				} else {
					runner = movingRunner;
					movingRunner.dX = dxr * (to.x - from.x);
					movingRunner.dY = dyr * (to.z - from.z);
					movingRunner.dZ = dzr * (to.y - from.y);
					float dist = (float) Math.sqrt(movingRunner.dX * movingRunner.dX + movingRunner.dY * movingRunner.dY
							                             + movingRunner.dZ * movingRunner.dZ);
				    // moveTime is travel distance divided by the state's speed value.
				    movingRunner.moveTime = dist / a;
				    movingRunner.time = 0f;
				}
				// Starts animation track currAnim with fxCallback, which decides the next step
				// when the track ends.
				anim.scheduledRun(currAnim, fxCallback);
				return true;
			} else {
				ended = true;
				return false;
			}
		}
		
		/**
		 * Makes the animation follow another animation's x and z movement from the next frame on,
		 * keeping its current offset.
		 */
		public void setSticky(Anim3D other){
			first = true;
			stick = other;
			runner = stickyRunner;
		}
		
		public class StickyRunner implements FXRunner { 
			/**
			 * Example: animation at x 5 and stick at x 2 when recorded; if stick moves to 3, the
			 * animation goes to 5 - (2 - 3) = 6.
			 */
			@Override public void run () { 
				if (first) {
					first = false;
					firstLoc.x =  anim.x;
					firstLoc.z =  anim.z;
					    stickLoc.x = stick.x;
					    stickLoc.z = stick.z;
					}
				anim.x = firstLoc.x - (stickLoc.x -  stick.x);
				anim.z = firstLoc.z - (stickLoc.z - stick.z); 
			} 
		}
		public class TargetRunner implements FXRunner { @Override public void run () { anim.x = to.x; anim.y = to.y; anim.z = to.z; } }
		public class StaticRunner implements FXRunner { @Override public void run () {} }
		public class MovingRunner implements FXRunner { 
			float dX, dY, dZ, time, moveTime; 
			@Override public void run () {
				time += Gdx.graphics.getDeltaTime();
				float percent = time / moveTime;   

				// Offsets are recomputed every frame from the current ends, so a moving target is
				// tracked, while percent still uses the moveTime set in setupAnim.
				movingRunner.dX = dxr * (to.x - from.x);
				movingRunner.dY = dyr * (to.z - from.z);
				movingRunner.dZ = dzr * (to.y - from.y);
				
				// A horizontal offset over 55 units ends the whole player at once.
				if (Math.sqrt(movingRunner.dY*movingRunner.dY + movingRunner.dX*movingRunner.dX) > 55 ) 
					ended = true;
				else
				if (percent >= 1f) {
					// At or past full time the animation snaps to the end point and the next state
					// begins.
					anim.x = from.x + dX;
					anim.z = from.z + dY;
					anim.y = from.y + dZ;
					time = 0f;
					setupAnim((short) (currAnim+1));
				} else {
					anim.x = from.x + dX * percent;
					anim.z = from.z + dY * percent;
					anim.y = from.y + dZ * percent;
				}
			} 
			}
		
		/**
		 * Returns a pooled player to its pool; does nothing for one built by createPlayer.
		 */
		public void released () {
			terminator.doWhenEnded();
		}
	}

	/**
	 * Marks a list end; the first sentinel of a list creates a plain player after itself and links
	 * it back.
	 */
	public class FXPlayerSentinel extends FXPlayer{
		public FXPlayerSentinel(boolean first){
			if (first){
				super.next = new FXPlayer();
				super.next.previous = this;
			}
		}
	}
	public Fx3D(){}
	/**
	 * true selects SANIM, false ANIM.
	 */
	public Fx3D(FileHandle file, boolean sizableAnim) throws IOException { this(file, sizableAnim ? SANIM : ANIM);  }
	public Fx3D(FileHandle file, byte animDesc) throws IOException {
		if (file.exists()) {
			String txt = file.readString();
			// A leading '$' carries one digit for shaderPlayType; parsing then continues from
			// index 3, skipping the digit and the character after it.
			if (txt.startsWith("$")) {
				shaderPlayType = Byte.parseByte(txt.substring(1, 2));
				txt = txt.substring(3, txt.length());
			}	
			String[] elements = txt.split("\n");
			// One states slot per line, less one when the last line starts with '#'.
			if (elements[elements.length - 1].startsWith("#"))
				states = new float[elements.length - 1][];
			else
				states = new float[elements.length][];

			faders = new Fading[states.length];
			
			int cur = 0;
			final String id = file.nameWithoutExtension();
			// Texture and template are shared through the static caches under the descriptor's
			// name without extension; the texture comes from a sibling file with the same base
			// path.
			Texture txr = textureCache.get(id);
			if (txr == null) {
				txr = new Texture(Gdx.files.getFileHandle(file.pathWithoutExtension() + ".fx.666", file.type()));
				textureCache.put(id, txr);
			}

			for (int j = 0; j < elements.length; j++) {
				if (elements[j].startsWith("#")) {
					// A '#' line gives the sound name; with '@' it also sets up a billboard:
					// "#boom@2x3-ry" gives sound boom, width 2, height 3, with the r and y flags
					// on and p off.
					int apos = elements[j].indexOf("@");
					if (apos == -1) {
						sndName = elements[j].substring(1, elements[j].length());
					} else {
						sndName = elements[j].substring(1, apos);
						int bpos = elements[j].indexOf("x");
						int cpos = elements[j].indexOf("-");
						boolean r = false;
						boolean p = false;
						boolean q = false;
						String angles = elements[j].substring(cpos, elements[j].length());
						
						if (angles.contains("r")) r = true;
						if (angles.contains("p")) p = true;
						if (angles.contains("y")) q = true;
						
						float width = Float.parseFloat(elements[j].substring(apos + 1, bpos));
						float height = 	Float.parseFloat(elements[j].substring(bpos + 1, cpos));
						
						this.decal = new GFaceDecal(width, height, txr, r, p, q);
					}
				} else {
					// state line: dxr/dyr/fading/alpha/deformed/speed
					String[] elem = elements[j].split("/");
					states[cur] = new float[6];
					states[cur][0] = Float.parseFloat(elem[0]);
					states[cur][1] = Float.parseFloat(elem[1]);
					states[cur][5] = Float.parseFloat(elem[2]);
					// Fade codes 9, 8 and 7 pick FADOUT, SMOOTH_FADOUT and HARD_FADOUT; any other
					// value, 1 included, uses NO_FADING. Example line: 0.5/0.5/9/1/0/10.
					if (states[cur][5] == 9f)
						faders[cur] = FADOUT;
					else if (states[cur][5] == 8f)
						faders[cur] = SMOOTH_FADOUT;
					else if (states[cur][5] == 7f)
						faders[cur] = HARD_FADOUT;
					else
						faders[cur] = NO_FADING;
					states[cur][2] = Float.parseFloat(elem[3]);
					states[cur][3] = Float.parseFloat(elem[4]);
					states[cur++][4] = Float.parseFloat(elem[5]);
				}
			}
			// The template is loaded once per name; every constructor call still adds one to its
			// reference count.
			Anim3D actor = animCache.get(id);
			if (actor == null) {
				switch (animDesc){
				case ANIM:
				    actor = AnimLoader.loadAnim(
									txr,
									Gdx.files.getFileHandle(file.pathWithoutExtension() + ".anim", file.type()).read(),
									Gdx.files.getFileHandle(file.pathWithoutExtension() + ".obj", file.type()).read(),
									true, true);
				    break;
				case SANIM:
					actor = SAnim3D.loader.loadAnim(
	    				file.name(),
		    			txr,
			    		Gdx.files.getFileHandle(file.pathWithoutExtension() + ".sanim", file.type()).read(),
				    	Gdx.files.getFileHandle(file.pathWithoutExtension() + ".obj", file.type()).read(),
	    				true, true);
				    break;
				default:
				    actor = FSQLoader.load(Gdx.files.getFileHandle(file.pathWithoutExtension() + ".fsq", file.type()).file().getAbsolutePath());
				    break;
				}
				animCache.put(id, actor);
			}
			animTemplate = actor;
			Integer refs = animRefs.get(actor);
			animRefs.put(actor, refs == null ? 1 : refs + 1);
		}
	}
	/**
	 * With other holders the count falls by one; at the last one the template leaves the cache and
	 * is disposed. A second call does nothing because animTemplate is cleared.
	 */
	public void dispose(){
		if (animTemplate != null) {
			Integer refs = animRefs.get(animTemplate);
			if (refs != null && refs > 1) {
				animRefs.put(animTemplate, refs - 1);
			} else {
				animRefs.remove(animTemplate);
				animCache.values().remove(animTemplate);
				animTemplate.dispose();
			}
			animTemplate = null;
		}
	}
	/**
	 * Empties both static caches, so the next constructor for a name loads its texture and
	 * animation from files again.
	 */
	public static void disposeCache(){
		textureCache.values();
		Fx3D.textureCache.clear();
		animCache.values();
		Fx3D.animCache.clear();
	}

	public interface FXRunner{
		public void run();
	}

	public interface BloomHandler {
		public void startCapture();
		public void render();
	}
}
