// A green light that pulses with u_time.
uniform float u_time;

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	float p = 1.0 + 0.5 * sin(u_time * 6.0);
	gl_FragColor = vec4(min(c.rgb * vec3(0.8, 1.2, 0.8) * p, 1.0), c.a);
}
