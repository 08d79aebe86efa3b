// Fire: yellow at the base (height u_h), red and thinner above, flickering with u_time.
uniform float u_time;
uniform float u_h;

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	float t = clamp((v_pos.y - u_h) / 3.0, 0.0, 1.0);
	float flick = 0.85 + 0.15 * sin(u_time + v_pos.y * 4.0);
	vec3 col = mix(vec3(1.0, 0.9, 0.4), vec3(1.0, 0.2, 0.0), t) * flick;
	gl_FragColor = vec4(c.rgb * col * 1.5, c.a * (1.0 - 0.7 * t) * fade());
}
