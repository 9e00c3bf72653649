precision mediump float;
uniform sampler2D u_TextureOld;
uniform sampler2D u_TextureNew;
uniform vec2 u_StartPos;
uniform float u_MaxRadius;
uniform float u_Progress;
varying vec2 v_TexPosition;

void main() {
    // The fill spreads as a circle from the tapped point: inside the radius reached so far the
    // filled layer shows, outside it the layer as it was.
    float reached = step(distance(gl_FragCoord.xy, u_StartPos), u_MaxRadius * u_Progress);
    gl_FragColor = mix(texture2D(u_TextureOld, v_TexPosition), texture2D(u_TextureNew, v_TexPosition), reached);
}
