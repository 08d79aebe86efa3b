// Lit animated models, fading with u_alpha.
uniform float u_alpha;

// u_alpha fades out: 0 keeps the texel, 1 and above hide it.
float fade() {
	return clamp(1.0 - u_alpha, 0.0, 1.0);
}

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	if (c.a < 0.1)
		discard;
	gl_FragColor = vec4(c.rgb * light(), c.a * fade());
}
