package net.britenix;

/**
 * Work run with the current time, e.g. every frame for every mob.
 */
public interface TimeCallBack {

	/**
	 * Does nothing and returns false; it stays in place until a real one is set.
	 */
	TimeCallBack DO_NOTHING = new TimeCallBack() {
		@Override
		public boolean doWhenEnded(long time) {
			return false;
		}
	};

	/**
	 * time is in milliseconds (System.currentTimeMillis()).
	 */
	boolean doWhenEnded(long time);
}
