precision mediump float;
uniform sampler2D u_Texture2D;
varying vec2 v_TexPosition;

void main() {
    // The blur stamp's shape: its texture's alpha, premultiplied.
    vec4 color = texture2D(u_Texture2D, v_TexPosition);
    gl_FragColor = vec4(color.rgb * color.a, color.a);
}
