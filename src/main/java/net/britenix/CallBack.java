package net.britenix;

/**
 * Work run once something ends (an animation, an effect, a dialog, a pending request).
 */
public interface CallBack {

	/**
	 * Does nothing and returns false; the default where no callback is wanted.
	 */
	CallBack DO_NOTHING = new CallBack() {
		@Override
		public boolean doWhenEnded() {
			return false;
		}
	};

	/**
	 * The meaning of the result belongs to whoever runs the callback; most implementations return
	 * false.
	 */
	boolean doWhenEnded();
}
