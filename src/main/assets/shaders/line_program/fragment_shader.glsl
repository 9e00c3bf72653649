precision mediump float;
uniform vec4 u_Color;
uniform float u_Opacity;
uniform float u_RectWidth;
uniform float u_RectHeight;
varying vec2 v_Local;

void main() {
    // The strip runs from x 0 to 1 along the line, scaled by u_RectWidth; beyond the ends of the
    // line the caps are rounded.
    float along = v_Local.x * u_RectWidth;
    float halfHeight = u_RectHeight / 2.0;
    float outside = max(max(-along, along - u_RectWidth), 0.0);
    float alpha = u_Opacity * step(length(vec2(outside, v_Local.y)), halfHeight);
    gl_FragColor = vec4(u_Color.rgb * alpha, alpha);
}
