package dev.valvovik.engine.shader;

/** Notification that one or more shader modules were recompiled. */
public record ShaderReloadEvent(int recompiledShaders) {}
