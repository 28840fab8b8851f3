// The sky box. It is unlit, so a_Normal, a_Color, u_Model, u_MVMatrix and u_LightPos go unused.
uniform mat4 u_Model;
uniform mat4 u_MVMatrix;
uniform mat4 u_MVP;
uniform vec3 u_LightPos;

attribute vec4 a_Position;
attribute vec3 a_Normal;
attribute vec4 a_Color;
attribute vec3 a_TexCoordinate;

varying vec3 v_TexCoordinate;

void main() {
    v_TexCoordinate = a_TexCoordinate;
    gl_Position = u_MVP * a_Position;
}
