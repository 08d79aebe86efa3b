// Unlit animated effects, a little brighter than their texture, fading with u_alpha.

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	gl_FragColor = vec4(min(c.rgb * 1.3, 1.0), c.a * fade());
}
