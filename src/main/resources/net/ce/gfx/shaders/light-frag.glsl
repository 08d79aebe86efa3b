// Put after inputs-frag.glsl before the lit fragment shaders (alpha, alpha-lvl, bone, bright, ice, ifoc): the light and light().
uniform vec3 u_lightPos;
uniform vec3 u_lightColor;
uniform vec3 u_ambient;

// Ambient plus the diffuse part of the light at u_lightPos; meshes without normals get full light.
vec3 light() {
	if (length(v_normal) == 0.0)
		return u_ambient + u_lightColor;
	return u_ambient + u_lightColor * max(dot(normalize(v_normal), normalize(u_lightPos - v_pos)), 0.0);
}
