// World-space meshes (position, normal, texture coordinates) seen through the camera.
attribute vec3 a_position;
attribute vec3 a_normal;
attribute vec2 a_texCoord0;
uniform mat4 u_projView;
varying vec2 v_texCoord;
varying vec3 v_normal;
varying vec3 v_pos;

void main() {
	v_texCoord = a_texCoord0;
	v_normal = a_normal;
	v_pos = a_position;
	gl_Position = u_projView * vec4(a_position, 1.0);
}
