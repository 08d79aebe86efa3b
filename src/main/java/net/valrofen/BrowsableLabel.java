/*
 * Label that can hold Browsable focus, built from a style and text, from a skin, or from an I18N
 * key.
 */
package net.valrofen;

import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

import net.ce.I18N;
import net.ce.gfx.Browsable;

public abstract class BrowsableLabel extends Label implements Browsable{

	public BrowsableLabel(LabelStyle regular, String headline) {
		super(headline, regular);
	}

	public BrowsableLabel(CharSequence msg, Skin skin) {
		super(msg, skin);
	}
	
	public BrowsableLabel( String key, LabelStyle style ){
		
		super( I18N.getGUILabel(key), style);
		
	}
	
	/**
	 * Width is the text measured into the reused layout on each call, not the actor width, so the
	 * bounds follow text changes.
	 */
	@Override
	public Rectangle getBounds(Rectangle dim){
 		dim.x = this.getX();
 		dim.y = this.getY();
 		layout.setText(this.getStyle().font, this.getText());
		dim.width = layout.width;
 		dim.height = this.getHeight();
 		return dim;
	}
	
	@Override
	public void selection(){}
	
	@Override
	public void chat(){}
	
	GlyphLayout layout = new GlyphLayout();
	
}
