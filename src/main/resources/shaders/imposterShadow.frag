// Writes depth packed into RGBA, the way libGDX's depth shader does and its default shader reads it.
uniform sampler2DArray u_imposter_texture_array;
uniform float u_discard_alpha_test_threshold;

in vec2 v_tex;
flat in float v_layer;
in float v_depth;

out vec4 fragColor;

void main() {
	if (texture(u_imposter_texture_array, vec3(v_tex, v_layer)).a < u_discard_alpha_test_threshold) discard;
	vec4 depth = vec4(v_depth, fract(v_depth * 255.0), fract(v_depth * 65025.0), fract(v_depth * 16581375.0));
	fragColor = depth - depth.yzww * vec4(1.0 / 255.0, 1.0 / 255.0, 1.0 / 255.0, 0.0);
}
