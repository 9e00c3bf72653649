precision mediump float;
uniform sampler2D u_Texture2D;
varying vec4 v_Color;
varying vec2 v_TexPosition;
varying vec2 v_Size;

void main() {
    // The brush tip's alpha shapes the stamp, faded over the last pixel of its edge; the stamp's
    // colour and opacity come with the vertex.
    vec2 edge = min(v_TexPosition, 1.0 - v_TexPosition) * v_Size;
    float feather = clamp(min(edge.x, edge.y), 0.0, 1.0);
    float alpha = texture2D(u_Texture2D, v_TexPosition).a * v_Color.a * feather;
    gl_FragColor = vec4(v_Color.rgb * alpha, alpha);
}
