// Unlit texture, see-through texels dropped, fading with u_alpha (loots, circles, discard effects).

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	if (c.a < 0.1)
		discard;
	gl_FragColor = vec4(c.rgb, c.a * fade());
}
