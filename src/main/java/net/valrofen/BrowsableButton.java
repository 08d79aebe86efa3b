/*
 * Text button that runs the subclass's action() from a pointer click and from both Browsable
 * actions; selection and chat do nothing.
 */
package net.valrofen;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import net.ce.gfx.Browsable;

public abstract class BrowsableButton extends TextButton implements Browsable{

	public BrowsableButton(String label, Skin skin) {
		super(label, skin.get(TextButtonStyle.class));
		this.addListener( new ClickListener(){

			@Override
			public void clicked(InputEvent event, float x, float y){
				action();
			}
			
		});
	}
	
	@Override
	public void action1(){
		action();
	}

	@Override
	public void action2(){
		action();
	}
	
	public abstract void action();

	/**
	 * Fills the caller's rectangle with this actor's own position and size and returns it, so no
	 * rectangle is allocated per call.
	 */
	@Override
	public Rectangle getBounds(Rectangle dim) {
 		dim.x = this.getX();
 		dim.y = this.getY();
 		dim.width = this.getWidth();
 		dim.height = this.getHeight();
		return dim;
	}

	@Override
	public void selection(){}
	
	@Override
	public void chat(){}


}
