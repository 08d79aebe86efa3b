/*
 * Button whose visible content is an inner BrowsableLabel. The button supplies click handling and
 * bounds, while the label holds and draws the text and sends its actions and navigation back to
 * this outer widget.
 */
package net.valrofen;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import net.ce.GUI;
import net.ce.gfx.Browsable;

public abstract class BrowsableClickableLabel extends TextButton implements Browsable{

	BrowsableLabel label;
	
	GlyphLayout layout = new GlyphLayout();
	
	/**
	 * The button itself gets GUI.skin and empty text; the skin argument styles only the inner
	 * label.
	 */
	public BrowsableClickableLabel(CharSequence msg, Skin skin) {
		super("", GUI.skin);
		this.addListener( new ClickListener(){

			@Override
			public void clicked(InputEvent event, float x, float y){
				action1();
			}
			
		});
		label = new BrowsableLabel(msg, skin) {

			@Override
			public void action2() {
				BrowsableClickableLabel.this.action2();
			}

			@Override
			public void action1() {
				BrowsableClickableLabel.this.action1();
			}
			
			@Override
			public Browsable goUp(){
				return BrowsableClickableLabel.this.goUp();
			}
			
			@Override
			public Browsable goRight(){
				return BrowsableClickableLabel.this.goRight();
			}
			
			@Override
			public Browsable goLeft(){
				return BrowsableClickableLabel.this.goLeft();
			}
			
			@Override
			public Browsable goDown(){
				return BrowsableClickableLabel.this.goDown();
			}
			
			
			
		};
		// Size is copied from the label once, here, so later setText calls leave the button's size
		// unchanged.
		this.setWidth(label.getWidth());
		this.setHeight(label.getHeight());
	}
	
	/**
	 * Same wiring as above, with the label text looked up from key through BrowsableLabel's key
	 * constructor.
	 */
	public BrowsableClickableLabel(String key, Label.LabelStyle style) {
		super("", GUI.skin);
		this.addListener( new ClickListener(){

			@Override
			public void clicked(InputEvent event, float x, float y){
				action1();
			}
			
		});
		label = new BrowsableLabel(key, style) {

			@Override
			public void action2() {
				BrowsableClickableLabel.this.action2();
			}

			@Override
			public void action1() {
				BrowsableClickableLabel.this.action1()
				;
			}
			
			@Override
			public Browsable goUp(){
				return BrowsableClickableLabel.this.goUp();
			}
			
			@Override
			public Browsable goRight(){
				return BrowsableClickableLabel.this.goRight();
			}
			
			@Override
			public Browsable goLeft(){
				return BrowsableClickableLabel.this.goLeft();
			}
			
			@Override
			public Browsable goDown(){
				return BrowsableClickableLabel.this.goDown();
			}
			
		};
		this.setWidth(label.getWidth());
		this.setHeight(label.getHeight());
	}

	@Override
	public void setText(String str){
		this.label.setText(str);
	}
	
	@Override
	public Rectangle getBounds(Rectangle dim) {
 		dim.x = this.getX();
 		dim.y = this.getY();
 		// Width is the measured text width, not the actor width.
 		dim.width = this.getTextBounds().width;
 		dim.height = this.getHeight();
		return dim;
	}

	@Override
	public void selection(){}
	
	@Override
	public void chat(){}

	/**
	 * Measures the label's current text with its font into one reused layout, so each call
	 * overwrites the result of the last.
	 */
	public GlyphLayout getTextBounds() {
		layout.setText(label.getStyle().font, label.getText());
		return layout;
	}	
	
	/**
	 * Replaces the button's own drawing: only the label is drawn, after it is moved to this
	 * actor's position.
	 */
	@Override
	public void draw(Batch batch, float parentAlpha){
		label.setX(getX());
		label.setY(getY());
		label.draw(batch, parentAlpha);
	}
	
	
}
