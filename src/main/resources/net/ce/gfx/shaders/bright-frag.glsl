// Highlighted objects: lit and brightened.

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	if (c.a < 0.5)
		discard;
	gl_FragColor = vec4(min(c.rgb * light() * 1.6 + 0.15, 1.0), c.a);
}
