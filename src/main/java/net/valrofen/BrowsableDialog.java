/*
 * Lets a GDialog be driven as a Browsable. currentButton marks the focused choice, left and right
 * swap it, and either action replays a click on it. show(boolean, controller) hands input focus to
 * the dialog when opening and gives it back when closing. Closing uses the controller kept by the
 * last opening.
 */
package net.valrofen;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import net.ce.GUI;
import net.ce.gfx.Browsable;
import net.ce.gfx.GDialog;
import net.ce.gfx.GLayer;
import net.valrofen.util.ClientPlayer;

public abstract class BrowsableDialog extends GDialog implements Browsable {

	protected GameInputController ic;

	protected TextButton currentButton = choice1;

	@Override
	public Browsable goLeft(){
		// From choice1, move to choice2 only when the dialog has two choices; from any other
		// button, return to choice1.
		if( currentButton == choice1 )
		{	
			if( !monoChoice )
				currentButton = choice2;
		}
		else 
			currentButton = this.choice1;
		return this;
	}
	
	@Override
	public Browsable goRight(){
		if( currentButton == choice1 ){
			if( !monoChoice )
				currentButton = choice2;
		}
		else 
			currentButton = this.choice1;
		return this;
	}
	
	@Override
	public Browsable goUp(){
		return this;
	}
	
	@Override
	public Browsable goDown(){
		return this;
	}
		
	@Override
	public void action1(){
		action();
	}
	
	@Override
	public void action2(){
		action();
	}
	
	/**
	 * Builds an event that targets the focused button and calls the click listener directly at
	 * coordinates 0,0; does nothing when no listener is set.
	 */
	private void action() {
		if( cl != null ){
			InputEvent ie = new InputEvent();
			ie.setTarget(currentButton);
			cl.clicked(ie, 0, 0);
		}
	}

	@Override
	public void selection(){}

	@Override
	public void chat(){}
	
	@Override
	public Rectangle getBounds(Rectangle dim) {
		dim.x = this.currentButton.getX();
 		dim.y = this.currentButton.getY();
 		dim.width = this.currentButton.getWidth();
 		dim.height = this.currentButton.getHeight();
		return dim;
	}
	
	public BrowsableDialog(int x, int y, GUI container, GLayer underLayer, String B1, String B2, String msg) {
		super(x, y, container, underLayer, B1, B2, msg);
	}
	
	public BrowsableDialog(int x, int y, GUI container, GLayer underLayer, String msg) {
		super(x, y, container, underLayer,  msg);
	}
	
	public String getMsg(){
		return this.msg.getText().toString();
	}
	
	public void show(boolean show, GameInputController imputCtrller) {

		super.show(show);
		
		if( show )
		{
			this.ic = imputCtrller;

			ic.focus.widget = this;
			ic.menuMode(true);
			ic.game.ui.addActor(ic.focus);
			ic.focus.setZIndex(99);
			ClientPlayer cp = (ClientPlayer) Client.instance.getPlayerInfo();
			// Stops the player at its current animation position, unless a shop is open.
			if( !cp.shop.open ){
				cp.stopMove(cp.anim.x, cp.anim.z, cp.anim.y);
			}
			ic.clear();
		}
		else 
		{
			this.ic.focus.widget = null;
			this.ic.menuMode(false);
			this.ic.focus.remove();
			this.ic = null;
		}
	}
	
}
