// Blue electric effects that flicker with u_time, more towards their origin u_origin.
uniform float u_time;
uniform vec3 u_origin;

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	float n = fract(sin(dot(v_pos.xz, vec2(12.9898, 78.233)) + u_time * 0.7) * 43758.5453);
	float f = step(0.3, n) * (0.6 + 0.4 / (1.0 + distance(v_pos, u_origin)));
	gl_FragColor = vec4(c.rgb * vec3(0.7, 0.85, 1.3) * (0.5 + f), c.a * fade());
}
