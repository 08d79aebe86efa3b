// Unlit texture with hard edges: texels are either opaque or dropped.
#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_texture;
varying vec2 v_texCoord;
varying vec3 v_normal;
varying vec3 v_pos;

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	if (c.a < 0.5)
		discard;
	gl_FragColor = vec4(c.rgb, 1.0);
}
