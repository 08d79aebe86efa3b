// A golden border that pulses with u_t (seconds).
#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_texture;
varying vec2 v_texCoord;
varying vec3 v_normal;
varying vec3 v_pos;
uniform float u_t;

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	float p = 0.5 + 0.5 * sin(u_t * 6.0);
	gl_FragColor = vec4(mix(c.rgb, vec3(1.0, 0.85, 0.3), p), c.a * 0.8);
}
