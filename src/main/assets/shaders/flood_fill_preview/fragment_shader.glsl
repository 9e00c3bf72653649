precision mediump float;
uniform sampler2D u_Texture2D;
uniform sampler2D u_Mask;
uniform sampler2D u_Pattern;
uniform vec4 u_BaseColor;
uniform vec4 u_FillColor;
uniform vec2 u_StartPos;
uniform vec2 u_PatternScale;
uniform vec2 u_PatternOffset;
uniform float u_MaxRadius;
uniform float u_Opacity;
uniform float u_Hardness;
uniform float u_Tolerance;
uniform int u_TileFill;
varying vec2 v_TexPosition;

void main() {
    // Pixels whose colour lies within the tolerance of the base colour are filled, with the fill
    // colour or the tiled pattern; the hardness softens the fill towards its outer radius.
    vec4 current = texture2D(u_Texture2D, v_TexPosition);
    float inRange = step(distance(current, u_BaseColor), u_Tolerance) * texture2D(u_Mask, v_TexPosition).a;
    float edge = smoothstep(u_MaxRadius * u_Hardness, u_MaxRadius, distance(gl_FragCoord.xy, u_StartPos));
    vec4 fill = u_TileFill == 1 ? texture2D(u_Pattern, v_TexPosition * u_PatternScale + u_PatternOffset) : u_FillColor;
    float alpha = inRange * u_Opacity * (1.0 - edge);
    gl_FragColor = mix(current, fill, alpha);
}
