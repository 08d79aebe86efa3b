package net.ce.gfx;

/**
 * Something that sits in an extension slot of an Anim3D (a weapon, a second item): it is drawn
 * with the animation and stuck to its anchors.
 */
public interface Extension3D {

	public void render(G3DScene.ShaderCtxt shaders);

	public void disposeMesh();

	public void stickTo(Anim3D anim);

	public void run(int animtype);

	public Obj3D asOBJ();
}
