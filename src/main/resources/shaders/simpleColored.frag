in vec3 v_position;
in vec3 v_normal;
in vec4 v_color;
in vec2 v_texCoord;
in vec4 v_light_position;

uniform sampler2D u_albedo_texture;
uniform sampler2D u_normal_texture;
uniform vec4 u_diffuse_color;
uniform vec4 u_ambient_color;
uniform vec4 u_emissive_color;
uniform vec3 u_inversed_light_direction;
uniform float u_light_intensity;
uniform float u_discard_alpha_test_threshold;
uniform sampler2D u_shadow_texture;
uniform vec2 u_shadow_texture_size;
uniform float u_shadow_bias;

out vec4 fragColor;

#ifdef RECEIVE_SHADOW
// 1 where the light reaches the fragment, 0 where the shadow map holds a nearer caster
float lit(vec2 uv, float depth) {
	return depth - u_shadow_bias > texture(u_shadow_texture, uv).r ? 0.0 : 1.0;
}

float visibility() {
	vec3 p = v_light_position.xyz / v_light_position.w * 0.5 + 0.5;
	if (p.z > 1.0) return 1.0;
#ifdef PCF_SHADOW
	vec2 texel = 1.0 / u_shadow_texture_size;
	float sum = 0.0;
	for (int x = -1; x <= 1; x++) {
		for (int y = -1; y <= 1; y++) {
			sum += lit(p.xy + vec2(x, y) * texel, p.z);
		}
	}
	return sum / 9.0;
#else
	return lit(p.xy, p.z);
#endif
}
#endif

void main() {
	vec4 color = v_color;
#ifdef DIFFUSE_COLOR
	color *= u_diffuse_color;
#endif
#ifdef DIFFUSE_TEXTURE
	vec4 texel = texture(u_albedo_texture, v_texCoord);
	color.rgb *= texel.rgb;
#ifdef ALPHA_BLEND_TEXTURE
	color.a *= texel.a;
#else
	// Without blending the texture's alpha only cuts out
	if (texel.a < u_discard_alpha_test_threshold) discard;
#endif
#endif
	if (color.a < u_discard_alpha_test_threshold) discard;

#ifdef RECEIVE_SHADOW
	float shadow = visibility();
#else
	float shadow = 1.0;
#endif

#ifdef CALCULATE_LIGHT
	vec3 normal = normalize(v_normal);
#ifdef NORMAL_TEXTURE
	// Tangent frame from screen-space derivatives, as the mesh carries no tangents
	vec3 dp1 = dFdx(v_position);
	vec3 dp2 = dFdy(v_position);
	vec2 duv1 = dFdx(v_texCoord);
	vec2 duv2 = dFdy(v_texCoord);
	vec3 dp2perp = cross(dp2, normal);
	vec3 dp1perp = cross(normal, dp1);
	vec3 tangent = dp2perp * duv1.x + dp1perp * duv2.x;
	vec3 bitangent = dp2perp * duv1.y + dp1perp * duv2.y;
	float scale = inversesqrt(max(dot(tangent, tangent), dot(bitangent, bitangent)) + 1e-12);
	vec3 mapped = texture(u_normal_texture, v_texCoord).xyz * 2.0 - 1.0;
	normal = normalize(mat3(tangent * scale, bitangent * scale, normal) * mapped);
#endif
	vec3 toLight = u_inversed_light_direction / max(length(u_inversed_light_direction), 1e-6);
	float diffuse = max(dot(normal, toLight), 0.0) * u_light_intensity * shadow;
	color.rgb *= u_ambient_color.rgb + vec3(diffuse);
#endif
	color.rgb += u_emissive_color.rgb;

#ifdef HDR_CORRECTION
	color.rgb = color.rgb / (color.rgb + vec3(1.0));
#endif
#ifdef GAMMA_CORRECTION
	color.rgb = pow(color.rgb, vec3(1.0 / 2.2));
#endif
#ifdef DEBUG_SHADOW
	color = vec4(vec3(shadow), 1.0);
#endif
	fragColor = color;
}
