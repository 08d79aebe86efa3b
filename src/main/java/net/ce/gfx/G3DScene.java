package net.ce.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;

import java.io.IOException;
import java.util.List;

/**
 * Base of the 3D screens: the camera, the projector light, the shader set and the ambiance that
 * lights the level. Subclasses put their own camera and controller in through initCam and
 * initController, which create() calls.
 */
public abstract class G3DScene implements GScene {

	/**
	 * Speed in radians per second at which the game camera turns while a diagonal is held.
	 */
	public enum Rotation {
		NONE(0f), LEFT(-0.8f), LEFT_HARD(-1.6f), RIGHT(0.8f), RIGHT_HARD(1.6f);

		final float speed;

		Rotation(float speed) {
			this.speed = speed;
		}
	}

	public GameCam cam;

	/**
	 * The projector light: a camera whose position lights the scene and whose view is projected by
	 * projTexShader.
	 */
	public PerspectiveCamera light;

	/**
	 * One light camera per light source of a multi-light ambiance (see the ambiance classes).
	 */
	public PerspectiveCamera[] lights;

	public ShaderCtxt shaders;

	public Ambiance ambiance;

	private GCamController controller;

	/**
	 * Builds the shaders, the light, the camera and the controller, and a plain ambiance when the
	 * subclass registered none. Returns 1, i.e. loaded.
	 */
	@Override
	public float create() throws IOException {
		if (shaders == null)
			shaders = new ShaderCtxt();
		light = new PerspectiveCamera(90, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		light.near = 0.5f;
		light.far = 500f;
		initCam();
		initController();
		if (ambiance == null)
			ambiance = new CleanAmbiance(0, 50, 0);
		return 1;
	}

	/**
	 * Clears the screen and uploads the camera and light to the shaders.
	 */
	@Override
	public void render() {
		clearScreen(0, 0, 0, 1);
		prepareRendering();
	}

	@Override
	public void dispose() {
		if (shaders != null)
			shaders.dispose();
		shaders = null;
	}

	/**
	 * A camera 5 units in front of the origin, looking at it.
	 */
	protected void initCam() {
		cam = new GameCam(67, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		cam.position.set(0, 0, 5);
		cam.lookAt(0, 0, 0);
		cam.update();
		light.position.set(cam.position);
	}

	protected void initController() {
		controller = new GCamController(cam);
	}

	public GCamController getController() {
		return controller;
	}

	/**
	 * Updates the camera and the light and hands their matrices and the light values to the
	 * shaders; the current shader gets them at once, the others when they begin.
	 */
	public void prepareRendering() {
		cam.update();
		light.update();
		shaders.projView.set(cam.combined);
		shaders.lightTrans.set(light.combined);
		Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
		Gdx.gl.glDepthMask(true);
		if (shaders.current != null)
			shaders.upload(shaders.current);
	}

	/**
	 * Lights from the camera, with the ambiance's colours: the light used for the sky and the
	 * first passes of a frame.
	 */
	public void setSkyLight() {
		shaders.lightPos.set(cam.position);
		shaders.lightColor.set(ambiance.color).scl(ambiance.intensity);
		shaders.ambient.set(ambiance.ambient);
	}

	/**
	 * Lights from the ambiance's source nearest to the anim (the player); an ambiance without a
	 * source near it lights from the camera.
	 */
	public void setAmbiantLight(Anim3D anim) {
		Vector3 src = ambiance.getSource(anim.x, anim.y, anim.z);
		shaders.lightPos.set(src != null ? src : cam.position);
		shaders.lightColor.set(ambiance.color).scl(src != null ? ambiance.intensity : 0.5f);
		shaders.ambient.set(ambiance.ambient);
	}

	/**
	 * Lights from the projector light.
	 */
	public void setProjectorLight() {
		shaders.lightPos.set(light.position);
		shaders.lightColor.set(1, 1, 1);
		shaders.ambient.set(ambiance.ambient);
	}

	public static void clearScreen(float r, float g, float b, float a) {
		Gdx.gl.glClearColor(r, g, b, a);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
	}

	private static final Vector3 hit = new Vector3();

	/**
	 * Tests the ray against the triangles of each object and returns the nearest one hit, or null;
	 * the hit point goes into out.
	 */
	public static Obj3D getClosestIntersection(Ray ray, List<Obj3D> objs, Vector3 out) {
		Obj3D closest = null;
		for (int i = 0; i < objs.size(); i++)
			closest = rayPicking(ray, out, closest, out, objs.get(i));
		return closest;
	}

	/**
	 * Walks the selectable chain from first (the tail sentinel, whose next is null, is left out)
	 * and returns the nearest object whose bounding box the ray hits, or null.
	 */
	public static Obj3D getClosestIntersection(Ray ray, Obj3D first, Vector3 out) {
		Obj3D closest = null;
		for (Obj3D o = first; o != null && o.nextSelectableObj != null; o = o.nextSelectableObj) {
			if (Intersector.intersectRayBounds(ray, o.getBB(), hit)
					&& (closest == null || ray.origin.dst2(hit) < ray.origin.dst2(out))) {
				closest = o;
				out.set(hit);
			}
		}
		return closest;
	}

	/**
	 * Like getClosestIntersection, on the actionable chain and the objects' triangles.
	 */
	public static Obj3D getClosestActionnable(Ray ray, Obj3D first, Vector3 out) {
		Obj3D closest = null;
		for (Obj3D o = first; o != null && o.nextActionable != null; o = o.nextActionable)
			closest = rayPicking(ray, out, closest, out, o);
		return closest;
	}

	/**
	 * Returns candidate when the ray hits its triangles nearer than closestHit (or when closest is
	 * null), writing the hit into out; otherwise returns closest.
	 */
	public static Obj3D rayPicking(Ray ray, Vector3 closestHit, Obj3D closest, Vector3 out, Obj3D candidate) {
		if (Intersector.intersectRayTriangles(ray, candidate.getTriangles(), hit)
				&& (closest == null || ray.origin.dst2(hit) < ray.origin.dst2(closestHit))) {
			out.set(hit);
			return candidate;
		}
		return closest;
	}

	/**
	 * The game camera. It follows a target from an offset: init gives the offset and the target,
	 * and a line of the map's .cam file can give another offset for a map zone: four numbers
	 * "zone dx dy dz" separated by spaces, e.g. "1 30 20 45". Zones without a line keep the init
	 * offset. The offset turns about the target while turning is set.
	 */
	public static class GameCam extends PerspectiveCamera {

		/**
		 * The heading the camera looks along on the ground, in radians: 0 looks along +x, and
		 * the angle grows toward +z.
		 */
		public float angle;

		public Rotation turning = Rotation.NONE;

		/**
		 * Degrees turned since the last steering request; 999 marks a pending request, which the
		 * scene clears to 0 when it makes the player walk along the new heading.
		 */
		public float steering;

		private static final float STEERING_STEP = 10f;

		private static final float TOSS_TIME = 0.4f;

		private final Vector3 offset = new Vector3();
		/** What the camera follows and looks at. */
		final Vector3 target = new Vector3();
		private Vector3[] zones;
		private float yaw;
		private boolean arena;
		private float toss;

		public GameCam(float fieldOfView, float viewportWidth, float viewportHeight) {
			super(fieldOfView, viewportWidth, viewportHeight);
			near = 0.5f;
			far = 500f;
		}

		/**
		 * Places the camera at target + (dx, dy, dz), looking at target.
		 */
		public void init(float dx, float dy, float dz, Vector3 target) {
			offset.set(dx, dy, dz);
			this.target.set(target);
			place(offset);
		}

		public void initZones(String[] lines) {
			zones = new Vector3[Byte.MAX_VALUE + 1];
			for (String line : lines) {
				String[] v = line.trim().split("\\s+");
				if (v.length == 4)
					zones[Integer.parseInt(v[0])] = new Vector3(Float.parseFloat(v[1]), Float.parseFloat(v[2]), Float.parseFloat(v[3]));
			}
		}

		public void setLastPosition(Vector3 position) {
			target.set(position);
		}

		/**
		 * Turns, follows the player smoothly with the offset of the zone, and shakes after a
		 * toss.
		 */
		public void computeCam(int zone, Anim3D player) {
			float dt = Gdx.graphics.getDeltaTime();
			if (turning != Rotation.NONE) {
				yaw += turning.speed * dt;
				if (steering != 999) {
					steering += turning.speed * dt * MathUtils.radiansToDegrees;
					if (Math.abs(steering) >= STEERING_STEP)
						steering = 999;
				}
			}
			target.lerp(hit.set(player.x, player.y, player.z), Math.min(1f, dt * 5f));
			Vector3 o = zones != null && zone >= 0 && zone < zones.length && zones[zone] != null ? zones[zone] : offset;
			place(o);
			if (toss > 0) {
				toss -= dt;
				float s = Math.max(toss, 0) / TOSS_TIME;
				position.add(MathUtils.random(-s, s), MathUtils.random(-s, s), MathUtils.random(-s, s));
				update();
			}
		}

		/**
		 * Arena mode: the camera stands half as far again from the player.
		 */
		public void arena() {
			arena = true;
		}

		/**
		 * Shakes the camera for a moment.
		 */
		public void toss() {
			toss = TOSS_TIME;
		}

		private void place(Vector3 o) {
			float len = (float) Math.sqrt(o.x * o.x + o.z * o.z) * (arena ? 1.5f : 1f);
			angle = MathUtils.atan2(-o.z, -o.x) + yaw;
			position.set(target.x - len * MathUtils.cos(angle), target.y + o.y * (arena ? 1.5f : 1f), target.z - len * MathUtils.sin(angle));
			up.set(Vector3.Y);
			lookAt(target);
			update();
		}
	}

	/**
	 * The shader set. begin makes a program the current one and hands it the camera and light
	 * values (u_projView, u_lightTrans, u_lightPos, u_lightColor, u_ambient). Uniforms a program
	 * lacks are skipped (pedantic off), because callers set the same uniforms on every program.
	 * A program that fails to compile (as under a headless backend) is kept and draws nothing.
	 */
	public static class ShaderCtxt {

		public ShaderProgram current;

		public final ShaderProgram alphaShader, alphaShaderLvl, alphaNLShader, alphaNLHardShader, ballShader, bloomShader,
				boneShader, boneFXShader, borderShader, brightShader, electricShader, fireShader, haloShader, healShader,
				iceShader, ifocShader, magicShader, outlineShader, projTexShader;

		final Matrix4 projView = new Matrix4();
		final Matrix4 lightTrans = new Matrix4();
		final Vector3 lightPos = new Vector3();
		final Vector3 lightColor = new Vector3(1, 1, 1);
		final Vector3 ambient = new Vector3(0.5f, 0.5f, 0.5f);

		public ShaderCtxt() {
			ShaderProgram.pedantic = false;
			String in = source("inputs-frag"), light = in + source("light-frag"), fade = source("fade-frag"), faded = in + fade;
			alphaShader = load("lit", light, "alpha");
			alphaShaderLvl = load("lit", light, "alpha-lvl");
			alphaNLShader = load("lit", faded, "alpha-nl");
			alphaNLHardShader = load("lit", in, "alpha-nl-hard");
			ballShader = load("lit", faded, "ball");
			bloomShader = load("lit", faded, "bloom");
			boneShader = load("lit", light + fade, "bone");
			boneFXShader = load("lit", faded, "bone-fx");
			borderShader = load("lit", in, "border");
			brightShader = load("lit", light, "bright");
			electricShader = load("lit", faded, "electric");
			fireShader = load("lit", faded, "fire");
			haloShader = load("lit", in, "halo");
			healShader = load("lit", in, "heal");
			iceShader = load("lit", light, "ice");
			ifocShader = load("lit", light, "ifoc");
			magicShader = load("lit", faded, "magic");
			outlineShader = load("screen", "outline");
			projTexShader = load("proj", in, "proj-tex");
		}

		static ShaderProgram load(String vert, String frag) {
			return load(vert, "", frag);
		}

		/**
		 * The fragment shader is fragPrefix followed by frag's own source; the prefix puts together
		 * the shared parts: inputs-frag.glsl, then light-frag.glsl and fade-frag.glsl as frag uses them.
		 */
		static ShaderProgram load(String vert, String fragPrefix, String frag) {
			ShaderProgram p = new ShaderProgram(source(vert + "-vert"), fragPrefix + source(frag + "-frag"));
			if (!p.isCompiled())
				Gdx.app.error("ShaderCtxt", frag + ": " + p.getLog());
			return p;
		}

		static String source(String name) {
			return Gdx.files.classpath("net/ce/gfx/shaders/" + name + ".glsl").readString();
		}

		public void begin(ShaderProgram p) {
			current = p;
			p.bind();
			upload(p);
		}

		/**
		 * Ends the current program; it stays current until the next begin.
		 */
		public void end() {
			if (current != null)
				current.end();
		}

		void upload(ShaderProgram p) {
			p.setUniformMatrix("u_projView", projView);
			p.setUniformMatrix("u_lightTrans", lightTrans);
			p.setUniformf("u_lightPos", lightPos);
			p.setUniformf("u_lightColor", lightColor);
			p.setUniformf("u_ambient", ambient);
			p.setUniformi("u_texture", 0);
		}

		void dispose() {
			for (ShaderProgram p : new ShaderProgram[] { alphaShader, alphaShaderLvl, alphaNLShader, alphaNLHardShader, ballShader,
					bloomShader, boneShader, boneFXShader, borderShader, brightShader, electricShader, fireShader, haloShader,
					healShader, iceShader, ifocShader, magicShader, outlineShader, projTexShader })
				p.dispose();
		}
	}

	/**
	 * How the level is lit: a light colour, an ambient colour and the light sources. Level
	 * geometry is drawn with alphaShader, begun by beginShader; the scene lights it from the
	 * source nearest to the player (setAmbiantLight).
	 */
	public abstract class Ambiance {
		final Vector3 color = new Vector3();
		final Vector3 ambient = new Vector3();
		float intensity = 1f;
		/** How much the intensity flickers, 0 for a steady light. */
		float flicker;
		/** Beyond this distance a source lights nothing; 0 for no limit. */
		float range;
		private float time;

		Ambiance(float r, float g, float b, float ar, float ag, float ab, float flicker, float range) {
			color.set(r, g, b);
			ambient.set(ar, ag, ab);
			this.flicker = flicker;
			this.range = range;
		}

		/**
		 * Called once a frame: moves the flicker on.
		 */
		public void startRenderingLoop() {
			time += Gdx.graphics.getDeltaTime();
			intensity = 1f - flicker * (0.5f + 0.25f * MathUtils.sin(time * 13f) + 0.25f * MathUtils.sin(time * 7.3f));
		}

		public void beginShader(ShaderCtxt shaders) {
			shaders.begin(shaders.alphaShader);
		}

		/**
		 * The source that lights the spot, or null.
		 */
		Vector3 getSource(float x, float y, float z) {
			return null;
		}
	}

	/**
	 * An ambiance with one light source.
	 */
	abstract class SingleAmbiance extends Ambiance {
		final Vector3 source;

		SingleAmbiance(float x, float y, float z, float r, float g, float b, float flicker) {
			super(r, g, b, r * 0.4f, g * 0.4f, b * 0.4f, flicker, 0);
			source = new Vector3(x, y, z);
		}

		@Override
		Vector3 getSource(float x, float y, float z) {
			return source;
		}
	}

	/**
	 * An ambiance with up to 16 sources, each kept as a light camera in lights, which the scene
	 * sets up before the first addLight.
	 */
	abstract class MultiAmbiance extends Ambiance {
		private int count;

		MultiAmbiance(float r, float g, float b, float flicker, float range) {
			super(r, g, b, r * 0.3f, g * 0.3f, b * 0.3f, flicker, range);
		}

		public void addLight(float x, float y, float z) {
			if (count == lights.length)
				return;
			PerspectiveCamera c = new PerspectiveCamera(90, 1, 1);
			c.position.set(x, y, z);
			c.lookAt(x, y - 1, z + 0.001f);
			c.update();
			lights[count++] = c;
		}

		@Override
		Vector3 getSource(float x, float y, float z) {
			Vector3 best = null;
			float bestD = range > 0 ? range * range : Float.MAX_VALUE;
			for (int i = 0; i < count; i++) {
				float d = lights[i].position.dst2(x, y, z);
				if (d < bestD) {
					bestD = d;
					best = lights[i].position;
				}
			}
			return best;
		}
	}

	/** A flickering orange fire (light type 0). */
	public class FireAmbiance extends SingleAmbiance {
		public FireAmbiance(float x, float y, float z) {
			super(x, y, z, 1f, 0.6f, 0.3f, 0.25f);
		}
	}

	/** A steady warm light on a stick (light type 4). */
	public class StickAmbiance extends SingleAmbiance {
		public StickAmbiance(float x, float y, float z) {
			super(x, y, z, 1f, 0.9f, 0.7f, 0f);
		}
	}

	/** A steady white light (the default light type). */
	public class CleanAmbiance extends SingleAmbiance {
		public CleanAmbiance(float x, float y, float z) {
			super(x, y, z, 1f, 1f, 1f, 0f);
		}
	}

	/** A green ambient light without a source (light type 75). */
	public class GreenAmbiance extends Ambiance {
		public GreenAmbiance() {
			super(0.6f, 1f, 0.6f, 0.35f, 0.55f, 0.35f, 0f, 0);
		}
	}

	/** Several flickering fires (light type 2). */
	public class FireMultiAmbiance extends MultiAmbiance {
		public FireMultiAmbiance() {
			super(1f, 0.6f, 0.3f, 0.25f, 0);
		}
	}

	/** Several flickering fires that light only within 30 units (light type 3). */
	public class FireMultiAmbianceZone extends MultiAmbiance {
		public FireMultiAmbianceZone() {
			super(1f, 0.6f, 0.3f, 0.25f, 30);
		}
	}

	/** Several strong red fires that flicker hard (light type 5). */
	public class HardFireAmbiance extends MultiAmbiance {
		public HardFireAmbiance() {
			super(1f, 0.35f, 0.15f, 0.5f, 0);
		}
	}

	/** Several torches that light only within 20 units (light type 6). */
	public class TorchAmbienceZone extends MultiAmbiance {
		public TorchAmbienceZone() {
			super(1f, 0.8f, 0.5f, 0.15f, 20);
		}
	}
}
