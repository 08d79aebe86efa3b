package net.ce.gfx;

import com.badlogic.gdx.files.FileHandle;

/**
 * A texture kept for the whole session (the default and mob avatars): use() and free() never
 * dispose it.
 */
public class PTexture extends GTexture {

	public PTexture(FileHandle file) {
		super(file);
	}

	@Override
	public void use() {
	}

	@Override
	public void free() {
	}
}
