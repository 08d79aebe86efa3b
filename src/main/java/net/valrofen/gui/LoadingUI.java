/*
 * A loading screen built in create: a progress bar below the centre and an actor that draws the
 * loading image, a backdrop texture, and either the current file name or the percentage done.
 * setFile and setMsg lock this UI, the same monitor the draw code holds while it measures and
 * draws the label. create must run before setMsg or progress, which use the bar.
 */
package net.valrofen.gui;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import net.ce.GUI;
import net.valrofen.Client;

public class LoadingUI extends GUI
{
	public static Texture map;
	private ValrofenProgress progressBar;
	public Label file = new Label("", GUI.skin);
	public boolean fileDisp = false;
	GlyphLayout layout = new GlyphLayout();	
	
	public LoadingUI(float width, float height, boolean stretch)
	{
		super(width, height, stretch);		
	}
	
	public synchronized void setFile(String name)
	{
		fileDisp = true;
		file.setText(name);
	}	
	
	public synchronized void setMsg(String msg)
	{
		fileDisp = false;
		file.setText("");
		progressBar.setText(msg);
	}	
	
	public void progress(float ratio)
	{
		progressBar.progress = ratio;
	}	
	
	@Override
	public void create()
	{			
		progressBar = new ValrofenProgress(Client.instance.getXCenter(), Client.instance.getYCenter() - 100);
		ModeIcon mi = new ModeIcon();
		addActor(mi);	
		addActor(progressBar);		
	}
	
	private class ModeIcon extends Actor
	{
		@Override
		public void draw(Batch batch, float alpha)
		{					
			drawMap(batch);					
		}
		
		private void drawMap(Batch batch)
		{
			if (map == null) 
			{
				// Loaded once on first draw and kept in a static field shared by all instances.
				map = loadTexture("loading");
			}	
			float X = Client.instance.getXCenter() - map.getWidth() / 2;
			batch.draw(map, X, progressBar.getY() + 25);
			// Without a file name the percentage is shown: progress 0.42 gives (byte) 42, so
			// "42%".
			if (!fileDisp) file.setText((byte) (progressBar.progress * 100) + "%");
			synchronized (LoadingUI.this)
			{
				layout.setText(file.getStyle().font, file.getText());
				GlyphLayout tb = layout;
				file.setX(Client.instance.getXCenter() - tb.width / 2);
				file.setY(progressBar.getY());
				Texture rt = Client.radioactive2;
				batch.draw(rt, Client.instance.getXCenter() - rt.getWidth() / 2, file.getY() - 40, rt.getWidth(), 100);
				file.draw(batch, .8f);
			}
		}
		
		@Override
		public Actor hit (float x, float y, boolean touchable) 
		{
            return null;
    	}
	}
}
