// A camera-facing quad per particle showing the baked frame nearest the view direction. Angles follow
// SphericalCoordinated (Z up), measured from the particle toward the camera; layers are ordered
// vertical frame * horizontal frames + horizontal frame.
struct RangeInfo {
	float lastFrame;
	float minAngle;
	float maxAngle;
};

in vec3 a_position;
in vec2 a_offset;
in vec2 a_tex;
in float a_some;

uniform mat4 u_projection_view_transposed;
uniform vec3 u_camera_position;
uniform float u_time;
uniform float u_wind_strength;
uniform RangeInfo u_vertical;
uniform RangeInfo u_horizontal;

out vec2 v_tex;
flat out float v_layer;

const float PI = 3.14159265;

float nearestFrame(RangeInfo range, float angle) {
	if (range.lastFrame <= 0.0) return 0.0;
	float t = (angle - range.minAngle) / (range.maxAngle - range.minAngle) * range.lastFrame;
	return clamp(floor(t + 0.5), 0.0, range.lastFrame);
}

void main() {
	vec3 toCamera = normalize(u_camera_position - a_position);
	vec3 right = normalize(cross(vec3(0.0, 0.0, 1.0), toCamera));
	vec3 up = cross(toCamera, right);

	// The azimuth is taken within half a turn of the range's middle, so one outside the range goes to the nearer end.
	float middle = (u_horizontal.minAngle + u_horizontal.maxAngle) * 0.5;
	float azimuth = middle + mod(atan(toCamera.y, toCamera.x) - middle + PI, 2.0 * PI) - PI;
	float h = nearestFrame(u_horizontal, azimuth);
	float v = nearestFrame(u_vertical, asin(toCamera.z));
	v_layer = v * (u_horizontal.lastFrame + 1.0) + h;

	v_tex = a_tex;

	// Wind sways the top of the quad; a_some shifts the phase.
	float sway = sin(u_time + a_some + a_position.x + a_position.y) * u_wind_strength * a_tex.y;
	vec3 position = a_position + right * (a_offset.x + sway) + up * a_offset.y;
	gl_Position = u_projection_view_transposed * vec4(position, 1.0);
}
