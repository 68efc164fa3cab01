in vec2 v_tex;

#ifdef DIFFUSE_TEXTURE
uniform sampler2D u_diffuse_texture;
#endif
#ifdef NORMAL_TEXTURE
uniform sampler2D u_normal_texture;
// Already in the quad's own frame: x right, y up, z towards the viewer.
uniform vec3 u_light_direction_in_camera_space;
#endif
#ifdef DISCARD_ALPHA_TEST
uniform float u_discard_alpha_test_threshold;
#endif

out vec4 fragColor;

void main() {
#ifdef DIFFUSE_TEXTURE
	vec4 color = texture(u_diffuse_texture, v_tex);
#else
	vec4 color = vec4(1.0);
#endif
#ifdef NORMAL_TEXTURE
	vec3 normal = normalize(texture(u_normal_texture, v_tex).xyz * 2.0 - 1.0);
	color.rgb *= max(dot(normal, u_light_direction_in_camera_space), 0.0);
#endif
#ifdef DEBUG_MODE
	// Shows the whole quad: transparent parts turn magenta instead of being dropped or blended.
	color = vec4(mix(color.rgb, vec3(1.0, 0.0, 1.0), 1.0 - color.a), 1.0);
#elif defined(DISCARD_ALPHA_TEST)
	if (color.a < u_discard_alpha_test_threshold) discard;
#endif
	fragColor = color;
}
