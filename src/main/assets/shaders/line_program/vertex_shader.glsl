attribute vec2 a_Position;
uniform mat3 u_Matrix;
varying vec2 v_Local;

void main() {
    // position inside the stroke strip, for the rounded ends
    v_Local = a_Position;
    gl_Position = vec4(u_Matrix * vec3(a_Position, 1.0), 1.0);
}
