in vec2 v_tex;

#if defined(SHADOW_CAST_TEXTURE) || defined(DIFFUSE_TEXTURE)
uniform sampler2D u_billboard_shadow_cast_texture;
#endif
#ifdef DISCARD_ALPHA_TEST
uniform float u_discard_alpha_test_threshold;
#endif

out vec4 fragColor;

void main() {
#if defined(SHADOW_CAST_TEXTURE) || defined(DIFFUSE_TEXTURE)
	// The shadow-cast texture, else the diffuse one, cuts the shape: texels under the threshold cast nothing.
	float alpha = texture(u_billboard_shadow_cast_texture, v_tex).a;
#ifdef DISCARD_ALPHA_TEST
	if (alpha < u_discard_alpha_test_threshold) discard;
#else
	if (alpha < 0.5) discard;
#endif
#endif
	// Depth 0..1 goes to red, the channel that shadow receivers read.
	fragColor = vec4(gl_FragCoord.z, 0.0, 0.0, 1.0);
}
