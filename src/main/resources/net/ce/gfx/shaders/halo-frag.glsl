// A violet halo in the shape of the model.

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	gl_FragColor = vec4(0.7, 0.3, 1.0, c.a * 0.5);
}
