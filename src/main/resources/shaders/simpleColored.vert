in vec3 a_position;
#ifdef CALCULATE_LIGHT
in vec3 a_normal;
#endif
#ifdef VERTEX_COLOR
in vec4 a_color;
#endif
#if defined(DIFFUSE_TEXTURE) || defined(NORMAL_TEXTURE)
in vec2 a_texCoord0;
#endif

uniform mat4 u_model_matrix;
uniform mat3 u_normal_matrix;
uniform mat4 u_projection_view_matrix;
uniform mat4 u_light_projection_view_matrix;

out vec3 v_position;
out vec3 v_normal;
out vec4 v_color;
out vec2 v_texCoord;
out vec4 v_light_position;

void main() {
	vec4 position = u_model_matrix * vec4(a_position, 1.0);
	v_position = position.xyz;
#ifdef CALCULATE_LIGHT
	v_normal = u_normal_matrix * a_normal;
#else
	v_normal = vec3(0.0, 0.0, 1.0);
#endif
#ifdef VERTEX_COLOR
	v_color = a_color;
#else
	v_color = vec4(1.0);
#endif
#if defined(DIFFUSE_TEXTURE) || defined(NORMAL_TEXTURE)
	v_texCoord = a_texCoord0;
#else
	v_texCoord = vec2(0.0);
#endif
	v_light_position = u_light_projection_view_matrix * position;
	gl_Position = u_projection_view_matrix * position;
}
