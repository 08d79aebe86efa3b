// Like lit-vert, plus the position as the projector light (u_lightTrans) sees it.
attribute vec3 a_position;
attribute vec3 a_normal;
attribute vec2 a_texCoord0;
uniform mat4 u_projView;
uniform mat4 u_lightTrans;
varying vec2 v_texCoord;
varying vec3 v_normal;
varying vec3 v_pos;
varying vec4 v_projPos;

void main() {
	v_texCoord = a_texCoord0;
	v_normal = a_normal;
	v_pos = a_position;
	v_projPos = u_lightTrans * vec4(a_position, 1.0);
	gl_Position = u_projView * vec4(a_position, 1.0);
}
