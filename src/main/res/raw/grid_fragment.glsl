// The cloth, with a darker line every 10 units.
precision mediump float;

varying vec4 v_Color;
varying vec3 v_Grid;

void main() {
    vec2 cell = fract(v_Grid.xz / 10.0);
    float line = max(step(0.97, cell.x), step(0.97, cell.y));
    gl_FragColor = vec4(v_Color.rgb * (1.0 - 0.4 * line), v_Color.a);
}
