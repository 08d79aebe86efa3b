/*
 * Wraps a libGDX Mesh together with a CPU copy of its interleaved vertex floats (vertices, the
 * base model) and a working copy (verticesBuffer), so the shape can be rebuilt, scaled, rotated
 * about y, translated, freely rotated or aligned to another object's anchor vertices, then
 * re-uploaded. Most transform methods read either the base copy or the mesh's current contents,
 * rewrite positions and normals, and call mesh.setVertices. render picks GL blend, depth and cull
 * state from the integer part of alpha before drawing. loadFrom3da builds instances from a small
 * text descriptor and shares textures through a static cache. The float selectable packs flags
 * into six decimal digits that several accessors read back.
 */
package net.ce.gfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import net.ce.BobLoader;
import net.ce.CE;
import net.ce.CESoundHandler;
import net.ce.GUI;
import net.ce.Location;
import net.ce.Obj3DLoader;
import net.britenix.util.FileUtil;

public class Obj3D extends Location implements Extension3D {

	public interface Hidder {
		public Hidder isHidden(G3DScene.GameCam cam, Obj3D o);
	}	

	/**
	 * Read as a six-digit decimal code by hasGameAction, isWalkable, getDerivatedObjId,
	 * getMapExtId and the isActionable group; see isWalkable for a worked example.
	 */
	public float selectable;

	/**
	 * Scratch vectors and matrix shared by every instance, so methods that use tmp, v2Tmp or rot
	 * must run on one thread at a time.
	 */
	private static final Vector3 tmp = new Vector3();

	private final static Vector2 v2Tmp = new Vector2();

	private final static Matrix4 rot = new Matrix4();

	/**
	 * Pads selectable to six digits, so 1201 becomes "001201"; a fractional value is first rounded
	 * by DecimalFormat's default half-even mode, and values from 1000000 up format to more than
	 * six digits.
	 */
	private static final DecimalFormat formater = new DecimalFormat("000000");

	/**
	 * Render modes matched against (int)alpha in render, so alpha 1.7 selects TRANSPARENT. No
	 * constant uses 8, and any value without a case, such as 8 or 11, draws with back-face culling
	 * on and nothing else changed, as DISCARD and GHOST do.
	 */
	public static final int NORMAL       = 0;
	public static final int TRANSPARENT  = 1;
	public static final int FX 		     = 2;
	public static final int NONE		 = 3;
	public static final int SHADOW  	 = 4;
	public static final int SKY 		 = 5;
	public static final int DISCARD      = 6;
	public static final int CULLING      = 7;
	public static final int HIDDEN       = 9;
	public static final int GHOST        = 10;

	/**
	 * Stateless Hidder whose isHidden returns itself, whatever the camera or object.
	 */
	public final static Hidder HIDDER_OFF = new Hidder() {
		@Override
		public Hidder isHidden(G3DScene.GameCam cam, Obj3D o) {
			return Obj3D.HIDDER_OFF;
		}
	};
	

	public enum TYPE { PLAYER, MOB, THING }

	public boolean indiced,repeat;


	public byte off = 0;

	/**
	 * Stick points from the third line of a .3da file, one {x, y} pair each; null when that line
	 * has no pairs.
	 */
	public short[][] anchors;

	public short id;

	/**
	 * Builds an empty list of two sentinel nodes linked through nextObj and prevObj, and returns
	 * the head, whose nextObj is the tail.
	 */
	public static Obj3D getLinkList() {
		Obj3D lk  = new Obj3D();
		Obj3D end = new Obj3D();
		lk.nextObj   = end;
		end.prevObj  = lk;
		return lk;
	}

	public Obj3D prevObj;
	public Obj3D nextObj;

	public Obj3D previousSelectableObj;
	public Obj3D nextSelectableObj;

	public Obj3D nextActionable;
	public Obj3D prevActionable;


	public String name,textName;

	public Anim3D owner;

	/**
	 * Null only for the no-argument constructor used by getLinkList; the rendering and transform
	 * methods dereference it.
	 */
	protected final Mesh mesh;
	/**
	 * Base model, laid out as VERT_ATTR_SIZE floats per vertex with the position at offsets 0-2
	 * and the normal at 3-5; transform with a scale, resetModel, resize and clone rebuild from it.
	 */
	protected float[] vertices;

	/**
	 * Working copy, left zero-filled by the constructors, filled by updateBuffer and replaced by
	 * the arrays written in translate, translateMesh and freeRotation; stickTo reads its anchor
	 * vertices from it.
	 */
	protected float[] verticesBuffer;

	protected final short[] indices;

	/**
	 * Keyed by the texture line exactly as written in the .3da file, so every object loaded with
	 * the same line gets the same Texture instance.
	 */
	public static Map<String,Texture> textureCache = new HashMap<String, Texture>();

	/**
	 * Length of vertices at construction; getTriangles sizes its output from it.
	 */
	protected int vl;

	public Texture texture;

	public boolean disposed;

	/**
	 * Starts as CESoundHandler.quiet, and dispose and disposeMesh set it back to that after
	 * releasing the current source.
	 */
	public CESoundHandler.SoundSrc sndSrc=CESoundHandler.quiet;


	public Obj3D(){
		super();
		this.mesh = null;
		this.vertices=null;
		this.verticesBuffer = null;
		this.indices  = null;
	}

	public float fix = 1f;

	public TYPE type = TYPE.THING;

	public float scale = 1f;

	/**
	 * Render mode rather than opacity: its integer part is matched against the mode constants in
	 * render.
	 */
	public float alpha = 0f;


