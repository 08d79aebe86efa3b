// The frame in u_texture with its edges drawn dark.
#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_texture;
varying vec2 v_texCoord;

float lum(vec2 d) {
	return dot(texture2D(u_texture, v_texCoord + d).rgb, vec3(0.3, 0.59, 0.11));
}

void main() {
	float s = 0.002;
	float e = abs(lum(vec2(s, 0.0)) - lum(vec2(-s, 0.0))) + abs(lum(vec2(0.0, s)) - lum(vec2(0.0, -s)));
	vec4 c = texture2D(u_texture, v_texCoord);
	gl_FragColor = vec4(c.rgb * (1.0 - clamp(e * 4.0, 0.0, 1.0)), 1.0);
}
