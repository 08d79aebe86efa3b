/*
 * Turns keyboard, mouse, touch and scroll events into game actions: walking, camera turning, slot
 * and slot-bar changes, target selection, and moving a focus frame between browsable widgets in
 * menu mode. Desktop keys go through onKeyDown and onKeyUp, which keep held direction keys in a
 * doubly linked list headed by keyHistory so computeDirection can blend the two most recent into a
 * diagonal. Touches are sorted into a CtrlMode by touchDown, touchDragged and touchUp, and padMove
 * turns pad touches into one of sixteen angle sectors. Every walking request ends in
 * moveToLocation(Vector3, boolean, boolean), which honours the static pin flag and updates the
 * current zone. The menuMode flag decides whether keys drive the Focus actor or the player.
 */
package net.valrofen;

import static java.lang.Math.abs;
import static java.lang.Math.atan;
import static java.lang.Math.sqrt;
import static java.lang.Math.toDegrees;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.ui.Button;

import java.util.ArrayList;
import java.util.List;

import net.ce.GUI;
import net.ce.Location;
import net.ce.Map;
import net.ce.PovDir;
import net.ce.gfx.Anim3D;
import net.ce.gfx.Browsable;
import net.ce.gfx.FXEmitter;
import net.ce.gfx.G3DScene;
import net.ce.gfx.G3DScene.Rotation;
import net.ce.gfx.Obj3D;
import net.ce.gfx.Obj3D.TYPE;
import net.valrofen.gui.SlotBar;
import net.valrofen.util.ClientActor;
import net.valrofen.util.ClientActor.ActorAction;
import net.valrofen.util.ClientPlayer;
import net.valrofen.util.Conf;
import net.valrofen.util.Movement;
import net.valrofen.util.Movement.MvtState;

public class GameInputController extends ValrofenController implements InputProcessor {
	private final Texture focusTexture = GUI.loadTexture("focus.9");
	/**
	 * The one-pixel border on each side of the texture is left out: the region starts at (1, 1)
	 * and is two pixels narrower and shorter than the texture.
	 */
	private final int width = focusTexture.getWidth() - 2;
	private final int height = focusTexture.getHeight() - 2;
	/**
	 * Shared by every controller but reset to null by both constructors, so getInstance rebuilds
	 * the patch from the newest controller's texture.
	 */
	private static Focus9Patch instance;

	/**
	 * Sixteen 22.5-degree sectors indexed by padMove; the angle runs from the screen's +x axis
	 * toward screen-down, so 45 degrees (finger down-right of the pad centre) gives index 2,
	 * northWest, before the map orientation shift.
	 */
	public static final PovDir[] dirPerAngle = { PovDir.west, PovDir.northWest, PovDir.northWest, //
			PovDir.north, PovDir.north, PovDir.northEast, PovDir.northEast, //
			PovDir.east, PovDir.east, PovDir.southEast, PovDir.southEast, //
			PovDir.south, PovDir.south, PovDir.southWest, PovDir.southWest, PovDir.west };

	/**
	 * Output buffer that gMap.fixEndPoint fills in doClick; static, so all controllers share it.
	 */
	public static final Map.Coord coord = new Map.Coord();
	/**
	 * While set, moveToLocation(Vector3, boolean, boolean) drops every move request; pin and unpin
	 * toggle it.
	 */
	public static boolean pin;
	int X;
	int Y;
	/**
	 * Tail sentinel that clear links after the head; its null next marks the end of the list.
	 */
	final MoveKey NO_KEY = new MoveKey(999, null);
	/**
	 * Head sentinel of the held-key list; its constructor builds its own tail, so even an empty
	 * list has a node after the head and setKeyPressed can link without checks.
	 */
	MoveKey keyHistory = new MoveKey(-1, null);
	/**
	 * When up is the most recent key, a sideways key held with it becomes the matching northern
	 * diagonal; any other direction is returned unchanged.
	 */
	final MoveKey up = new MoveKey(upKey, PovDir.north) {
		public PovDir alter(PovDir dir) {
			if (dir == PovDir.east) dir = PovDir.northEast;
			else if (dir == PovDir.west) dir = PovDir.northWest;
			return dir;
		}
	};
	final MoveKey down = new MoveKey(downKey, PovDir.south) {
		public PovDir alter(PovDir dir) {
			if (dir == PovDir.east) dir = PovDir.southEast;
			else if (dir == PovDir.west) dir = PovDir.southWest;
			return dir;
		}
	};
	final MoveKey left = new MoveKey(leftKey, PovDir.west) {
		public PovDir alter(PovDir dir) {
			if (dir == PovDir.north) dir = PovDir.northWest;
			else if (dir == PovDir.south) dir = PovDir.southWest;
			return dir;
		}
	};
	final MoveKey right = new MoveKey(rightKey, PovDir.east) {
		public PovDir alter(PovDir dir) {
			if (dir == PovDir.north) dir = PovDir.northEast;
			else if (dir == PovDir.south) dir = PovDir.southEast;
			return dir;
		}
	};
	public GameSpot game;
	public Button closable;
	public CtrlMode mode = CtrlMode.CLICK;
	List<Actor> actors = new ArrayList<Actor>();
	FXEmitter fxe = null;
	boolean dash;
	boolean chatUp = false;
	public boolean pcChat;
	public boolean focusEnabled;
	/**
	 * Number of direction keys held; raised only in game mode but lowered on every direction key
	 * release, and camera turning stops once it drops to 1 or less.
	 */
	public short pushed = 0;
	/**
	 * Knob positions set by initCurrentPadCoord: the 1 pair is the origin used while steering with
	 * the pad, the 2 pair the resting position.
	 */
	public float CURX1 = 0, CURY1 = 0, CURX2 = 0, CURY2 = 0;
	public boolean curInit = false;
	float curx, cury;
	/**
	 * Seconds added up over DRAG events; touchUp treats drags of 0.025 s or less as clicks.
	 */
	float delay; // drag
	float xref, yref; // drag
	float xCenter;
	float yCenter;
	float dX;
	float dY;
	float G = 1f;
	/**
	 * Last angle acted on by moveToLocation(float); changes of 10 degrees or less are ignored.
	 */
	public float curAngle;
	private final Vector3 inter = new Vector3();
	Vector2 moveV2 = new Vector2();
	public long lastAct = Long.MAX_VALUE;
	public Location pointOfInterest;
	OptionSpot.MapperButton mapper;
	boolean menuMode;

