// A violet halo in the shape of the model.
#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_texture;
varying vec2 v_texCoord;
varying vec3 v_normal;
varying vec3 v_pos;

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	gl_FragColor = vec4(0.7, 0.3, 1.0, c.a * 0.5);
}
