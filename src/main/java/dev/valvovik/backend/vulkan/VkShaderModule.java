package dev.valvovik.backend.vulkan;

import dev.valvovik.hgfx.GfxShaderCompileException;
import dev.valvovik.hgfx.GfxShaderModule;
import dev.valvovik.hgfx.GfxShaderStage;
import dev.valvovik.hgfx.GfxVertexAttribute;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.List;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.shaderc.Shaderc;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkShaderModuleCreateInfo;

/**
 * {@link GfxShaderModule} that compiles GLSL to SPIR-V through {@code shaderc}
 * at construction time and stores the resulting {@code VkShaderModule}. Shader
 * reflection for vertex inputs is not performed and returns an empty list.
 */
final class VkShaderModule extends VkResource implements GfxShaderModule {

    private final String source;
    private final GfxShaderStage stage;
    private final ByteBuffer spirv;
    private long shaderModule;

    VkShaderModule(VulkanDevice device, String source, GfxShaderStage stage) {
        super(device);
        this.source = source;
        this.stage = stage;
        // The SPIR-V is compiled before the Vulkan module is created, so a compile error throws
        // GfxShaderCompileException and no device handle is made.
        this.spirv = compile(source, stage);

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

    long handle() {
        return shaderModule;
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
        // The zero check and reset make a second free() skip the Vulkan destroy.
        if (shaderModule != 0L) {
            VK10.vkDestroyShaderModule(device().device(), shaderModule, null);
            shaderModule = 0L;
        }
        // The SPIR-V copy is freed unconditionally, unlike the module handle.
        MemoryUtil.memFree(spirv);
    }
}
