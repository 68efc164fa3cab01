in vec3 a_center;
in vec3 a_offset;
in vec2 a_tex;
in float a_some;

uniform mat4 u_light_projection_view_matrix;
uniform mat4 u_model_matrix;
uniform vec3 u_camera_up;
uniform vec3 u_camera_right;
uniform vec3 u_camera_direction;

out vec2 v_tex;

void main() {
	// The quad spans the camera's right and up (made square to the view direction) around its centre;
	// z moves it along the view direction.
	vec3 direction = normalize(u_camera_direction);
	vec3 right = normalize(u_camera_right);
	vec3 up = normalize(u_camera_up - direction * dot(u_camera_up, direction));
	vec3 center = (u_model_matrix * vec4(a_center, 1.0)).xyz;
	v_tex = a_tex;
	gl_Position = u_light_projection_view_matrix * vec4(center + right * a_offset.x + up * a_offset.y + direction * a_offset.z, 1.0);
}
