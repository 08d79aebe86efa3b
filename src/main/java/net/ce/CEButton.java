/*
 * Thin Button subclass that wraps textures or regions in TextureRegionDrawable. The single-texture
 * form sets only the up image, and the two-argument forms set both the up and the down images.
 */
package net.ce;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

public class CEButton extends Button {

    public CEButton(Texture texture) {
        super(new TextureRegionDrawable(texture));
    }

    public CEButton(Texture up, Texture down) {
        super(new TextureRegionDrawable(new TextureRegion(up)),
                new TextureRegionDrawable(new TextureRegion(down)));
    }

    public CEButton(TextureRegion up, TextureRegion down) {
        super(new TextureRegionDrawable(up),
                new TextureRegionDrawable(down));
    }
    
}