	/**
	 * Calls setOffsets before the arrays are sized, so each vertex gets two extra floats per
	 * weight; with one weight, vertices holds 10 floats per vertex.
	 */
	public Obj3D(Mesh mesh, int numOfWeight){
		super();
		this.setOffsets(numOfWeight);
		this.mesh= mesh;
		this.vertices=new float[mesh.getNumVertices()*VERT_ATTR_SIZE];
		this.vl=this.vertices.length;
		this.verticesBuffer = new float[mesh.getNumVertices()*VERT_ATTR_SIZE];
		this.indices  = new short[mesh.getNumIndices()];
		mesh.getVertices(vertices);
		mesh.getIndices(indices);
	}

	/**
	 * Keeps the default 8 floats per vertex, so the mesh must have that layout; indices are read
	 * only when the mesh has any.
	 */
	public Obj3D(Mesh mesh, Texture texture){
		super();
		this.mesh= mesh;
		this.vertices=new float[mesh.getNumVertices()*VERT_ATTR_SIZE];
		this.vl=this.vertices.length;
		this.verticesBuffer = new float[mesh.getNumVertices()*VERT_ATTR_SIZE];
		this.indices  = new short[mesh.getNumIndices()];
		this.texture=texture;
		mesh.getVertices(vertices);
		if(mesh.getNumIndices()>0)mesh.getIndices(indices);
	}


	public boolean light=false;

	/**
	 * Scales the caller's mesh in place before copying, so vertices holds the already scaled
	 * model.
	 */
	public Obj3D(Mesh mesh, Texture texture, Vector3 ratio){
		super();
		this.mesh= mesh;
		this.vertices=new float[mesh.getNumVertices()*VERT_ATTR_SIZE];
		this.verticesBuffer = new float[mesh.getNumVertices()*VERT_ATTR_SIZE];
		this.indices  = new short[mesh.getNumIndices()];
		mesh.scale(ratio.x,ratio.y,ratio.z);
		this.texture=texture;
		mesh.getVertices(vertices);
		this.vl=this.vertices.length;
		mesh.getIndices(indices);
	}

	/**
	 * Stores the given array itself as the base model, without copying it or reading vertices from
	 * the mesh; indices come from the mesh when it has any.
	 */
	public Obj3D(float[] vertice, Mesh mesh, Texture texture) {
		super();
		this.mesh= mesh;
		this.verticesBuffer = new float[mesh.getNumVertices()*VERT_ATTR_SIZE];
		this.indices  = new short[mesh.getNumIndices()];
		this.texture=texture;
		this.vertices=vertice;
		this.vl=this.vertices.length;
		if(mesh.getNumIndices()>0)mesh.getIndices(indices);
	}

	/**
	 * Floats per vertex, the loop step used by translate after it advances two floats inside the
	 * body, and the extra skip used by resize. setOffsets raises all three by twice the weight
	 * count, so VERT_ATTR_SIZE always equals TRANS_OFFSET+2 and 6+JUMP_OFFSET.
	 */
	protected int VERT_ATTR_SIZE=8;
	protected int TRANS_OFFSET=6;
	protected int JUMP_OFFSET=2;

	public short[] getIndices(){
		return indices;
	}

	/**
	 * True when the last five digits exceed 60000, for example 160001 leaves 60001; float modulo
	 * keeps any fraction, so 60000.5 also counts.
	 */
	public boolean hasGameAction(){
		return this.selectable%100000>60000; 
	}

	/**
	 * Adds to the current values, so it must run once per object and before any array is sized
	 * from VERT_ATTR_SIZE; two weights give 12, 10 and 6.
	 */
	public void setOffsets(int numOfWeight) {
		int nobw=2*numOfWeight;
		VERT_ATTR_SIZE +=nobw;
		TRANS_OFFSET+=nobw;
		JUMP_OFFSET+=nobw;
	}

	public Obj3D(Mesh mesh, int numOfWeight, Texture t){
		this(mesh,numOfWeight);
		this.texture=t;
	}

	public void updateBuffer(){
		this.mesh.getVertices(verticesBuffer);
	}

	public void updateMesh(){
		this.mesh.setVertices(vertices);
	}

	public void updateModel(){
		this.mesh.getVertices(vertices);
	}


	/**
	 * Counts attributes whose usage field equals 32; the byte counter is widened to short on
	 * return.
	 */
	protected static final short getNumOfWeight(Mesh mesh){
		byte numOfWeights = 0;
		VertexAttributes vas =mesh.getVertexAttributes();
		int size = vas.size();
		for (int i =0; i < size; i++){
			VertexAttribute vat =vas.get(i);
			if (vat.usage == 32)
				numOfWeights++;
		}
		return numOfWeights;
	}

	protected float[] triangles;

	/**
	 * Built lazily from the mesh's current contents, not from vertices, keeping x, y and z of each
	 * vertex: 24 vertices of 8 floats give vl 192 and 72 floats. Transform with a scale,
	 * translate(x, y, z), translateMesh and freeRotation set triangles to null so the next call
	 * rebuilds it.
	 */
	public float[] getTriangles(){
		if(triangles==null){
			float[] varray = new float [vl];
			int t=0;
			triangles= new float[vl/VERT_ATTR_SIZE*3];
			mesh.getVertices(varray);
			for (int i = 0; i < vl; i+=VERT_ATTR_SIZE) {
				triangles[t++]=varray[i];
				triangles[t++]=varray[i+1];
				triangles[t++]=varray[i+2];
			}
		}
		return triangles;
	}


	Mesh bbMesh;

