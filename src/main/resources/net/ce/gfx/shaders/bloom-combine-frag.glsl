// The frame (u_texture) with its blurred bright parts (u_glow) added.
#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_texture;
uniform sampler2D u_glow;
varying vec2 v_texCoord;

void main() {
	vec4 c = texture2D(u_texture, v_texCoord);
	gl_FragColor = vec4(min(c.rgb + texture2D(u_glow, v_texCoord).rgb, 1.0), c.a);
}