	/**
	 * Node of the held-key list; pressed tells whether the node is currently linked in.
	 */
	class MoveKey {
		boolean pressed;
		int code;
		PovDir dir;
		MoveKey next;
		MoveKey previous;

		public MoveKey(int code, PovDir dir) {
			this.code = code;
			this.dir = dir;
			if (code == -1) {
				next = new MoveKey(999, null);
				next.previous = this;
			}
		}

		/**
		 * Base nodes return null; computeDirection only calls alter on the most recent real key,
		 * which is always one of the four overriding direction keys.
		 */
		public PovDir alter(PovDir dir) {
			return null;
		}
	}

	/**
	 * NONE ignores touches until the next touchDown; DRAG is a drag that touchUp later turns into
	 * CLICK, DRAGX or DRAGY; PAD steers with the on-screen direction pad.
	 */
	enum CtrlMode {
		NONE, CLICK, DRAG, DRAGX, DRAGY, PAD
	}

	public class Focus9Patch extends NinePatch {
		private Focus9Patch() {
			// Three-pixel fixed borders on every side; only the centre stretches to the requested
			// size.
			super(new TextureRegion(focusTexture, 1, 1, width, height), 3, 3, 3, 3);
		}
	}

	public Focus9Patch getInstance() {
		if (instance == null) instance = new Focus9Patch();
		return instance;
	}

	/**
	 * Controller with no GameSpot; it starts in menu mode, so key events only drive the focus
	 * frame.
	 */
	public GameInputController() {
		instance = null;
		dim = new Rectangle();
		focus = new Focus();
		menuMode(true);
	}

	/**
	 * Starts outside menu mode and works out the pad centre that padMove measures touches from.
	 */
	public GameInputController(GameSpot game) {
		instance = null;
		dim = new Rectangle();
		focus = new Focus();
		this.game = game;
		// With zoom, the centre is pulled back by the right overscan and half the direction pad,
		// plus the horizontal overscan margin; otherwise it is the pad's plain centre.
		if (GUI.zoom)
			xCenter = game.controls.getPadX() + game.controls.getPad().getWidth() / 2f - GUI.getRightOverScan()
			        - game.controls.dirPad.getWidth() / 2f + GUI.xOverscanMargin;
		else xCenter = game.controls.getPadX() + game.controls.getPad().getWidth() / 2f;
		if (GUI.zoom)
			yCenter = game.controls.getPadY() + game.controls.getPad().getHeight() / 2f - GUI.yOverscanMargin
			        - game.controls.attackButton.getHeight();
		else yCenter = game.controls.getPadY() + game.controls.getPad().getHeight() / 2f;
	}

	public boolean isNotMoveKeyPushed() {
		return !Gdx.input.isKeyPressed(downKey) && !Gdx.input.isKeyPressed(upKey) && !Gdx.input.isKeyPressed(leftKey) && !Gdx.input
		        .isKeyPressed(rightKey);
	}

	/**
	 * On Android keys are not handled here, and false lets other processors see them.
	 */
	public boolean keyDown(int arg0) {
		return !GUI.android ? onKeyDown(arg0) : false;
	}

