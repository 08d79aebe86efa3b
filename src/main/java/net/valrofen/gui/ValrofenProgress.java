/*
 * Draws a progress indicator as text centered over an hourglass texture built from cut and flipped
 * TextureRegions. Nothing is drawn while the text is null.
 */
package net.valrofen.gui;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import net.ce.GUI;
import net.ce.gfx.GProgress;

public class ValrofenProgress extends GProgress {

	GlyphLayout layout=new GlyphLayout();
	
	public ValrofenProgress(int x, int y) {
		super(GUI.skin);
		init(x,y);
		progressSkin=GUI.loadTexture("hourglass");
		font=GUI.skin.getFont("evanescence-font");
	}

	@Override
	public synchronized void setText(CharSequence text) {
		super.setText(text);
	}
	
	@Override
	public synchronized void draw(Batch graph,float arg1) {
		if (getText()==null) return;
		layout.setText(font, getText());
		float len=layout.width;

		float X = getOriginX();
		// Centers the texture on origin X, shifted 3 units left.
		float xOffset = X - (progressSkin.getWidth() / 2) + 1 - 4;
		int halfHeight = (progressSkin.getHeight()) / 2;
		// split point of the hourglass texture for the current progress
		int pY = Math.round(Math.max(progressSkin.getHeight() * (this.progress) / 2f, .01f));

		font.draw(graph, getText(), X - len / 2 - 2, getY() + 45 + GUI.fit2Density(35));
		
		// The split row pY comes from progress; with a texture height of 64 and progress 0.5, pY
		// is 16, and with progress 0 the piece t2 is empty.
		TextureRegion t1 = new TextureRegion(progressSkin, 0, pY, progressSkin.getWidth(),
				(progressSkin.getHeight() - pY));
		graph.draw(t1, xOffset, getY() + progressSkin.getHeight() + 8);

		TextureRegion t2 = new TextureRegion(progressSkin, 0, 0, progressSkin.getWidth(), pY);
		// flipY
		t2.flip(false, true);
		graph.draw(t2, xOffset, getY() + progressSkin.getHeight());

		TextureRegion t3 = new TextureRegion(progressSkin, 0, halfHeight, progressSkin.getWidth(), halfHeight);
		graph.draw(t3, xOffset, getY() + progressSkin.getHeight() + 8);
		//flipY
		t3.flip(false, true);
		graph.draw(t3, xOffset, getY() + progressSkin.getHeight() + halfHeight);
	}
}
