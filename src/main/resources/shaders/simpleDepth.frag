in float v_depth;

out vec4 fragColor;

void main() {
	fragColor = vec4(v_depth, 0.0, 0.0, 1.0);
}
