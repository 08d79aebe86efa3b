package net.ce.gfx;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;

/**
 * A texture shared by several holders and counted with use()/free(). The one who builds it holds
 * the first count, so a new texture starts at 1; the texture is disposed when the count drops to 0.
 */
public class GTexture extends Texture {

	private int users = 1;

	public GTexture(FileHandle file) {
		super(file);
	}

	public void use() {
		users++;
	}

	public void free() {
		if (--users == 0)
			dispose();
	}
}
