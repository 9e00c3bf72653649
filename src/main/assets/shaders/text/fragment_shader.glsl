precision mediump float;
uniform sampler2D u_TextureUnit;
uniform vec4 u_Color;
varying vec2 v_TexPosition;

void main() {
    // The rendered text's alpha, in the text colour, premultiplied.
    float alpha = texture2D(u_TextureUnit, v_TexPosition).a * u_Color.a;
    gl_FragColor = vec4(u_Color.rgb * alpha, alpha);
}
