// One blur pass along u_dir (one texel) over the part of each texel above u_threshold.
#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_texture;
uniform vec2 u_dir;
uniform float u_threshold;
varying vec2 v_texCoord;

vec3 bright(vec2 uv) {
	return max(texture2D(u_texture, uv).rgb - u_threshold, 0.0) / (1.0 - u_threshold);
}

void main() {
	vec3 sum = bright(v_texCoord) * 0.2270;
	sum += (bright(v_texCoord + u_dir * 1.385) + bright(v_texCoord - u_dir * 1.385)) * 0.3162;
	sum += (bright(v_texCoord + u_dir * 3.231) + bright(v_texCoord - u_dir * 3.231)) * 0.0703;
	gl_FragColor = vec4(sum, 1.0);
}
