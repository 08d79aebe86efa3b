// Magic effects whose colour turns with u_time.
uniform float u_time;

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	vec3 col = 0.6 + 0.4 * cos(u_time * 0.3 + vec3(0.0, 2.0, 4.0));
	gl_FragColor = vec4(min(c.rgb * col * 1.4, 1.0), c.a * fade());
}
