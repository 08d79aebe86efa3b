/*
 * Weather effect emitter that hands its effect players to the game spot and registers itself there
 * when run; given a sound, it installs a looping sound on the game.
 */
package net.valrofen;

import net.ce.CESoundHandler;
import net.ce.gfx.FXEmitter;
import net.ce.gfx.Fx3D;
import net.ce.gfx.Obj3D;

public class Weather extends FXEmitter {

	private GameSpot game;
	CESoundHandler.CESound s;
	/**
	 * Set by run and cleared by terminate.
	 */
	public boolean running = false;

	public Weather(CESoundHandler.CESound s, GameSpot game, Fx3D fx, Obj3D target, byte numOfPlayer, float delay, float antropy) {
		super(fx, target, numOfPlayer, delay, antropy);
		this.game = game;
		if (s != null) {
			this.s = s;
			// Replaces whatever looping sound the game held.
			game.loopingSnd = new LoopingSnd(s, 4);
			game.loopingSnd.t = 8;
		}
	}
	
	public Weather() {}

	protected void schedulePlayer(Fx3D.FXPlayer fxp) {
		game.addFxPlayer(fxp);
	}
	
	public void run() {
		running = true;
		game.registerEmitter(this);
	}
	
	public void terminate() {
		running = false;
		super.terminate();
	}
}
