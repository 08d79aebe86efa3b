// A mesh placed by u_model and seen through u_camera, lit from u_projectorPos. For the fragment
// shader: v_texCoord (texture coordinates), v_normal (world normal), v_lightDir (towards the
// projector) and v_pos (world position).
attribute vec3 a_position;
attribute vec3 a_normal;
attribute vec2 a_texCoord0;
uniform mat4 u_camera;
uniform mat4 u_model;
uniform mat4 u_modelNormal;
uniform vec3 u_projectorPos;
varying vec2 v_texCoord;
varying vec3 v_normal;
varying vec3 v_lightDir;
varying vec3 v_pos;

void main() {
	vec4 pos = u_model * vec4(a_position, 1.0);
	v_pos = pos.xyz;
	v_texCoord = a_texCoord0;
	v_normal = normalize((u_modelNormal * vec4(a_normal, 0.0)).xyz);
	v_lightDir = u_projectorPos - pos.xyz;
	gl_Position = u_camera * pos;
}
