// Ice (texture unit u_ice) spreading over the ground from u_origin, 8 units a second (u_time).
uniform sampler2D u_ice;
uniform vec3 u_origin;
uniform float u_time;

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	vec4 ice = texture2D(u_ice, v_pos.xz * 0.25);
	float r = min(u_time * 8.0, 15.0);
	float inside = 1.0 - smoothstep(r - 1.0, r, distance(v_pos.xz, u_origin.xz));
	gl_FragColor = vec4(mix(c.rgb * light(), ice.rgb, inside * 0.7), c.a);
}
