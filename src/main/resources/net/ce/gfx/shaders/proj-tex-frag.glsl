// Lit by the projector light: a spot where the projector (u_lightTrans) looks, dim outside it.
uniform vec3 u_lightColor;
uniform vec3 u_ambient;
varying vec4 v_projPos;

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	vec2 p = v_projPos.xy / v_projPos.w;
	float spot = v_projPos.w > 0.0 ? clamp(1.0 - length(p), 0.0, 1.0) : 0.0;
	gl_FragColor = vec4(c.rgb * (u_ambient + u_lightColor * spot), c.a);
}
