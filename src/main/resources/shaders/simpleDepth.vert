// Depth pass: u_light_model_matrix is the light camera's projection-view times the world transform.
in vec3 a_position;

uniform mat4 u_light_model_matrix;

out float v_depth;

void main() {
	gl_Position = u_light_model_matrix * vec4(a_position, 1.0);
	// Light-space depth in 0..1, as the receivers compute it
	v_depth = gl_Position.z / gl_Position.w * 0.5 + 0.5;
}
