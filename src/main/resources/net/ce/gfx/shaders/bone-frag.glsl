// Lit animated models, fading with u_alpha.
#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_texture;
varying vec2 v_texCoord;
varying vec3 v_normal;
varying vec3 v_pos;
uniform vec3 u_lightPos;
uniform vec3 u_lightColor;
uniform vec3 u_ambient;

// Ambient plus the diffuse part of the light at u_lightPos; meshes without normals get full light.
vec3 light() {
	if (length(v_normal) == 0.0)
		return u_ambient + u_lightColor;
	return u_ambient + u_lightColor * max(dot(normalize(v_normal), normalize(u_lightPos - v_pos)), 0.0);
}
uniform float u_alpha;

// u_alpha fades out: 0 keeps the texel, 1 and above hide it.
float fade() {
	return clamp(1.0 - u_alpha, 0.0, 1.0);
}

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	if (c.a < 0.1)
		discard;
	gl_FragColor = vec4(c.rgb * light(), c.a * fade());
}
