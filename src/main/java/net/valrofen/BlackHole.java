package net.valrofen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

import net.ce.GUI;
import net.ce.gfx.GScene;
import net.valrofen.gui.ForwardGUI;

/**
 * The empty screen shown while the server forwards the client to another game: startGame sets
 * the forward on its GUI, whose next render leaves for the game.
 */
public class BlackHole implements GScene {

	private final ForwardGUI ui = new ForwardGUI(Client.instance.getZoomWidth(), Client.instance.getZoomHeight(), false) {

		@Override
		public void create() {}
	};

	@Override
	public float create() {
		return 1;
	}

	@Override
	public void render() {
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		ui.render();
	}

	@Override
	public void dispose() {
		ui.dispose();
	}

	@Override
	public GUI getGUI() {
		return ui;
	}

	@Override
	public void checkAlive(long time) {}
}
