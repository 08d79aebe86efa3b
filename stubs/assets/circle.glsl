// The area-of-effect circle (HotClazz3): the circle texture tinted by u_color, half see-through.
#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_texture;
uniform vec3 u_color;
varying vec2 v_texCoord;

void main() {
	vec4 t = texture2D(u_texture, v_texCoord);
	gl_FragColor = vec4(u_color * t.rgb, t.a * 0.5);
}
