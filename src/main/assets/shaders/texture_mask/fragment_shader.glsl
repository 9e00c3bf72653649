precision mediump float;
uniform sampler2D u_SrcTexture;
uniform sampler2D u_DstTexture;
uniform sampler2D u_MaskTexture;
uniform vec2 u_WindowSize;
varying vec2 v_TexPosition;

void main() {
    // Where the mask is opaque the source shows, elsewhere the destination.
    vec2 screen = gl_FragCoord.xy / u_WindowSize;
    float mask = texture2D(u_MaskTexture, v_TexPosition).a;
    gl_FragColor = mix(texture2D(u_DstTexture, screen), texture2D(u_SrcTexture, screen), mask);
}
