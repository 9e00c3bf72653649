attribute vec2 a_Position;
attribute vec2 a_TexPosition;
uniform mat3 u_Matrix;
varying vec2 v_TexPosition;

void main() {
    v_TexPosition = a_TexPosition;
    gl_Position = vec4(u_Matrix * vec3(a_Position, 1.0), 1.0);
}
