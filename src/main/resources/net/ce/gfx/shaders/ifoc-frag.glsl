// An object in front of the camera, drawn see-through. Having u_flagBright lets objects in the
// HIDDEN render mode draw (Obj3D.render).
uniform float u_flagBright;

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	gl_FragColor = vec4(c.rgb * light(), c.a * (0.35 + u_flagBright));
}
