package dev.valvovik.backend.vulkan;

import dev.valvovik.hgfx.GfxShaderCompileException;
import dev.valvovik.hgfx.GfxShaderModule;
import dev.valvovik.hgfx.GfxShaderStage;
import dev.valvovik.hgfx.GfxVertexAttribute;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.shaderc.Shaderc;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkShaderModuleCreateInfo;

/**
 * {@link GfxShaderModule} that compiles GLSL to SPIR-V through {@code shaderc}
 * at construction time and stores the resulting {@code VkShaderModule}. Shader
 * reflection for vertex inputs is not performed and returns an empty list; the
 * descriptor bindings (samplers and uniform blocks) are read from the SPIR-V.
 */
final class VkShaderModule extends VkResource implements GfxShaderModule {

    /**
     * A combined image sampler ({@code offsets} null) or uniform block ({@code offsets} by member
     * name, {@code size} in bytes) at {@code binding} of descriptor set 0.
     */
    record Binding(int binding, Map<String, Integer> offsets, int size) { }

    private static final int OP_MEMBER_NAME = 6;
    private static final int OP_TYPE_POINTER = 32;
    private static final int OP_VARIABLE = 59;
    private static final int OP_DECORATE = 71;
    private static final int OP_MEMBER_DECORATE = 72;
    private static final int DECORATION_BINDING = 33;
    private static final int DECORATION_OFFSET = 35;
    private static final int STORAGE_UNIFORM_CONSTANT = 0;
    private static final int STORAGE_UNIFORM = 2;
    /** The largest member (a mat4) past a block's last member offset. */
    private static final int MAX_MEMBER_SIZE = 64;

    private final String source;
    private final GfxShaderStage stage;
    private final ByteBuffer spirv;
    private final List<Binding> bindings;
    private long shaderModule;

