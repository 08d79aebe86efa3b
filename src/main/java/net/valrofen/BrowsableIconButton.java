/*
 * Image button that uses one texture for both states. A click from pointer 0 runs action(), except
 * while first is true: then it runs the callback once instead and clears first.
 */
package net.valrofen;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import net.ce.gfx.Browsable;
import net.britenix.CallBack;

public abstract class BrowsableIconButton extends ImageButton implements Browsable{

	public BrowsableIconButton(Texture icon, CallBack cb) {
		this( icon );
		this.setZIndex(1000);
		// cb is read only on the first-click path; the one-argument constructor leaves it null.
		this.cb = cb;
	}

	
	Table table;
	
	CallBack cb;
	
	public BrowsableIconButton(Texture icon) {
		super( new TextureRegionDrawable( new TextureRegion( icon ) ), new TextureRegionDrawable(new TextureRegion( icon )) );
		
		this.first = false;
		
		this.addListener( new ClickListener(){

			@Override
			public void clicked(InputEvent event, float x, float y){
				// Clicks from other touch pointers are ignored.
				if( event.getPointer() == 0 ){
					if( first ){
						cb.doWhenEnded();
						first = false;
					}else{
						action();
					}
				}
			}
			
		});
	}

	public boolean first = false;
	
	@Override
	public void action1(){
		action();
	}
	
	@Override
	public void action2(){
		action();
	}
	
	public abstract void action();
	
	@Override
	public void selection(){
	}
	
	@Override
	public void chat(){
	}

	@Override
	public Rectangle getBounds(Rectangle dim) {
		// With a table set, its position is added, turning the button's table-relative position
		// into the table parent's coordinates.
		if( this.table != null ){
			dim.x = this.getX() + this.table.getX();
			dim.y = this.getY() + this.table.getY();
		}else{
			dim.x = this.getX();
	 		dim.y = this.getY();
		}
 		dim.width = this.getWidth();
 		dim.height = this.getHeight();
 		return dim;
	}
	
	
}
