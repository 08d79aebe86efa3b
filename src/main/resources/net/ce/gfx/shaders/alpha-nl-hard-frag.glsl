// Unlit texture with hard edges: texels are either opaque or dropped.

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	if (c.a < 0.5)
		discard;
	gl_FragColor = vec4(c.rgb, 1.0);
}
