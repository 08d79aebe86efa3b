// Ice (texture unit u_ice) spreading over the ground from u_origin, 8 units a second (u_time).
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
