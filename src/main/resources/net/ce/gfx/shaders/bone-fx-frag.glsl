// Unlit animated effects, a little brighter than their texture, fading with u_alpha.
#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_texture;
varying vec2 v_texCoord;
varying vec3 v_normal;
varying vec3 v_pos;
uniform float u_alpha;

// u_alpha fades out: 0 keeps the texel, 1 and above hide it.
float fade() {
	return clamp(1.0 - u_alpha, 0.0, 1.0);
}

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	gl_FragColor = vec4(min(c.rgb * 1.3, 1.0), c.a * fade());
}
