// Blue electric effects that flicker with u_time, more towards their origin u_origin.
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
uniform vec3 u_origin;

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	float n = fract(sin(dot(v_pos.xz, vec2(12.9898, 78.233)) + u_time * 0.7) * 43758.5453);
	float f = step(0.3, n) * (0.6 + 0.4 / (1.0 + distance(v_pos, u_origin)));
	gl_FragColor = vec4(c.rgb * vec3(0.7, 0.85, 1.3) * (0.5 + f), c.a * fade());
}
