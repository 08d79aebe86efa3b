/*
 * A label that draws an animated loading particle effect behind its text, both placed at the
 * client's zoom centre. The text is re-centred on every setText, and the effect advances by the
 * frame delta only while the label is drawn. dispose must be called to free the effect.
 */
package net.valrofen.gui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.io.File;

import net.ce.GUI;
import net.valrofen.Client;

public class LoadingSplash extends Label
{
	private ParticleEffect particleEffect;
	
	public LoadingSplash(CharSequence text, LabelStyle style)
	{
		super(text, style);
		
		particleEffect = new ParticleEffect();
		// Loads the effect definition from ui/loading.pe, with its images resolved from the ui
		// folder.
		particleEffect.load(Gdx.files.internal("ui" + File.separator + "loading.pe"), Gdx.files.internal("ui"));
		particleEffect.setPosition(Client.instance.getXZoomCenter(), Client.instance.getYZoomCenter());
		fit2Text();		
	}
	
	private void fit2Text()
	{
		GlyphLayout tb = new GlyphLayout();
		final BitmapFont fnt = getStyle().font;
		tb.setText(fnt, getText());
		setX(Client.instance.getXZoomCenter() - tb.width / 2);
		setY(Client.instance.getYZoomCenter() + GUI.fit2Density(10));
	}
	
	@Override
	public void setText(CharSequence text)
	{
		super.setText(text);
		fit2Text();
	}				
	
	@Override
	public void draw(Batch spriteBatch, float alph)
	{
		particleEffect.draw(spriteBatch, Gdx.graphics.getDeltaTime());
		super.draw(spriteBatch, alph);
	}
	
	public void dispose()
	{
		particleEffect.dispose();
	}
}
