// Effects drawn bright, so that the bloom makes them glow.

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	gl_FragColor = vec4(min(c.rgb * 1.6, 1.0), c.a * fade());
}
