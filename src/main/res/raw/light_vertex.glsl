// The floor: lit by u_LightPos (eye space); its world position goes on for the grid.
uniform mat4 u_Model;
uniform mat4 u_MVMatrix;
uniform mat4 u_MVP;
uniform vec3 u_LightPos;

attribute vec4 a_Position;
attribute vec3 a_Normal;
attribute vec4 a_Color;

varying vec4 v_Color;
varying vec3 v_Grid;

void main() {
    vec3 position = vec3(u_MVMatrix * a_Position);
    vec3 normal = normalize(vec3(u_MVMatrix * vec4(a_Normal, 0.0)));
    float light = max(dot(normal, normalize(u_LightPos - position)), 0.5);
    v_Color = vec4(a_Color.rgb * light, a_Color.a);
    v_Grid = vec3(u_Model * a_Position);
    gl_Position = u_MVP * a_Position;
}
