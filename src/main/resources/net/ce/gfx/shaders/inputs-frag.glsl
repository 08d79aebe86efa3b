// Put before the fragment shaders of the lit and proj vertex programs: precision, the texture and
// what the vertex program hands on.
#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_texture;
varying vec2 v_texCoord;
varying vec3 v_normal;
varying vec3 v_pos;