	/**
	 * Returns true, which stops an InputMultiplexer from passing the key on, only after a key
	 * mapping or for the chat key.
	 */
	public boolean onKeyDown(int arg0) {
		LoginSpot.lastKey = arg0;
		// A pending capture takes the key as the new binding and ends the capture before anything
		// else sees it.
		if (mapper != null) {
			mapper.code = String.valueOf(arg0);
			mapper.setText(mapper.code);
			mapper.mapped();
			mapper = null;
			return true;
		} else if (menuMode) {
			clear();
			if (focusEnabled) keyEventMenu(arg0);
			else focusEnabled = true;
		} else if (game != null && !game.controls.currentSlotBar.lock && !menuMode && !dash) {
			if (Client.instance.getPlayerInfo().action != ActorAction.SKILL && arg0 == attack) {
				game.attack();
				return false;
			} else if (Client.instance.getPlayerInfo().action == ActorAction.SKILL || Client.instance.getPlayerInfo().action == ActorAction.ATTACK) {
				game.controls.score();
			} else if (arg0 == selection) {
				autoSelect();
				return false;
			} else if (arg0 == cast) {
				game.controls.currentSlotBar.useCurrentSlotContent(game.controls.currentSlotBar.firstSlot.contentId);
				return false;
			} else if (arg0 == chat) {
				// Chat only reacts when the player's movement has ended or stopped, but the key is
				// consumed either way.
				if (!menuMode && (Client.instance.getPlayerInfo().mvt.state == MvtState.END || Client.instance.getPlayerInfo().mvt.state == MvtState.STOP)) {
					// On desktop only chatUp is set, and the next key release turns it into
					// pcChat; on Android the focus frame is put on the chat widget in menu mode.
					if (!GUI.android) {
						chatUp = true;
						return true;
					} else {
						menuMode(true);
						focus.remove();
						game.ui.addActor(focus);
						focus.widget = game.chatAnTime.chat;
						focusEnabled = true;
					}
				}
				return true;
			} else if (arg0 == nextItem) {
				game.controls.nextSlot();
				return false;
			} else if (arg0 == previousItem) {
				game.controls.previousSlot();
				return false;
			} else if (arg0 == previousBar) {
				game.controls.selectPreviousSlotbar();
				return false;
			} else if (arg0 == nextBar) {
				// Goes through the static GameSpot.ioCtrller, not necessarily this instance.
				if (game.isShortcutDisplayable())
					GameSpot.ioCtrller.shortcut();
				return false;
			}
			if (arg0 == downKey || arg0 == upKey || arg0 == leftKey || arg0 == rightKey) {
				pushed++;
				if (arg0 == upKey) setKeyPressed(up);
				else if (arg0 == downKey) setKeyPressed(down);
				else if (arg0 == rightKey) setKeyPressed(right);
				else if (arg0 == leftKey) setKeyPressed(left);
				game.getCam().turning = Rotation.NONE;
				// Turning was reset just above, so only a diagonal turns the camera; the player
				// then walks to the farthest map point in that direction relative to the camera
				// angle.
				PovDir dir = computeDirection();
				if (dir != PovDir.center) {
					rotateCam(dir);
					Anim3D anim = Client.instance.getPlayerInfo().anim;
					Vector3 v3 = game.gMap.getFarthestPoint4DirectionAccordingToCamRotation(anim.x, anim.z, anim.y, computeDirection(),
					        game.getCam().angle);
					if (v3 != null) moveToLocation(v3, false);
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * A pending closable button takes any key: it is fired and forgotten, and the key does nothing
	 * else.
	 */
	private void keyEventMenu(int arg0) {
		if (focus != null && focus.widget != null) {
			if (closable != null) {
				closable.fire(new Event());
				closable = null;
			} else if (arg0 == upKey) {
				focus.widget = focus.widget.goUp();
			} else if (arg0 == downKey) {
				focus.widget = focus.widget.goDown();
			} else if (arg0 == leftKey) {
				focus.widget = focus.widget.goLeft();
			} else if (arg0 == rightKey) {
				focus.widget = focus.widget.goRight();
			} else if (arg0 == attack) {
				focus.widget.action1();
			} else if (arg0 == cast) {
				focus.widget.action2();
			} else if (arg0 == chat) {
				focus.widget.chat();
			} else if (arg0 == selection) {
				focus.widget.selection();
			}
		}
	}

	/**
	 * Southern diagonals turn left and northern ones right, the western ones hard; straight
	 * directions leave the turning as it was.
	 */
	private void rotateCam(PovDir dir) {
		switch (dir) {
		case southWest:
			game.getCam().turning = Rotation.LEFT_HARD;
			break;
		case southEast:
			game.getCam().turning = Rotation.LEFT;
			break;
		case northWest:
			game.getCam().turning = Rotation.RIGHT_HARD;
			break;
		case northEast:
			game.getCam().turning = Rotation.RIGHT;
			break;
		default:
			break;
		}
	}

	public boolean keyUp(int arg0) {
		return !GUI.android ? onKeyUp(arg0) : true;
	}

	public boolean onKeyUp(int arg0) {
		// The release after a desktop chat key press only raises pcChat and skips movement and the
		// pushed count.
		if (chatUp) {
			chatUp = false;
			pcChat = true;
		} else {
			if (arg0 == downKey || arg0 == upKey || arg0 == leftKey || arg0 == rightKey) {
				pushed--;
				if (!menuMode && !dash) {
					if (arg0 == upKey) setKeyReleased(up);
					else if (arg0 == downKey) setKeyReleased(down);
					else if (arg0 == rightKey) setKeyReleased(right);
					else if (arg0 == leftKey) setKeyReleased(left);
					PovDir dir = computeDirection();
					Anim3D anim = Client.instance.getPlayerInfo().anim;
					// If another key is still held, the player walks the new blended direction;
					// with none left the player stops unless a skill is running.
					if (dir != PovDir.center) {
						Vector3 v3 = game.gMap.getFarthestPoint4DirectionAccordingToCamRotation(anim.x, anim.z, anim.y, computeDirection(),
						        game.getCam().angle);
						if (v3 != null) moveToLocation(v3, false);
					} else if (Client.instance.getPlayerInfo().action != ActorAction.SKILL) {
						// Stop moving
						((ClientPlayer) Client.instance.getPlayerInfo()).stopMove(anim.x, anim.z, anim.y);
					}
				}
			}
			// With at most one key left, camera turning stops even if a diagonal started it.
			if (pushed <= 1 && game != null && game.getCam() != null)
				game.getCam().turning = Rotation.NONE;
		}
		return true;
	}

	/**
	 * Gives center with no key held, the key's own direction with one, and with more the most
	 * recent key's alter of the second most recent; e.g. right then up gives up.alter(east) =
	 * northEast. The result is then shifted by the map orientation.
	 */
	public PovDir computeDirection() {
		PovDir dir = PovDir.center;
		MoveKey k = keyHistory.next;
		MoveKey main = k;
		// Only the tail sentinel has a null next, so this tests for at least one held key.
		if (k.next != null) {
			dir = k.dir;
			k = k.next;
			while (k.next != null) {
				PovDir alteredDir = main.alter(k.dir);
				if (dir != alteredDir) {
					dir = alteredDir;
					break;
				}
				k = k.next;
			}
		}
		return convert(dir);
	}

	/**
	 * Shifts the direction back by game.mapOrientCorrectness places in PovDir's order; indexes
	 * below 1 wrap by adding length minus one, keeping ordinal 0 out of the ring: with nine
	 * values, index 2 minus 3 gives -1, which wraps to 7.
	 */
	private PovDir convert(PovDir dir) {
		if (dir != PovDir.center) {
			int idx = dir.ordinal();
			PovDir[] values = PovDir.values();
			int l = values.length;
			idx = idx - game.mapOrientCorrectness;
			if (idx < 1) idx += l - 1;
			dir = values[idx];
		}
		return dir;
	}

	/**
	 * Links the key right after the head, making it the most recent; a key already pressed keeps
	 * its place.
	 */
	private void setKeyPressed(MoveKey key) {
		if (!key.pressed) {
			key.pressed = true;
			key.next = keyHistory.next;
			key.previous = keyHistory;
			keyHistory.next.previous = key;
			keyHistory.next = key;
		}
	}

	/**
	 * Unlinks the key using the tail sentinel, so next is never null here; the key's own links
	 * stay stale until setKeyPressed overwrites them.
	 */
	private void setKeyReleased(MoveKey key) {
		if (key.pressed) {
			key.pressed = false;
			key.previous.next = key.next;
			key.next.previous = key.previous;
		}
	}

	public boolean keyTyped(char arg0) {
		return false;
	}

	/**
	 * Positive amountY selects the next slot bar, zero or negative the previous; nothing happens
	 * in menu mode or during a skill.
	 */
	public boolean scrolled(float amountX, float amountY) {
		if (!menuMode && Client.instance.getPlayerInfo().action != ActorAction.SKILL) {
			if (amountY > 0) {
				game.controls.selectNextSlotbar();
				game.controls.slotChanged = true;
			} else {
				game.controls.selectPreviousSlotbar();
				game.controls.slotChanged = true;
			}
		}
		return false;
	}

	/**
	 * A touch starting inside the pad steers at once; elsewhere it starts as a click with the drag
	 * timer reset.
	 */
	public boolean touchDown(int arg0, int arg1, int arg2, int arg3) {
		if (!menuMode) {
			if (game.controls.isInPad()) {
				padMove();
				mode = CtrlMode.PAD;
			} else {
				mode = CtrlMode.CLICK;
				delay = 0;
			}
		}
		return false;
	}

	/**
	 * In CLICK, or a DRAGX/DRAGY left from the last gesture, the first drag becomes PAD if the
	 * pointer is in the pad, else DRAG with this point as reference; later DRAG events add frame
	 * time and track the pointer.
	 */
	public boolean touchDragged(int x, int y, int arg2) {
		if (mode == CtrlMode.NONE || menuMode) return false;
		if (mode == CtrlMode.PAD) padMove();
		else if (mode == CtrlMode.DRAG) {
			delay += Gdx.graphics.getDeltaTime();
			curx = x;
			cury = y;
		} else {
			if (game.controls.isInPad())
				mode = CtrlMode.PAD;
			else {
				mode = CtrlMode.DRAG;
				yref = y;
				xref = x;
			}
		}
		return false;
	}

	/**
	 * Runs once; later calls keep the first result, so pad or zoom changes afterwards are not
	 * picked up.
	 */
	public void initCurrentPadCoord() {
		if (!curInit) {
			curInit = true;
			float z = 0;
			if (GUI.zoom) {
				G = 1f - GUI.ZOOM_RATIO;
				z = Client.steerTexture.getWidth() / 2 * G;
			}
			// Centres the knob on the direction pad; under zoom the steering origin is also
			// shifted left by half the knob width times G.
			CURX1 = game.controls.dirPad.getX() - z + game.controls.dirPad.getWidth() / 2f - Client.steerTexture.getWidth() / 2;
			CURX2 = game.controls.dirPad.getX() + game.controls.dirPad.getWidth() / 2f - Client.steerTexture.getWidth() / 2;
			CURY1 = game.controls.dirPad.getY() + game.controls.dirPad.getHeight() / 2f - Client.steerTexture.getHeight() / 2;
			CURY2 = game.controls.dirPad.getY() + game.controls.dirPad.getHeight() / 2f - Client.steerTexture.getHeight() / 2;
		}
	}

	/**
	 * While steering, the knob follows the finger offset scaled by G; otherwise it rests at the
	 * pad centre.
	 */
	public float getCurrentPadX() {
		return mode == CtrlMode.PAD ? CURX1 + dX * G : CURX2;
	}

	/**
	 * dY comes from top-down screen coordinates while actor positions grow upward, so it is
	 * subtracted.
	 */
	public float getCurrentPadY() {
		return mode == CtrlMode.PAD ? CURY1 - dY * G : CURY2;
	}

	/**
	 * Reads the current pointer rather than event arguments, so touchDown and touchDragged can
	 * share it.
	 */
	private void padMove() {
		float evtX = Gdx.input.getX();
		float evtY = Gdx.input.getY();
		dX = evtX - xCenter;
		dY = evtY - yCenter;
		// Leaving a circle of radius 1.25 pad widths around the centre ends steering.
		if (sqrt(dX * dX + dY * dY) > game.controls.dirPad.getWidth() * 1.25) // this is a radius (and not a diameter)
			endOfPadMove();
		else {
			// atan of the absolute ratio gives 0 to 90 degrees, unfolded to 0 to 360 by quadrant;
			// dX of 0 gives 90 through float infinity, and the exact centre gives NaN, which the
			// int cast below turns into 0.
			float alpha = (float) toDegrees(atan(abs(dY) / abs(dX)));
			if (dX < 0) {
				if (dY > 0) alpha = 180 - alpha;
				else alpha = 180 + alpha;
			} else if (dY < 0) alpha = 360 - alpha;
			// Example: dX -10 and dY -10 give 45, unfolded to 225, index 10 (southEast); the cap
			// at 15 keeps angles near 360 in range.
			int idx = (int) Math.min(alpha / 22.5f, 15);
			// Each orientation step is two sectors; negative results wrap by one full turn of 16.
			idx = idx - (game.mapOrientCorrectness * 2);
			if (idx < 0) idx += dirPerAngle.length;
			moveToLocation(dirPerAngle[idx]);
		}
	}

	public boolean touchMoved(int arg0, int arg1) {
		return false;
	}

	/**
	 * After a pad steer, endOfPadMove sets NONE so the switch does nothing; a DRAG of 0.025 s or
	 * less, or any other mode, counts as a click. A longer drag is still a click under 20 pixels
	 * along its main axis; e.g. from (100, 200) to (160, 210) it is DRAGX with d = 60, selecting
	 * the previous slot.
	 */
	public boolean touchUp(int arg0, int arg1, int arg2, int arg3) {
		if (mode == CtrlMode.NONE || menuMode || Client.instance.getPlayerInfo().action == ActorAction.DEAD) return false;
		float d = 0;
		if (mode == CtrlMode.PAD) endOfPadMove();
		else if (mode == CtrlMode.DRAG && delay > 0.025f) {
			d = curx - xref;
			float drx = abs(d);
			float dry = abs(cury - yref);
			if (drx > dry) {
				if (drx < 20) mode = CtrlMode.CLICK;
				else mode = CtrlMode.DRAGX;
			} else {
				if (dry < 20) mode = CtrlMode.CLICK;
				else mode = CtrlMode.DRAGY;
			}
		} else if (mode != CtrlMode.PAD) mode = CtrlMode.CLICK;
		switch (mode) {
		case CLICK:
			game.controls.currentSlotBar.directSelect();
			// arg3 is the mouse button; libgdx numbers right as 1 and middle as 2.
			doClick(arg3);
			break;
		case DRAGX:
			if (Client.instance.getPlayerInfo().action != ActorAction.SKILL) {
				if (d > 0) game.controls.previousSlot();
				else game.controls.nextSlot();
			}
			break;
		case DRAGY:
			if (Client.instance.getPlayerInfo().action != ActorAction.SKILL) game.controls.selectNextSlotbar();
			break;
		case NONE:
		case PAD:
		default:
			break;
		}
		return false;
	}

	/**
	 * Clearing currDir makes the next pad move send a direction even if it equals the last one;
	 * NONE makes later drags and the release of this touch do nothing.
	 */
	public void endOfPadMove() {
		game.getCam().turning = Rotation.NONE;
		Anim3D anim = Client.instance.getPlayerInfo().anim;
		Client.instance.stop(anim.x, anim.z, anim.y);
		game.stopPlayer();
		currDir = null;
		mode = CtrlMode.NONE;
	}

	/**
	 * Target info types 2 and 0 are matched against mobs and players respectively.
	 */
	private boolean isClickOnSame(Obj3D obj) {
		return obj != null && game.target.info != null && game.target.info.id == obj.id && //
		        ((obj.type == Obj3D.TYPE.MOB && game.target.info.type == 2) || (obj.type == Obj3D.TYPE.PLAYER && game.target.info.type == 0));
	}

	protected void doClick(int button) {
		if (menuMode) return;
		// Middle button hits slot 0 of the current bar unless it is locked and right button
		// attacks; other buttons go on to picking.
		if (button == 2) {
			if (!game.controls.currentSlotBar.lock) game.controls.currentSlotBar.hit(0);
			return;
		}
		if (button == 1) {
			game.attack();
			return;
		}
		float stmx = Gdx.input.getX();
		// Flipped to bottom-up y and shifted by the zoom offsets to match team-mate label
		// positions; the pick ray below still uses raw pointer coordinates.
		float stmy = Client.instance.height - Gdx.input.getY();
		if (GUI.zoom) {
			stmx = stmx - GUI.xOverscanMargin + GUI.getXZoomOffset();
			stmy = stmy + GUI.yOverscanMargin + GUI.getYZoomOffset();
		}
		float nearest = 99999;
		short npid = -1;
		// Clicks right of a team-mate label pick the mate whose label is vertically closest;
		// within 20 / ZOOM_RATIO pixels that mate is selected instead of anything in the world.
		if (game.chatAnTime.teamMate1 != null && stmx > game.chatAnTime.teamMate1.l2.getX()) {
			nearest = abs(stmy - game.chatAnTime.teamMate1.l2.getY());
			npid = game.chatAnTime.teamMate1.pId;
		}
		if (game.chatAnTime.teamMate2 != null && stmx > game.chatAnTime.teamMate2.l2.getX() && //
		        abs(stmy - game.chatAnTime.teamMate2.l2.getY()) < nearest) {
			nearest = abs(stmy - game.chatAnTime.teamMate2.l2.getY());
			npid = game.chatAnTime.teamMate2.pId;
		}
		if (nearest < 20 / GUI.ZOOM_RATIO) selectActor(npid, Obj3D.TYPE.PLAYER);
		else {
			Obj3D obj1;
			Ray pickRay = game.getCam().getPickRay(Gdx.input.getX(), Gdx.input.getY());
			// A pending actionnable wins when the ray hits it; otherwise the closest actionnable
			// along the ray is taken.
			if (game.pendingActionnable != null) {
				if (G3DScene.rayPicking(pickRay, GameSpot.localIntersection, null, GameSpot.localIntersection, game.pendingActionnable) != null) obj1 = game.pendingActionnable;
				else obj1 = G3DScene.getClosestActionnable(pickRay, game.actionnableActors.nextActionable, inter);
			} else obj1 = G3DScene.getClosestActionnable(pickRay, game.actionnableActors.nextActionable, inter);
			// Actionnables count only within 8.5 units of the player in 2D; farther ones fall
			// through to selection or walking.
			if (obj1 != null && obj1.getClient2DDistance(Client.instance.getPlayerInfo().anim) < 8.5f) {
				short mid = obj1.getActionnablePrimayTarget();
				short sid = obj1.getActionnableSecondaryTarget();
				// Primary id 0 opens a shop, 90 shows the NPC on map 2, below 60 travels to a
				// spawn with the secondary id, and anything else is sent as a game action; e.g. 90
				// on another map becomes action 90.
				if (mid == 0) {
					if (!game.lookigShop) Client.instance.lookShop(obj1.id);
				} else if (mid == 90 && Client.instance.currentGame.info.i18nMap == 2)
					game.showNPC();
				else if (mid < 60)
					game.goToSpawn(mid, sid);
				else Client.instance.doGameAction((byte) mid);
			} else {
				Obj3D obj = G3DScene.getClosestIntersection(pickRay, game.getSelectableActors(), inter);
				boolean isClickOnSame = isClickOnSame(obj);
				// With no actor hit, the current target clicked again, or a skill running, the
				// click walks unless movement is blocked: roads are tried before other walkables,
				// and fixEndPoint adjusts the point from the player's position.
				if (obj == null || isClickOnSame || Client.instance.getPlayerInfo().action == ActorAction.SKILL) {
					if (!SlotBar.noMove && !game.controls.currentSlotBar.lock) {
						obj = G3DScene.getClosestIntersection(pickRay, game.getRoadForZone(), inter);
						if ((obj == null)) obj = G3DScene.getClosestIntersection(pickRay, game.getWalkablesForZone(), inter);
						if (obj != null) {
							Anim3D playerAnim = Client.instance.getPlayerInfo().anim;
							game.gMap.fixEndPoint(playerAnim.x, playerAnim.z, playerAnim.y, inter.x, inter.z, coord);
							inter.x = coord.x;
							inter.z = coord.y;
							moveToLocation(inter, true);
						}
					}
				} else selectActor(obj.id, obj.type);
			}
		}
	}

	/**
	 * @param angle : in degrees
	 */
	public void moveToLocation(float angle) {
		try {
			// Example: with curAngle 0, a request of 8 degrees is ignored, while 15 moves the
			// player and becomes the new curAngle.
			if (abs(angle - curAngle) > 10) {
				game.getCam().turning = Rotation.NONE;
				Anim3D anim = Client.instance.getPlayerInfo().anim;
				curAngle = angle;
				// The player-to-camera vector on the ground plane, rotated by angle - 90 and
				// stretched 1000 times, gives a far point; getEndPoint turns that line into the
				// end point actually used.
				moveV2.set(game.cam.position.x - anim.x, game.cam.position.z - anim.z);
				moveV2.rotate(angle - 90);
				Vector3 v3 = game.gMap.getEndPoint(anim.x, anim.z, anim.x + moveV2.x * 1000, anim.z + moveV2.y * 1000, anim.y);
				if (v3 != null) moveToLocation(v3, false);
			}
		} catch (NullPointerException e) { // if called while valrofen is not ready (missing camera...)
			System.err.println("Unable to move to location, game not ready");
		}
	}

	public PovDir currDir;

	/**
	 * Acts only when the direction changes, so repeated pad events inside one sector send one
	 * move.
	 */
	public void moveToLocation(PovDir pov) {
		if (currDir != pov) {
			game.getCam().turning = Rotation.NONE;
			Anim3D anim = Client.instance.getPlayerInfo().anim;
			Vector3 v3 = game.gMap.getFarthestPoint4DirectionAccordingToCamRotation(anim.x, anim.z, anim.y, pov, game.getCam().angle);
			rotateCam(pov);
			if (v3 != null) moveToLocation(v3, false);
			currDir = pov;
		}
	}

	/**
	 * Writes into the shared inter vector and moves only when gMap.isSpellAllowed accepts the line
	 * from the player to (x, y) at the player's height.
	 */
	public void goTo(float x, float y) {
		inter.x = x;
		inter.z = y;
		Anim3D pAnim = Client.instance.getPlayerInfo().anim;
		if (game.gMap.isSpellAllowed(pAnim.x, pAnim.z, pAnim.y, x, y, pAnim.y)) moveToLocation(inter, true);
	}

	private void moveToLocation(Vector3 inter, boolean click) {
		moveToLocation(inter, click, false);
	}

	public void moveToLocation(Vector3 inter, boolean click, boolean dash) {
		// Stamped before the checks, so pinned or dead requests still count as activity.
		lastAct = System.currentTimeMillis();
		ClientActor playerInfo = Client.instance.getPlayerInfo();
		if (!pin && playerInfo.action != ActorAction.DEAD) {
			if (Client.instance.currentGame.info.i18nMap == 5) {
				// on this map, ignore nearby targets far below the player
				if (playerInfo.anim.getClient2DDistance(inter.x, inter.z) < 4) {
					float h = playerInfo.anim.y - Client.instance.getGameSpot().gMap.zCheckCollides(inter.x, inter.z, playerInfo.anim.y);
					// e.g. a player at height 20 over a point whose collision height is 14 gives h
					// = 6, so the request is dropped.
					if (h > 5) {
						return;
					}
				}
			}
			Movement mvt = game.move(inter.x, inter.z, playerInfo);
			mvt.clickedTarget = click;
			playerInfo.action = ActorAction.MOVE;
			// This is the dash parameter, not the field; a dash is sent as its own message instead
			// of playerMoved.
			if (dash) {
				Client.instance.dash(inter.x, inter.z);
				keyHistory.pressed = false;
			} else {
				Client.instance.playerMoved(mvt, playerInfo.anim.y);
			}
			// Clears the walkables whenever the target's zone differs from the stored one.
			byte zone = game.gMap.getZone(inter.x, inter.z);
			if (game.currentZone != zone) {
				game.currentZone = zone;
				game.clearWalkables();
			}
		}
	}

	/**
	 * id indexes the current game's mob or player array directly; other types are ignored.
	 */
	public void selectActor(int id, TYPE type) {
		switch (type) {
		case MOB:
			game.target.select(Client.instance.currentGame.mobs[id]);
			break;
		case PLAYER:
			game.target.select(Client.instance.currentGame.players[id]);
			break;
		default:
			break;
		}
	}

	/**
	 * Walks the nextSelectableObj chain from the first selectable actor, or from the one after the
	 * current target, skipping actors more than 50 units away while a successor exists. An actor
	 * is selected only if it has a successor; stopping on the last one clears the target.
	 */
	public void autoSelect() {
		if (Client.instance.getPlayerInfo().action != ActorAction.SKILL) {
			Obj3D actor;
			if (game.target.info == null) actor = game.getSelectableActors();
			else actor = game.target.info.anim.nextSelectableObj;
			while (actor.getClient2DDistance(Client.instance.getPlayerInfo().anim) > 50 && actor.nextSelectableObj != null)
				actor = actor.nextSelectableObj;
			if (actor.nextSelectableObj != null) selectActor(actor.id, actor.type);
			else game.target.selectNone();
		}
	}

	public void menuMode(boolean b) {
		menuMode = b;
	}

	public void attack() {
		game.attack();
	}

	public void pin() {
		pin = true;
	}

	public void unpin() {
		pin = false;
	}

	public InputMultiplexer im;
	public Focus focus;

	/**
	 * Empties the held-key list by pointing the head at NO_KEY and drops every pressed flag;
	 * pushed is left unchanged.
	 */
	public void clear() {
		keyHistory.pressed = false;
		keyHistory.next = NO_KEY;
		NO_KEY.pressed = false;
		up.pressed = down.pressed = left.pressed = right.pressed = false;
	}

	public void capture(OptionSpot.MapperButton mb) {
		mapper = mb;
	}

	/**
	 * Replaces the focus actor; the previous one is not removed from its stage here.
	 */
	public Focus createFocus(Browsable w) {
		focus = new Focus();
		focus.widget = w;
		return focus;
	}

	/**
	 * Draws the focus nine-patch around the current widget while menu mode and focus are both on,
	 * and takes no touches.
	 */
	public class Focus extends Actor {
		public Browsable widget;
		public Browsable last;
		int extraWidth = 0;

		@Override
		public void draw(Batch g, float arg1) {
			// Set every frame to keep the frame above its siblings; scene2d clamps an index this
			// large to the last child.
			setZIndex(50000);
			if (menuMode && focusEnabled && widget != null) {
				// A sound plays each time the frame lands on a new widget, once CharacterHall is
				// initialized.
				if (widget != last && CharacterHall.initialized) {
					last = widget;
					CharacterHall.soundHandler.button.play();
				}
				widget.getBounds(dim);
				float x = dim.x;
				float y = dim.y;
				float w = dim.width + extraWidth;
				float h = dim.height;
				// The extra width lasts one frame only; enlarge must be called again before each
				// draw to keep it.
				extraWidth = 0;
				getInstance().draw(g, x, y, w, h);
			}
		}

		@Override
		public Actor hit(float arg0, float arg1, boolean touchable) {
			return null;
		}

		public void enlarge(int size) {
			extraWidth = size;
		}
	}

	/**
	 * Bounds buffer filled by Focus.draw; each constructor replaces it.
	 */
	public static Rectangle dim;

	public boolean mouseMoved(int arg0, int arg1) {
		return false;
	}

	/**
	 * Uses the first inventory slot with far inventory mode forced off, then restores the previous
	 * mode.
	 */
	public void shortcut() {
		boolean lastMod = Conf.isInvFarMode();
		Conf.setInvMode(false);
		game.controls.inventorySlotBar.useCurrentSlotContent(game.controls.inventorySlotBar.firstSlot.contentId);
		Conf.setInvMode(lastMod);
	}
}
