// Put after inputs-frag.glsl before the shaders that fade with u_alpha.
uniform float u_alpha;

// u_alpha fades out: 0 keeps the texel, 1 and above hide it.
float fade() {
	return clamp(1.0 - u_alpha, 0.0, 1.0);
}
