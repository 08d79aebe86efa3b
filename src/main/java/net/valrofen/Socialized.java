package net.valrofen;

import net.ce.gfx.GTexture;

/**
 * Shows an avatar and takes the one the social server sends later for that id.
 */
public interface Socialized {

	public void update(GTexture avatar, String id);
}
