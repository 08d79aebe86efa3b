// A golden border that pulses with u_t (seconds).
uniform float u_t;

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	float p = 0.5 + 0.5 * sin(u_t * 6.0);
	gl_FragColor = vec4(mix(c.rgb, vec3(1.0, 0.85, 0.3), p), c.a * 0.8);
}
