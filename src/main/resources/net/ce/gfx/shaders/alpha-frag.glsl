// Lit level geometry with alpha test; brightness 2 is the plain texture (0, unset, counts as 2).
uniform float brightness;

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	if (c.a < 0.5)
		discard;
	float b = brightness > 0.0 ? brightness : 2.0;
	gl_FragColor = vec4(c.rgb * light() * b * 0.5, c.a);
}
