package net.ce.gfx;

import com.badlogic.gdx.math.MathUtils;

/**
 * Emits players of an effect at a target: one every delay seconds, each placed at random within
 * antropy units of the target on the ground, numOfPlayer in all (-1 for no end). Emitters are
 * linked in a list that starts with getSentinel().
 */
public class FXEmitter {

	public FXEmitter next, previous;

	/**
	 * The players follow the target when it is an animation.
	 */
	public boolean sticky;

	private Fx3D fx;
	private Obj3D target;
	private byte numOfPlayer;
	private float delay, antropy;
	private int emitted;
	private float wait;
	private boolean ended;

	public FXEmitter() {
	}

	public FXEmitter(Fx3D fx, Obj3D target, byte numOfPlayer, float delay, float antropy) {
		this.fx = fx;
		this.target = target;
		this.numOfPlayer = numOfPlayer;
		this.delay = delay;
		this.antropy = antropy;
	}

	/**
	 * A head whose next is a plain trailing emitter, so the list's next links are never null
	 * before the tail.
	 */
	public static FXEmitter getSentinel() {
		FXEmitter head = new FXEmitter();
		head.next = new FXEmitter();
		head.next.previous = head;
		return head;
	}

	/**
	 * Emits the player that is due, if any, and tells whether the emitter has ended.
	 */
	public boolean play(float delta) {
		if (ended)
			return true;
		wait -= delta;
		if (wait <= 0) {
			wait += delay;
			Fx3D.FXPlayer fxp = fx.createPlayerFromPool(target, target);
			if (fxp != null) {
				fxp.anim.x += MathUtils.random(-antropy, antropy);
				fxp.anim.z += MathUtils.random(-antropy, antropy);
				if (sticky && target instanceof Anim3D)
					fxp.setSticky((Anim3D) target);
				schedulePlayer(fxp);
			}
			count();
		}
		return ended;
	}

	/**
	 * Counts an emitted player; the emitter ends at numOfPlayer unless that is negative.
	 */
	protected void count() {
		if (numOfPlayer >= 0 && ++emitted >= numOfPlayer)
			ended = true;
	}

	/**
	 * Hands a new player over to be drawn; subclasses add it to one of the scene's lists.
	 */
	protected void schedulePlayer(Fx3D.FXPlayer fxp) {
	}

	/**
	 * Called once the scene has unlinked the ended emitter: it starts over, so it can be registered
	 * again (as the weather is).
	 */
	public void terminate() {
		emitted = 0;
		wait = 0;
		ended = false;
	}

	/**
	 * Unlinks the emitter from its list and ends it at once.
	 */
	public void detach() {
		if (previous != null) {
			previous.next = next;
			next.previous = previous;
		}
		ended = true;
	}
}
