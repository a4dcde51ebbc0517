#version 450 core
// Depth only: the depth attachment is written by the fixed-function stage.

void main() {
}