    VkShaderModule(VulkanDevice device, String source, GfxShaderStage stage) {
        super(device);
        this.source = source;
        this.stage = stage;
        // The SPIR-V is compiled before the Vulkan module is created, so a compile error throws
        // GfxShaderCompileException and no device handle is made.
        this.spirv = compile(source, stage);
        this.bindings = reflect(spirv);

        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkShaderModuleCreateInfo createInfo = VkShaderModuleCreateInfo.calloc(stack);
            createInfo.sType(VK10.VK_STRUCTURE_TYPE_SHADER_MODULE_CREATE_INFO);
            // pCode takes its size from the buffer's remaining bytes, which is why compile returns
            // a flipped buffer positioned at zero.
            createInfo.pCode(spirv);
            LongBuffer buf = stack.mallocLong(1);
            VulkanException.check(VK10.vkCreateShaderModule(device.device(), createInfo, null, buf), "vkCreateShaderModule");
            shaderModule = buf.get(0);
        }
    }

    /**
     * Maps the stage to a shaderc kind, compiles with entry point "main" and returns a buffer
     * owned by this object; it is freed in free().
     */
    private static ByteBuffer compile(String source, GfxShaderStage stage) {
        int shaderc = switch (stage) {
            case VERTEX -> Shaderc.shaderc_vertex_shader;
            case FRAGMENT -> Shaderc.shaderc_fragment_shader;
            case COMPUTE -> Shaderc.shaderc_compute_shader;
        };
        long compiler = Shaderc.shaderc_compiler_initialize();
        if (compiler == 0L) {
            throw new GfxShaderCompileException("shaderc_compiler_initialize failed", source, stage);
        }
        try {
            // The last argument is 0L, so no compile options are passed and shaderc defaults
            // apply.
            long result = Shaderc.shaderc_compile_into_spv(compiler, source, shaderc, "hero-renderer", "main", 0L);
            int status = Shaderc.shaderc_result_get_compilation_status(result);
            if (status != Shaderc.shaderc_compilation_status_success) {
                String error = Shaderc.shaderc_result_get_error_message(result);
                // The result is released before throwing because the finally block releases only
                // the compiler.
                Shaderc.shaderc_result_release(result);
                throw new GfxShaderCompileException(error, source, stage);
            }
            ByteBuffer spv = Shaderc.shaderc_result_get_bytes(result);
            // The bytes are copied out of shaderc's result because that memory is released just
            // below, while the copy must outlive this call.
            ByteBuffer copy = MemoryUtil.memAlloc(spv.capacity());
            copy.put(spv);
            copy.flip();
            Shaderc.shaderc_result_release(result);
            return copy;
        } finally {
            // Runs on both success and failure, so each call creates and releases its own
            // compiler.
            Shaderc.shaderc_compiler_release(compiler);
        }
    }

    /**
     * Reads the bound variables from the SPIR-V words: decorations, member names and pointer types
     * come before the global variables in a module, so one pass over the instructions suffices.
     */
    private static List<Binding> reflect(ByteBuffer spirv) {
        IntBuffer words = spirv.duplicate().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        Map<Integer, Integer> bindingOf = new HashMap<>();
        Map<Integer, Integer> pointee = new HashMap<>();
        Map<Integer, Map<Integer, String>> memberNames = new HashMap<>();
        Map<Integer, Map<Integer, Integer>> memberOffsets = new HashMap<>();
        List<Binding> result = new ArrayList<>();
        // Words 0-4 are the header; each instruction's first word holds its length and opcode.
        for (int i = 5; i < words.limit(); i += words.get(i) >>> 16) {
            int op = words.get(i) & 0xFFFF;
            if (op == OP_MEMBER_NAME) {
                memberNames.computeIfAbsent(words.get(i + 1), k -> new HashMap<>())
                        .put(words.get(i + 2), string(spirv, (i + 3) * 4));
            } else if (op == OP_DECORATE && words.get(i + 2) == DECORATION_BINDING) {
                bindingOf.put(words.get(i + 1), words.get(i + 3));
            } else if (op == OP_MEMBER_DECORATE && words.get(i + 3) == DECORATION_OFFSET) {
                memberOffsets.computeIfAbsent(words.get(i + 1), k -> new HashMap<>())
                        .put(words.get(i + 2), words.get(i + 4));
            } else if (op == OP_TYPE_POINTER) {
                pointee.put(words.get(i + 1), words.get(i + 3));
            } else if (op == OP_VARIABLE && bindingOf.containsKey(words.get(i + 2))) {
                int binding = bindingOf.get(words.get(i + 2));
                if (words.get(i + 3) == STORAGE_UNIFORM_CONSTANT) {
                    result.add(new Binding(binding, null, 0));
                } else if (words.get(i + 3) == STORAGE_UNIFORM) {
                    int block = pointee.get(words.get(i + 1));
                    Map<String, Integer> offsets = new HashMap<>();
                    int size = 0;
                    for (Map.Entry<Integer, Integer> member : memberOffsets.getOrDefault(block, Map.of()).entrySet()) {
                        offsets.put(memberNames.get(block).get(member.getKey()), member.getValue());
                        size = Math.max(size, member.getValue() + MAX_MEMBER_SIZE);
                    }
                    result.add(new Binding(binding, offsets, size));
                }
            }
        }
        return List.copyOf(result);
    }

    /** A SPIR-V literal string: UTF-8 bytes from {@code offset} up to a zero byte. */
    private static String string(ByteBuffer spirv, int offset) {
        int end = offset;
        while (spirv.get(end) != 0) {
            end++;
        }
        byte[] bytes = new byte[end - offset];
        spirv.get(offset, bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    long handle() {
        return shaderModule;
    }

    List<Binding> bindings() {
        return bindings;
    }

    ByteBuffer spirv() {
        return spirv;
    }

    @Override
    public GfxShaderStage stage() {
        return stage;
    }

    @Override
    public String source() {
        return source;
    }

    @Override
    public List<GfxVertexAttribute> reflectedInputs() {
        return List.of();
    }

    @Override
    void free() {
        // The zero check and reset make a second free() skip the Vulkan destroy and the free of
        // the SPIR-V copy (a pipeline releases its shaders after the device may have freed them).
        if (shaderModule != 0L) {
            VK10.vkDestroyShaderModule(device().device(), shaderModule, null);
            shaderModule = 0L;
            MemoryUtil.memFree(spirv);
        }
    }
}
