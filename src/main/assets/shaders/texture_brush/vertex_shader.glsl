attribute vec2 a_Position;
attribute vec4 a_Color;
attribute vec2 a_TexPosition;
attribute float a_Width;
attribute float a_Height;
uniform mat3 u_Matrix;
varying vec4 v_Color;
varying vec2 v_TexPosition;
varying vec2 v_Size;

void main() {
    v_Color = a_Color;
    v_TexPosition = a_TexPosition;
    v_Size = vec2(a_Width, a_Height);
    gl_Position = vec4(u_Matrix * vec3(a_Position, 1.0), 1.0);
}
