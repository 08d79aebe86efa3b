// Unlit, blended texture that fades with u_alpha.

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	gl_FragColor = vec4(c.rgb, c.a * fade());
}
