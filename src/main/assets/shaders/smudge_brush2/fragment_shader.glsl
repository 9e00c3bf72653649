precision mediump float;
uniform sampler2D u_SrcTexture;
uniform vec2 u_WindowSize;
varying vec2 v_Flow;

void main() {
    // Each pixel takes the colour from where the stroke came from: its position less the flow.
    vec2 from = (gl_FragCoord.xy - v_Flow) / u_WindowSize;
    gl_FragColor = texture2D(u_SrcTexture, from);
}
