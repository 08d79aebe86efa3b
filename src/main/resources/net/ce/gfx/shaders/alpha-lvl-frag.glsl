// Lit transparent level objects; u_bright picks the level: 1 bright, 2 a little less, 3 dim.
uniform int u_bright;

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	float b = u_bright == 1 ? 1.87 : (u_bright == 2 ? 1.85 : 1.15);
	gl_FragColor = vec4(c.rgb * light() * b * 0.5, c.a);
}
