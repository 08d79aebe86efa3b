package net.valrofen;

import com.badlogic.gdx.Gdx;

import net.ce.CESoundHandler;

/**
 * A sound played again every period seconds while play() is called each frame. t counts the
 * seconds since the last play, so setting it near period brings the first play forward.
 */
public class LoopingSnd {

	/**
	 * No looping sound.
	 */
	public static final LoopingSnd NONE = new LoopingSnd(null, 0) {

		@Override
		public void play() {}

		@Override
		public void stop() {}
	};

	public float t;
	private final CESoundHandler.CESound s;
	private final float period;

	public LoopingSnd(CESoundHandler.CESound s, float period) {
		this.s = s;
		this.period = period;
	}

	public void play() {
		t += Gdx.graphics.getDeltaTime();
		if (t >= period) {
			t = 0;
			s.play();
		}
	}

	public void stop() {
		s.stop();
	}
}
