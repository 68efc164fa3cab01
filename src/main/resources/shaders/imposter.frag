// shadowMapFlag changes nothing here: ImposterShader binds no shadow map to sample.
uniform sampler2DArray u_imposter_texture_array;
uniform float u_discard_alpha_test_threshold;

in vec2 v_tex;
flat in float v_layer;

out vec4 fragColor;

void main() {
	// Baked colour is premultiplied by alpha, as the blending (ONE, ONE_MINUS_SRC_ALPHA) expects.
	vec4 color = texture(u_imposter_texture_array, vec3(v_tex, v_layer));
	if (color.a < u_discard_alpha_test_threshold) discard;
	fragColor = color;
}
