package net.ce;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The server's order to move this client to another game (gameId).
 */
public class ForwardToken {

	public final short gameId;

	ForwardToken(short gameId) {
		this.gameId = gameId;
	}

	/**
	 * Hands tokens from the network thread, which creates them, to the render thread, which takes
	 * each one once. A newer token replaces one not yet taken.
	 */
	public static class ForwardHandler {
		private final AtomicReference<ForwardToken> ready = new AtomicReference<ForwardToken>();

		public void create(short gameId) {
			ready.set(new ForwardToken(gameId));
		}

		/**
		 * Returns the ready token and forgets it, or null when none is ready.
		 */
		public ForwardToken getIfReady() {
			return ready.getAndSet(null);
		}
	}
}