	/**
	 * Draws only when bbMesh has been set, as a triangle strip through the ball shader with the
	 * "blue" asset texture bound to unit 0.
	 */
	public void renderBB(G3DScene.ShaderCtxt shaders){
		if(bbMesh!=null) {
			CE.getAssetTexture("blue").bind(0);
			bbMesh.render(shaders.ballShader,GL20.GL_TRIANGLE_STRIP);
		}
	}

	@Override
	public void render(G3DScene.ShaderCtxt shaders) {
		render(shaders.current);
	}


	/**
	 * Enables back-face culling, then adjusts state for the mode. NONE returns without drawing.
	 * HIDDEN also returns without drawing when the current shader has no u_flagBright uniform,
	 * leaving depth testing on and culling off. sndSrc.emmits runs only after a draw.
	 */
	private void render(ShaderProgram shaderProgram) {
		Gdx.gl.glEnable(GL20.GL_CULL_FACE);
		Gdx.gl.glCullFace(GL20.GL_BACK);
		switch((int)alpha){
		case NORMAL	              : 
			Gdx.gl.glDisable(GL20.GL_BLEND);
			break;
		case TRANSPARENT          :
			Gdx.gl.glEnable(GL20.GL_BLEND);
			Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			break;
		case FX				      :
			Gdx.gl.glEnable(GL20.GL_BLEND);
			Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			break;
		case NONE :
			return;
		// SHADOW weights the source by the destination alpha and draws with depth testing off.
		case SHADOW  		 :		
			Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
			Gdx.gl.glEnable(GL20.GL_BLEND);
			Gdx.gl.glBlendFunc(GL20.GL_DST_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			break;
		// SKY turns off both depth testing and depth writes so later geometry draws over it; both
		// are turned back on after the draw.
		case SKY 		     :		
			Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
			Gdx.gl.glDepthMask(false);
			break;
		case CULLING      :
			Gdx.gl.glDisable(GL20.GL_CULL_FACE);
			break;
		case DISCARD	    :
		case GHOST       :
			break;
		case HIDDEN       :
			if(!shaderProgram.hasUniform("u_flagBright")){
				Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
				Gdx.gl.glDisable(GL20.GL_CULL_FACE);
				return;
			} else { 
				Gdx.gl.glEnable(GL20.GL_BLEND);
				Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			} 
			break;
		}
		texture.bind(0);
		mesh.render(shaderProgram,GL20.GL_TRIANGLES);
		// Depth test and depth writes on and culling off are restored after every draw, so the
		// next object starts from that state.
		Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
		Gdx.gl.glDepthMask(true);
		Gdx.gl.glDisable(GL20.GL_CULL_FACE);
		sndSrc.emmits(this);
	}


	public void renderWireFrame(ShaderProgram shaderProgram){
		mesh.render(shaderProgram,GL20.GL_LINE_LOOP);
	}


	@Override
	public Obj3D clone() {
		// Builds a new static mesh with the same capacity and attributes, filled from the base
		// model, so transforms applied to this object are not carried over, and neither are
		// position, rotation, scale or alpha. The (Mesh, Texture) constructor keeps 8 floats per
		// vertex. The texture is shared, and anchors.clone copies only the outer array, so the
		// pair arrays are shared too.
		Mesh ret =new Mesh(true,mesh.getMaxVertices(),mesh.getMaxIndices(),mesh.getVertexAttributes());
		ret.setVertices(vertices);
		ret.setIndices(indices);
		Obj3D clon = new Obj3D(ret, texture);
		clon.name = this.name;
		clon.textName = this.textName;
		if(anchors!=null) clon.anchors=anchors.clone();
		return clon;
	}


	/**
	 * Shares this object's Mesh and base vertices array and copies only verticesBuffer, so a
	 * transform on the clone rewrites the mesh this object draws as well; takes scale s instead of
	 * this object's scale.
	 */
	public Obj3D liteClone(float s) {
		Obj3D clon = new Obj3D(vertices, mesh, texture);
		clon.verticesBuffer=verticesBuffer.clone();
		clon.scale= s;
		clon.id=id;
		clon.rotation = rotation;
		return clon;
	}

	/**
	 * Same as liteClone(float) but keeps this object's scale.
	 */
	public Obj3D liteClone() {
		Obj3D clon = new Obj3D(vertices, mesh, texture);
		clon.verticesBuffer=verticesBuffer.clone();
		clon.scale= scale ;
		clon.id=id;
		clon.rotation = rotation;
		return clon;
	}


	/**
	 * Builds on clone, copies scale, id, alpha and rotation, then transforms at the origin with no
	 * rotation, so the new mesh holds the base model scaled by scale.
	 */
	public Obj3D deepClone() {
		Obj3D clon = clone();
		clon.verticesBuffer=verticesBuffer.clone();
		clon.scale= scale;
		clon.id=id;
		clon.alpha=alpha ;
		clon.rotation = rotation;
		clon.transform(0, 0, 0, 0, scale);
		return clon;
	}


	/**
	 * Transform an instance of a mesh. the original mesh
	 * has been previously resized to the new scale
	 * 
	 * @param x final x coord after translation
	 * @param y final y coord  after translation
	 * @param z final z coord  after translation
	 * @param rotation final rotation about y axis after translation
	 * @param scale scale of the transform, it also serves to 
	 *        update current object scale as ref for other operations
	 */
	public void transform(float x, float y, float z,float rotation, float scale) {
		// Starts from the base model each time, so repeated calls replace rather than stack;
		// Mesh.scale scales the positions about the origin before rotation and translation are
		// applied.
		mesh.setVertices(vertices);
		mesh.scale(scale,scale,scale);
		this.triangles=null;
		this.x=x;
		this.y=y;
		this.z=z;
		this.rotation=rotation;
		this.scale=scale;
		float[] vx = new float[mesh.getNumVertices() * VERT_ATTR_SIZE];
		mesh.getVertices(vx);
		transformMesh(x, y, z, rotation, vx);
	}


	/**
	 * Same as the five-argument transform but takes the position from o.
	 */
	public void transform(Obj3D o,float rotation, float scale) {
		mesh.setVertices(vertices);
		mesh.scale(scale,scale,scale);
		this.triangles=null;
		this.x=o.x;
		this.y=o.y;
		this.z=o.z;
		this.rotation=rotation;
		this.scale=scale;
		float[] vx = new float[mesh.getNumVertices() * VERT_ATTR_SIZE];
		mesh.getVertices(vx);
		transformMesh(x, y, z, rotation, vx);
	}

	/**
	 * Rotates and offsets a copy of the unscaled base model, so the scale from an earlier
	 * transform is lost; x, y, z and triangles are left as they are.
	 */
	public void translate(float x, float y, float z, float rotation) {
		this.rotation=rotation;
		float[] vx = vertices.clone();
		transformMesh(x, y, z, rotation, vx);
	}

	/**
	 * Works on the mesh's current contents, so it stacks on whatever was last uploaded, and x, y,
	 * z are not updated; stickTo uses it this way to shift vertex b3 to the origin.
	 */
	public void transform(float x, float y, float z,float rotation) {
		this.rotation=rotation;
		float[] vx = new float[mesh.getNumVertices() * VERT_ATTR_SIZE];
		mesh.getVertices(vx);
		transformMesh(x, y, z, rotation, vx);
	}

	/**
	 * Passes scale 1, which also sets this object's scale field to 1, as the one-argument overload
	 * below does.
	 */
	public void transform(Obj3D target, float rotation) {
		transform(target.x,target.y,target.z,rotation,1f);
	}

	
	public void transform(Obj3D target) {
		transform(target.x,target.y,target.z,target.rotation,1f);
	}


	/**
	 * For each vertex, rotates the (x, z) pair by rotationH degrees with Vector2.rotate and adds
	 * the offset, adds y directly, and rotates the normal's x and z the same way with no offset.
	 * Example: vertex (1, 0, 0) with rotation 90 and offset (5, 0, 5) ends at (5, 0, 6).
	 */
	protected void transformMesh(float x, float y, float z,
			float rotationH, float[] vx) {
		for (int i = 0; i < vx.length; i+=VERT_ATTR_SIZE) {
			v2Tmp.set(vx[i], vx[i+2]);
			v2Tmp.rotate(rotationH);
			vx[i]  = v2Tmp.x+x;
			vx[i+1]   += y;
			vx[i+2]    = v2Tmp.y+z ;
			v2Tmp.set(vx[i+3], vx[i+5]);
			v2Tmp.rotate(rotationH);
			vx[i+3]=v2Tmp.x;
			vx[i+5]=v2Tmp.y;
		}
		mesh.setVertices(vx);
		// With light set, both CPU arrays are dropped after the upload, so later calls that read
		// vertices or verticesBuffer find null.
		if(light){
			verticesBuffer = null;
			vertices = null;
			System.gc();
		}
	}

	public void translate(float x, float y, float z) {
		this.triangles=null;
		this.x=x;
		this.y=y;
		this.z=z;
		float[] vx = new float[mesh.getNumVertices() * VERT_ATTR_SIZE];
		mesh.getVertices(vx);
		// Writes the base position plus the offset into a copy of the mesh's current data, leaving
		// normals and other attributes as last uploaded. The two increments in the body plus
		// TRANS_OFFSET make one full vertex stride: with 8 floats, i runs 0, 1, 2, then 8.
		for (int i = 0; i < vx.length; i+=TRANS_OFFSET) {
			vx[i]  = vertices[i]+x; i++;
			vx[i]   = vertices[i]+y; i++;
			vx[i]    = vertices[i]+z;
		}
		mesh.setVertices(vx);
		verticesBuffer =vx; 
	}

	private void translateMesh(float x, float y, float z) {
		this.triangles=null;
		this.x=x;
		this.y=y;
		this.z=z;
		float[] vx = new float[mesh.getNumVertices() * VERT_ATTR_SIZE];
		mesh.getVertices(vx);
		// Same stride as translate, but adds to the mesh's current positions instead of the base
		// ones, so the move is relative to where the mesh already is; stickTo ends with this call.
		for (int i = 0; i < vx.length; i+=TRANS_OFFSET) {
			vx[i++]  += x;
			vx[i++]   += y;
			vx[i]    += z;
		}
		mesh.setVertices(vx);
		verticesBuffer =vx; 
	}


	/**
	 * Does nothing once disposeMesh has set disposed, and never sets the flag itself; failures
	 * while releasing the mesh or texture are swallowed. The texture may be the instance held in
	 * textureCache or by clones, so it is released for them too.
	 */
	public void dispose() {
		if (disposed==false){
			if(sndSrc!=null){
				sndSrc.stop();
				sndSrc.dispose();
			}
			sndSrc=CESoundHandler.quiet;
			try {
				if(this.mesh!=null) this.mesh.dispose();
			} catch(Exception e){}
			try{
				if(this.texture!=null) this.texture.dispose();
			} catch(Exception e){} 
		}
	}


	@Override
	public void disposeMesh() {
		sndSrc.dispose();
		sndSrc=CESoundHandler.quiet;
		if (disposed==false)
			if(this.mesh!=null)this.mesh.dispose();
		disposed= true;
	}

	/**
	 * Uploads the base model unchanged, undoing any scale, rotation or translation held in the
	 * mesh.
	 */
	public void resetModel() {
		mesh.setVertices(vertices);
	}


	public void setTexture(Texture texture2) {
		this.texture=texture2;
	}


	public float rotateToIfNotSelf(Obj3D selectedObj) {
		if(this!=selectedObj)
			return rotateTo(selectedObj.x,selectedObj.z);
		else return this.rotation;
	}



	/**
	 * Faces the point (X, Z): the slope dz/dx becomes degrees and is shifted by +90 or -90
	 * depending on the sign of dx, and the planar distance is returned. Example: from (0, 0) to
	 * (1, 1), atan gives 45, so rotation is 135 and the distance about 1.414; to (-1, 1) the
	 * rotation is -135.
	 */
	public float rotateTo(float X, float Z){
		float o= X- this.x;
		float a= Z- this.z;
		// A zero dx is replaced by 0.001 so the division stays finite.
		if (o==0) o=0.001f;
		float d= a/o;
		float r = (float) (((float) Math.atan(d))*(180f/Math.PI));
		this.rotation= r;
		if(o<0) this.rotation=this.rotation-90f;
		else this.rotation=this.rotation+90f;
		return (float) Math.sqrt(o*o+a*a);
	}


	/**
	 * Same angle as rotateTo but rotation is left unchanged: 0.0001 is added to dx first, radians
	 * are converted as atan/(2π)*360, and 0.0001 is added to the result.
	 */
	public float getRotationTo(float X, float Z) {
		float o= X- this.x+0.0001f;
		float a= Z- this.z;
		float d= a/o;
		float rot = (float) ((Math.atan(d)/(2*Math.PI))*360f);
		if(o<0) rot=rot-90f;
		else rot=rot+90f;
		return rot+0.0001f;
	}


	/**
	 * <p>  
	 * Load 3da file describing a 3D obj (obj). <br/>
	 * The file is formated this way :
	 * </p>
	 * <ul>
	 *  <li>obj file</li>
	 *  <li>texture file</li>
	 *  <li>only if obj is to be used as an anchor for another object. 
	 *       point(s) to place the other object that will stick to the anchor.
	 *       one line, each value pair representing a stick point (x,y)</li>
	 * </ul>
	 */
	public static Obj3D loadFrom3da(FileHandle _3daFile) throws FileNotFoundException, IOException {
		// Lines are split on \n only, and both paths are resolved under CE.getHome() with the
		// descriptor's file type.
		String[] contents = _3daFile.readString().split("\n");
		String textName = CE.getHome()+File.separator+contents[1];
		FileHandle obj = Gdx.files.getFileHandle(CE.getHome()+File.separator+contents[0],_3daFile.type());
		FileHandle texture = null;
		Texture texture2D=null;
		// The cache is looked up with the raw line-1 string; on a hit, texture stays null and the
		// cached Texture is used without loading anything.
		texture2D = textureCache.get(contents[1]);
		if(texture2D==null){
			// On a miss, an HD variant is preferred when the display is not low density and that
			// file exists: "tex/wall.png" becomes "tex/wall.hd.png", and ".666" becomes ".hd.666"
			// in the same way.
			String hdPath = textName.replace(".png", ".hd.png");
			hdPath = hdPath.replace(".666", ".hd.666");
			if(!GUI.isLowDensity() && Gdx.files.getFileHandle(hdPath,_3daFile.type()).exists())
				texture = Gdx.files.getFileHandle(hdPath,_3daFile.type());
			else texture = Gdx.files.getFileHandle(textName,_3daFile.type());
		}
		/*anchor related datas*/
		boolean indiced = false;
		boolean repeat = false;
		short[][] stickPoints=null;
		// In the third line, the words indiced and repeat set flags, and space-separated x,y pairs
		// become stick points: "indiced 1,2 3,4" gives {{1,2},{3,4}}. The word indiced is removed
		// by its length from the start of the line, so it must come first there.
		if(contents.length>2){
			String anchorData = contents[2];
			indiced=anchorData.contains("indiced");
			repeat=anchorData.contains("repeat");
			if(indiced) anchorData = anchorData.substring("indiced".length(), anchorData.length()).trim();
			if(anchorData.contains(",")) {
				int i=0;
				String[] couples = anchorData.split (" ");
				stickPoints = new short[couples.length][2];
				for (String couple : couples) {
					String[] val = couple.split(",");
					stickPoints[i][0]     = Short.parseShort(val[0]);
					stickPoints[i++][1]   = Short.parseShort(val[1]); 
				}
			}
		}
		Obj3D obj3d;
		// A freshly loaded texture is created with mipmaps and cached under the line-1 key; the
		// repeat wrap is then set on that shared instance, so it applies to every object using it.
		Texture t= texture!=null?new Texture(texture,true):texture2D;
		if(texture!=null) textureCache .put(contents[1], t);
		if(repeat) t.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
		// The loader is chosen from the file name: a compressed file goes through Obj3DLoader with
		// a zip stream, .bob and .bmesh go through BobLoader, and anything else goes through
		// Obj3DLoader.
		if(FileUtil.isCompressed(obj.name()) )
			obj3d =new Obj3D(Obj3DLoader.loadObj(FileUtil.getZipStream(obj.path()),true,indiced),t);
		else
			if(obj.name().endsWith(".bob")){
				obj3d =new Obj3D(BobLoader.loadBob(obj.file(),true,indiced),t);
			}
			else{
				if(obj.name().endsWith(".bmesh")){
					obj3d =new Obj3D(BobLoader.loadSkullMesh(obj.file()),t);
				}else{
					obj3d =new Obj3D(Obj3DLoader.loadObj(obj.read(),true,indiced),t);
				}
			}
		obj3d.anchors = stickPoints;
		obj3d.indiced = indiced;
		obj3d.textName = contents[1];
		return obj3d;					
	}

	/**
	 * Scales the position and normal of every vertex of the base model by scale, then uploads it.
	 * The change is made in place, so two calls with scale 2 leave the model four times larger;
	 * the step 6+JUMP_OFFSET equals VERT_ATTR_SIZE.
	 */
	public void resize() {
		for (int i = 0; i < vertices.length; i=i+6+JUMP_OFFSET) {
			vertices[i]   = vertices[i]*scale;
			vertices[i+1] = vertices[i+1]*scale;
			vertices[i+2] = vertices[i+2]*scale;
			vertices[i+3] = vertices[i+3]*scale;
			vertices[i+4] = vertices[i+4]*scale;
			vertices[i+5] = vertices[i+5]*scale;
		}
		mesh.setVertices(vertices);
	}

	private Vector3 getTranslationVector(Vector3 a,Vector3 b){
		return new Vector3(b.x-a.x, b.y-a.y, b.z-a.z);
	}

	@Override
	public void stickTo(Anim3D anim) {
	}

	/**
	 * Like resizeVerticeArray but scales only x and z and their normal parts, leaving heights
	 * unchanged.
	 */
	protected void resizeVerticeArrayXY(float[] vertices, float ratio) {
		for (int i = 0; i < vertices.length; i=i+6+JUMP_OFFSET) {
			vertices[i]   = vertices[i]*ratio;			//X
			vertices[i+2] = vertices[i+2]*ratio;		//Z
			vertices[i+3] = vertices[i+3]*ratio;		//normal X
			vertices[i+5] = vertices[i+5]*ratio;		//normal Z
		}
	}

	/**
	 * Scales the first six floats of every vertex of the given array in place; resize(float)
	 * applies it to the base model.
	 */
	protected void resizeVerticeArray(float[] vertices, float ratio) {
		for (int i = 0; i < vertices.length; i=i+6+JUMP_OFFSET) {
			vertices[i]   = vertices[i]*ratio;
			vertices[i+1] = vertices[i+1]*ratio;
			vertices[i+2] = vertices[i+2]*ratio;
			vertices[i+3] = vertices[i+3]*ratio;
			vertices[i+4] = vertices[i+4]*ratio;
			vertices[i+5] = vertices[i+5]*ratio;
		}
	}

	public void resize(float ratio) {
		resizeVerticeArray(vertices,ratio);
		mesh.setVertices(vertices);
	}


	/**
	 *   <a={p1(a1,a2), o1(a3)}>
	 *   <b={p1(b1,b2), o2(b3)}>
	 * 
	 *   a1 =  b1
	 *   a3 =  b3
	 *   
	 *   <a3b3+=o1-o2> //translation vector
	 *   <a2b2+=a3b3> //translation vector
	 *   <a1b1> = getNormal(a1,a3,o1) alpha=getAngle(a1b1,a3b3) => <b1'>=b1*mat(<a1b1>,-alpha)
	 *   
	 *   
	 *   proj b2 [on] a2a3
	 *   b2 => b2 * mat(<b2a3"proj">,angle(b2a3"proj", a1a3) 
	 *   rollAngle = getAngle( p1'p2"proj",p1p2)
	 *   contr <b > => <b1b> * mat(<a1a3>,+/- rollAngle)
	 */
	public void stickTo(int from, Obj3D to, int fromTo) {
		// Anchor indices are float offsets into to.verticesBuffer, stepped by this object's
		// VERT_ATTR_SIZE, so that buffer must already be filled, for example by updateBuffer. a3
		// and o1 are the same vertex, and o1 keeps its value as the final position.
		final Vector3 a3 = getVertice(fromTo,to.verticesBuffer) , o1= getVertice(fromTo,to.verticesBuffer);
		final Vector3 a2 = getVertice(fromTo+=VERT_ATTR_SIZE, to.verticesBuffer);
		final Vector3 a1 = getVertice(fromTo+=VERT_ATTR_SIZE, to.verticesBuffer);
		
		// Expresses a1 and a2 relative to a3, which puts a3 at the origin.
		translateVector(a1,-a3.x,-a3.y,-a3.z);
		translateVector(a2,-a3.x,-a3.y,-a3.z);
		a3.x=0f;a3.y=0f;a3.z=0f;
		
		// b3 is read from verticesBuffer before the shift, so that buffer must already match the
		// mesh; the mesh is then moved so b3 sits at the origin and read back before b2 and b1 are
		// taken.
		Vector3 b3 = getVertice(from,verticesBuffer) ;
		transform(-b3.x,-b3.y,-b3.z,0f);
		updateBuffer();
		b3.x=0f;b3.y=0f;b3.z=0f;
		Vector3 b2 = getVertice(from+=VERT_ATTR_SIZE, verticesBuffer);
		Vector3 b1 = getVertice(from+=VERT_ATTR_SIZE,verticesBuffer);
		
		// First rotation: about the normal of the plane through a1, the origin and b1, by the
		// angle between a1 and b1 in degrees, applied to b1 and b2.
		final float alpha=getAngle(a1, b1);
		Plane p = new Plane(a1,a3,b1);
		Matrix4 matRot1 = new Matrix4(); //used to rotate b1
		matRot1.setToRotation(p.normal, alpha);
		b1.rot(matRot1);
		b2.rot(matRot1);
		
		//get beta
		Plane p2 = new Plane(a1,a3);
		Vector3 b2Proj= getProjection(p2,b2);
		Vector3 a2Proj= getProjection(p2,a2);
		final float beta= getAngle(b2Proj,a2Proj);
		Matrix4 matRot2 = new Matrix4();
		Plane pA= new Plane(a1,a2,a3);
		// fixAngle keeps the sign of beta that leaves b2 nearer the plane of a1, a2 and a3, and
		// leaves that rotation in matRot2.
		fixAngle(b1,matRot2,pA,b2,beta);

		// Applies both rotations to every position and normal in verticesBuffer, uploads the
		// result, and moves it to o1 with translateMesh, which also sets x, y, z to o1.
		for (int i = 0; i < verticesBuffer.length; i+=VERT_ATTR_SIZE) {
			tmp.x= verticesBuffer[i];
			tmp.y= verticesBuffer[i+1];
			tmp.z= verticesBuffer[i+2];
			tmp.rot(matRot1);
			tmp.rot(matRot2);
			verticesBuffer[i]=tmp.x;
			verticesBuffer[i+1]=tmp.y;
			verticesBuffer[i+2]=tmp.z;
			//rotate normals
			tmp.x= verticesBuffer[i+3];
			tmp.y= verticesBuffer[i+4];
			tmp.z= verticesBuffer[i+5];
			tmp.mul(matRot1);
			tmp.mul(matRot2);
			verticesBuffer[i+3]=tmp.x;
			verticesBuffer[i+4]=tmp.y;
			verticesBuffer[i+5]=tmp.z;
		}
		mesh.setVertices(verticesBuffer);
		translateMesh(o1.x,o1.y,o1.z);
	}

	private void translateVector(Vector3 v, float x, float y, float z) {
		v.x += x;
		v.y += y;
		v.z+=z;
	}

	/**
	 * Each computeD call overwrites matRot2, so the chosen sign is computed once more at the end:
	 * distances of 0.2 for +beta and 1.5 for -beta re-set the +beta rotation.
	 */
	private void fixAngle(Vector3 n,Matrix4 matRot2,Plane pA, Vector3 b2, float beta) {
		float d1=computeD(n,matRot2,pA,b2,+beta);
		float d2=computeD(n,matRot2,pA,b2,-beta);
		if(Math.abs(d1)<Math.abs(d2)) computeD(n,matRot2,pA,b2,+beta);
		else  computeD(n,matRot2,pA,b2,-beta);
	}

	/**
	 * Sets matRot2 to a rotation of hp degrees about n and returns the signed distance of the
	 * rotated b2 from pA.
	 */
	private float computeD(Vector3 n, Matrix4 matRot2, Plane pA, Vector3 b2, float hp) {
		matRot2.setToRotation(n, hp);
		tmp.set(b2);
		tmp.rot(matRot2);
		return pA.distance(tmp);
	}

	/**
	 * Casts a ray from v along v minus ten times the plane normal, which the Ray constructor
	 * normalises, and takes the hit point. If that misses, a ray starting at that vector with
	 * direction v is tried; if both miss, v is returned unchanged.
	 */
	private Vector3 getProjection(Plane p, Vector3 v) {
		Vector3 t = getTranslationVector(p.normal.cpy().scl(10f,10f,10f),v);
		Ray r = new Ray(v,t);
		Vector3 pr = new Vector3();
		if(Intersector.intersectRayPlane(r,p,pr))
			v=pr;
		else{
			Ray r1 = new Ray(t,v);
			Vector3 pr1 = new Vector3();
			if(Intersector.intersectRayPlane(r1,p,pr1))
				v=pr1;
		}
		return v;
	}

	/**
	 * Angle in degrees from the normalised dot product, clamped to [-1, 1] because rounding can
	 * push it just outside the range acos accepts; (1,0,0) and (0,1,0) give 90. A zero-length
	 * vector makes the quotient NaN, which the clamps do not catch.
	 */
	public static float getAngle(Vector3 vector1, Vector3 vector2){
		float angle=vector2.dot(vector1)/(vector2.len()*vector1.len());
		if(angle>1) angle=1;
		if(angle<-1) angle=-1;
		return (float) Math.toDegrees(Math.acos(angle));
	}

	/**
	 * Same computation as the 3D overload, in two dimensions.
	 */
	public static float getAngle(Vector2 vector1, Vector2 vector2){
		float angle=vector2.dot(vector1)/(vector2.len()*vector1.len());
		if(angle>1) angle=1;
		if(angle<-1) angle=-1;
		return (float) Math.toDegrees(Math.acos(angle));
	}

	/**
	 * Copies the three floats starting at float offset i into a new vector.
	 */
	private Vector3 getVertice(int i, float[] va) {
		Vector3 v = new Vector3(va[i],va[i+1],va[i+2]);
		return v;
	}

	/**
	 * Rotates the mesh vertices and normals about the given axis.
	 */
	public void freeRotation(Vector3 axe, float angle) {
		this.triangles=null;
		rot.setToRotation(axe, angle);
		float[] vx = new float[mesh.getNumVertices() * VERT_ATTR_SIZE];
		// Starts from the mesh's current contents, so rotations stack. The result becomes
		// verticesBuffer while the base model is untouched, so resetModel or a transform with a
		// scale discards it.
		mesh.getVertices(vx);
		for (int i = 0; i < vx.length; i+=VERT_ATTR_SIZE) {
			tmp.x= vx[i];
			tmp.y= vx[i+1];
			tmp.z= vx[i+2];
			tmp.rot(rot);
			vx[i]=tmp.x;
			vx[i+1]=tmp.y;
			vx[i+2]=tmp.z;
			//rotate normals
			tmp.x= vx[i+3];
			tmp.y= vx[i+4];
			tmp.z= vx[i+5];
			tmp.rot(rot);
			vx[i+3]=tmp.x;
			vx[i+4]=tmp.y;
			vx[i+5]=tmp.z;
		}
		mesh.setVertices(vx);
		verticesBuffer =vx; 
	}


	public void translate(Obj3D o3d) {
		translate(o3d.x,o3d.y,o3d.z);
	}

	
	/**
	 * Copies the base model into a new non-static mesh and wraps it in the requested subclass with
	 * the same texture; a class other than the five listed leaves ret null. As in clone, the
	 * anchor pairs are shared.
	 */
	public Obj3D mutate(Class<? extends Object> class1) {
		Obj3D ret = null;
		Mesh retm = new Mesh(false,mesh.getMaxVertices(),mesh.getMaxIndices(),mesh.getVertexAttributes());
		retm.setVertices(vertices);
		retm.setIndices(indices);
		if(class1 == UVSlideObj3D.class) ret = new UVSlideObj3D(retm,this.texture);
		else if(class1 == PulsedObj3D.class) ret = new PulsedObj3D(retm,this.texture);
		else if(class1 == WaterObj3D.class) ret = new WaterObj3D(retm,this.texture);
		else if(class1 == GroundObj3D.class) ret = new GroundObj3D(retm,this.texture);
		else if(class1 == HidableObj3D.class) ret = new HidableObj3D(retm,this.texture);
		if(this.anchors!=null)ret.anchors=this.anchors.clone();
		return ret;
	}

	/**
	 * Worked example with selectable 1201, formatted as "001201": digit 5 is '1', so it is
	 * walkable; digit 3 gives derived id 2; digit 4 gives map ext id 0; digits 0-2 "001" make it
	 * actionable; digits 1-2 give primary target 1, and digit 0 gives secondary target 0.
	 */
	public boolean isWalkable(){
		return formater.format(selectable).charAt(5) =='1'?true:false;
	}
	
	public int getDerivatedObjId(){
		final char c = formater.format(selectable).charAt(3);
		return Integer.parseInt(String.valueOf(c));
	}

	public int getMapExtId(){
		final char c = formater.format(selectable).charAt(4);
		return Integer.parseInt(String.valueOf(c));
	}

	public boolean isActionable(){
		// Actionable when any of the first three digits is not zero.
		return !formater.format(selectable).substring(0, 3).equals("000")?true:false;
	}

	public short getActionnablePrimayTarget(){
		return Short.valueOf(formater.format(selectable).substring(1, 3));
	}

	public short getActionnableSecondaryTarget(){
		return Short.valueOf(formater.format(selectable).substring(0, 1));
	}

	@Override
	public void run(int animtype) {
		// nothing doing   
	}



	/**
	 * Eight reusable corner vectors, filled on the first getBB call.
	 */
	protected Vector3[] corners = initBB();

	private Vector3[] initBB() {
		Vector3[] out = new Vector3[8];
		for(int i=0; i<8;i++) {
			out[i]= new Vector3();
		}
		return out;
	}

	protected BoundingBox bb;
	
	protected final Location lastBBloc = new Location();
	
	/**
	 * Starts at -1 so the first corner's scaled height replaces it.
	 */
	float bbTop=-1;
	
	Vector3 bbMin = new Vector3();
	Vector3 bbMax = new Vector3();
	
	/**
	 * The mesh box is computed once: its corners are scaled by scale and the highest y is kept in
	 * bbTop. Each call then rebuilds bb as a fixed footprint reaching 3.5 to each side in x and z,
	 * from y+2 up to y+bbTop, with bbTop capped at 12. Example: at (10, 0, 5) with bbTop 20, the
	 * box spans (6.5, 2, 1.5) to (13.5, 12, 8.5), because BoundingBox.set orders the two corners
	 * on each axis.
	 */
	public BoundingBox getBB() {
		if(bb==null) {
			bb=mesh.calculateBoundingBox();
			bb.getCorner000(corners[0]);
			bb.getCorner001(corners[1]);
			bb.getCorner010(corners[2]);
			bb.getCorner011(corners[3]);
			bb.getCorner100(corners[4]);
			bb.getCorner101(corners[5]);
			bb.getCorner110(corners[6]);
			bb.getCorner111(corners[7]);
			for(int i=0;i<corners.length;i++) {
				corners[i].x*=scale;
				corners[i].z*=scale;
				corners[i].y*=scale;
				bbTop = Math.max(corners[i].y, bbTop);
			}
		}
		bbTop=Math.min(bbTop, 12f);
		float offset = 3.5f;
		bbMin.set(x+offset,y+2,z+offset);
		bbMax.set(x-offset,y+bbTop,z-offset);
		bb.set(bbMin,bbMax);
		return bb;
	}

	private boolean ephemeer = false;

	public boolean isEphemeer() {
		return ephemeer;
	}

	
	public void setEphemeer(boolean eph){
		this.ephemeer=eph; 
	}

	public boolean defered=false;

	@Override
	public Obj3D asOBJ() {
		return this;
	}
	
	/**
	 * Returns the given Hidder unchanged, so this object never changes the hiding state passed
	 * along.
	 */
	public Hidder isHidingCam(Hidder hidder, G3DScene.GameCam cam) {
		return hidder;
	}

	/**
	 * Goes through the same private render path as render, using shaders.current.
	 */
	public void forceRender(G3DScene.ShaderCtxt shaders) {
		render(shaders.current);
	}


	public Mesh getMesh() {
		return mesh;
	}

}
