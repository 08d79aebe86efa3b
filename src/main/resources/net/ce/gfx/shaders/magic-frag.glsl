// Magic effects whose colour turns with u_time.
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
uniform float u_time;

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	vec3 col = 0.6 + 0.4 * cos(u_time * 0.3 + vec3(0.0, 2.0, 4.0));
	gl_FragColor = vec4(min(c.rgb * col * 1.4, 1.0), c.a * fade());
}
