/*
 * Draws one full-screen pass with the context's outlineShader, which samples the bloom frame
 * buffer's color texture. render swaps the shader context from whichever program is current to
 * outlineShader and then restores it, so it can be called in the middle of another pass. The quad
 * mesh is built once in the constructor and released by dispose.
 */
package net.ce.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

public class Outline {
	
	Mesh fullScreenQuad;
	
	Mesh createFullScreenQuad() {
		// Four vertices of x, y, u, v each; positions span -1..1 in normalized device coordinates
		// and texture coordinates span 0..1, counterclockwise from the bottom-left.
		float[] verts = new float[4 * 4];
	    int i = 0;
	    verts[i++] = -1; // x1
	    verts[i++] = -1; // y1
	    verts[i++] = 0f; // u1
	    verts[i++] = 0f; // v1

	    verts[i++] = 1f; // x2
	    verts[i++] = -1; // y2
	    verts[i++] = 1f; // u2
	    verts[i++] = 0f; // v2

	    verts[i++] = 1f; // x3
	    verts[i++] = 1f; // y3
	    verts[i++] = 1f; // u3
	    verts[i++] = 1f; // v3

	    verts[i++] = -1; // x4
	    verts[i++] = 1f; // y4
	    verts[i++] = 0f; // u4
	    verts[i++] = 1f; // v4
	   
	    // Static mesh with 4 vertices and no indices; the attribute names must match the inputs of
	    // the outline shader.
	    Mesh tmpMesh = new Mesh(true, 4, 0, new VertexAttribute(Usage.Position, 2, "a_position"), 
	    		new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord0"));
	    
	    tmpMesh.setVertices(verts);
	    return tmpMesh;
	}
	
	public Outline() {
		super();
		
		fullScreenQuad = createFullScreenQuad();
	}
	
	public void render(G3DScene.ShaderCtxt ctxt, Bloom bloom) {
		// The current program is saved before the swap so it can be restarted at the end.
		ShaderProgram sp = ctxt.current;
		
		ctxt.end();
		ctxt.begin(ctxt.outlineShader);
		
		// The bloom result goes to texture unit 0, where the outline shader reads it.
		bloom.frameBuffer.getColorBufferTexture().bind(0);
		
		// With blending and depth test off the quad overwrites every pixel; neither is re-enabled
		// here.
		Gdx.gl.glDisable(GL20.GL_BLEND);
		Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
		
		// A triangle fan over the 4 corners covers the screen with two triangles.
		fullScreenQuad.render(ctxt.outlineShader, GL20.GL_TRIANGLE_FAN, 0, 4);
		
		ctxt.end();
		ctxt.begin(sp);
	}
	
	public void dispose() {
		// Any exception thrown while disposing the mesh is ignored.
		try {
			fullScreenQuad.dispose();
		} catch (Exception e) {}
		
	}
	
}
