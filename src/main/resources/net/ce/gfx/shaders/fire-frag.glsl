// Fire: yellow at the base (height u_h), red and thinner above, flickering with u_time.
#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_texture;
varying vec2 v_texCoord;
varying vec3 v_normal;
varying vec3 v_pos;
uniform float u_alpha;

// u_alpha fades out: 0 keeps the texel, 1 and above hide it.
float fade() {
	return clamp(1.0 - u_alpha, 0.0, 1.0);
}
uniform float u_time;
uniform float u_h;

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	float t = clamp((v_pos.y - u_h) / 3.0, 0.0, 1.0);
	float flick = 0.85 + 0.15 * sin(u_time + v_pos.y * 4.0);
	vec3 col = mix(vec3(1.0, 0.9, 0.4), vec3(1.0, 0.2, 0.0), t) * flick;
	gl_FragColor = vec4(c.rgb * col * 1.5, c.a * (1.0 - 0.7 * t) * fade());
}
