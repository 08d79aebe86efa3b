/*
 * Slider over 0 to steps-1 in unit steps, where every change must be accepted by action().
 * Dragging, and action1 or action2 stepping down or up by one, keep the new value only if action()
 * returns true; otherwise the previous value is restored.
 */
package net.valrofen;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

import net.ce.GUI;
import net.ce.gfx.Browsable;

public abstract class BrowsableSlider extends Slider implements Browsable{

	public BrowsableSlider(byte steps) {
		super(0, steps-1, 1, false, GUI.skin);
		this.steps = steps;
		this.addListener(new ChangeListener(){

			@Override
			public void changed(ChangeEvent event, Actor actor) {
				
				byte val = (byte)getValue();
				
				// action1, action2 and initValue set lastVal before setValue, so the event they
				// raise is skipped here and action() runs only once.
				if(val != lastVal){
					
					boolean stat = action();
					
					if( !stat ){
						setValue( lastVal );
					}else{
						lastVal = val;
					}
					
				}
				
			}
			
		});
	}
	
	byte lastVal;
	
	public abstract boolean action(); 
	
	@Override
	public void action1(){
		byte prev = (byte)getValue();
		// At value 0 the step clamps to 0, and action() still runs.
		lastVal = (byte)Math.max(0,getValue()-1);
		setValue(lastVal);
		if( !action() ){
			lastVal = prev;
			setValue(lastVal);
		}
	}
	@Override
	public void action2(){
		byte prev = (byte)getValue();
		lastVal = (byte)Math.min(steps-1,getValue()+1);
		setValue(lastVal);
		if( !action() ){
			lastVal = prev;
			setValue(lastVal);
		}
	}
	@Override
	public Rectangle getBounds(Rectangle dim) {
		dim.x = this.getX();
 		dim.y = this.getY();
 		dim.width = this.getWidth();
 		dim.height = this.getHeight();
		return dim;
	}
	
	byte steps = 0;
	
	public void initValue(byte value) {
		this.lastVal = value;
		super.setValue(value);
	}

	@Override
	public void chat(){}
	
	@Override
	public void selection(){}
	
}
