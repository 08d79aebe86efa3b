package net.valrofen.gui;

/**
 * The GUI drawn over a 3D screen (S3DScene); it takes forwards like every screen's GUI.
 */
public abstract class SGUI extends ForwardGUI {

	public SGUI(float width, float height, boolean stretch) {
		super(width, height, stretch);
	}
}
