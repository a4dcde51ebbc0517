/*
 * Turns two shader modules, a vertex layout and a fixed-function state into a Vulkan graphics
 * pipeline, and hands its handles and uniform data to the command-recording code. The constructor
 * runs in a fixed order. It first builds the descriptor set layout, which also fills the uniform
 * block and sampler lists from the shaders' bindings, then the pipeline layout over it, then a
 * one-attachment render pass, then the pipeline against that pass. Other passes go through
 * handle(long, int), which builds and caches one variant per pass handle. setUniform fills the CPU
 * copies the uniform list exposes, and free() tears everything down and releases the shaders.
 */
package dev.valvovik.backend.vulkan;

import dev.valvovik.hgfx.GfxGraphicsPipeline;
import dev.valvovik.hgfx.GfxGraphicsState;
import dev.valvovik.hgfx.GfxShaderModule;
import dev.valvovik.hgfx.GfxVertexAttribute;
import dev.valvovik.hgfx.GfxVertexLayout;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkAttachmentDescription;
import org.lwjgl.vulkan.VkAttachmentReference;
import org.lwjgl.vulkan.VkDescriptorSetLayoutBinding;
import org.lwjgl.vulkan.VkDescriptorSetLayoutCreateInfo;
import org.lwjgl.vulkan.VkGraphicsPipelineCreateInfo;
import org.lwjgl.vulkan.VkPipelineColorBlendAttachmentState;
import org.lwjgl.vulkan.VkPipelineColorBlendStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineDepthStencilStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineDynamicStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineInputAssemblyStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineLayoutCreateInfo;
import org.lwjgl.vulkan.VkPipelineMultisampleStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineRasterizationStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineShaderStageCreateInfo;
import org.lwjgl.vulkan.VkPipelineVertexInputStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineViewportStateCreateInfo;
import org.lwjgl.vulkan.VkRect2D;
import org.lwjgl.vulkan.VkRenderPassCreateInfo;
import org.lwjgl.vulkan.VkSubpassDescription;
import org.lwjgl.vulkan.VkVertexInputAttributeDescription;
import org.lwjgl.vulkan.VkVertexInputBindingDescription;
import org.lwjgl.vulkan.VkViewport;

import static org.lwjgl.vulkan.VK10.*;

/**
 * Owns a pipeline together with its layout and render pass. All three are created in the
 * constructor and destroyed together in free(). A render pass with other attachments gets its own
 * copy of the pipeline on first use ({@link #handle(long, int)}), built from the same shaders.
 *
 * <p>The pipeline layout holds one descriptor set: the shaders' samplers and uniform blocks at
 * their bindings. Named uniforms are written into a CPU-side copy of each block that declares
 * them; the command buffer hands that copy to the shaders at each draw.
 */
final class VkGraphicsPipeline extends VkResource implements GfxGraphicsPipeline {

    /** A uniform block of one of the shaders and the values last set for its members. */
    record UniformBlock(VkShaderModule.Binding binding, ByteBuffer data) { }

    private final GfxVertexLayout vertexLayout;
    private final GfxGraphicsState state;
    private final VkShaderModule vertexShader;
    private final VkShaderModule fragmentShader;
    /**
     * Holds one entry per uniform block per shader. A block that both shaders declare appears
     * twice, each entry with its own CPU copy, and setUniform writes both.
     */
    private final List<UniformBlock> uniformBlocks = new ArrayList<>();
    /**
     * Binding numbers of the shaders' samplers, in shader order; a sampler declared in both
     * shaders is listed twice.
     */
    private final List<Integer> samplerBindings = new ArrayList<>();
    /**
     * Pipeline variants keyed by render pass handle; computeIfAbsent on the concurrent map builds
     * each variant at most once.
     */
    private final Map<Long, Long> variants = new ConcurrentHashMap<>();
    /**
     * These four handles are set once in the constructor and zeroed by free(), whose null checks
     * make a second call do nothing.
     */
    private long pipeline;
    private long setLayout;
    private long layout;
    private long renderPass;

    VkGraphicsPipeline(
            VulkanDevice device,
            GfxShaderModule vertexShader,
            GfxShaderModule fragmentShader,
            GfxVertexLayout vertexLayout,
            GfxGraphicsState state) {
        super(device);
        this.vertexLayout = vertexLayout;
        this.state = state;
        // The shaders are kept (and acquired) so that later render passes can get their variant.
        // The casts require both modules to be VkShaderModule instances.
        this.vertexShader = (VkShaderModule) vertexShader;
        this.fragmentShader = (VkShaderModule) fragmentShader;
        // The acquires keep both modules alive for as long as variants may be built; free()
        // releases them.
        vertexShader.acquire();
        fragmentShader.acquire();

        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The order matters: createPipelineLayout reads setLayout and createPipeline reads
            // layout, so each must already be set.
            this.setLayout = createSetLayout(device, stack);
            this.layout = createPipelineLayout(device, stack);
            this.renderPass = createRenderPass(device, stack);
            // One colour attachment, matching the render pass just created.
            this.pipeline = createPipeline(device, stack, renderPass, 1);
        }
    }

    /**
     * One binding per sampler and uniform block of the two shaders; a binding both shaders declare
     * is visible to both stages.
     */
    private long createSetLayout(VulkanDevice device, MemoryStack stack) {
        // Keyed by binding number. The TreeMap keeps the bindings in ascending order, and each
        // value holds the descriptor type and the OR of the stages that use it.
        Map<Integer, int[]> typeAndStages = new TreeMap<>();
        for (VkShaderModule shader : List.of(vertexShader, fragmentShader)) {
            int stage = shader == vertexShader ? VK_SHADER_STAGE_VERTEX_BIT : VK_SHADER_STAGE_FRAGMENT_BIT;
            for (VkShaderModule.Binding binding : shader.bindings()) {
                // A binding without member offsets is taken as a sampler, and one with offsets as
                // a uniform block.
                int type = binding.offsets() == null
                        ? VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER : VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER;
                // The type comes from the first shader to declare the binding, and each shader ORs
                // in its own stage. A block at binding 0 in both shaders ends as UNIFORM_BUFFER
                // with VERTEX | FRAGMENT.
                typeAndStages.computeIfAbsent(binding.binding(), b -> new int[]{type, 0})[1] |= stage;
                if (binding.offsets() == null) {
                    samplerBindings.add(binding.binding());
                } else {
                    // The CPU copy has the block's size in native byte order and starts
                    // zero-filled, so members never set read as zero.
                    ByteBuffer data = ByteBuffer.allocate(binding.size()).order(ByteOrder.nativeOrder());
                    uniformBlocks.add(new UniformBlock(binding, data));
                }
            }
        }
        // One entry per distinct binding. get() advances the buffer position, and flip() below
        // rewinds it so that all entries are passed.
        VkDescriptorSetLayoutBinding.Buffer bindings = VkDescriptorSetLayoutBinding.calloc(typeAndStages.size(), stack);
        for (Map.Entry<Integer, int[]> entry : typeAndStages.entrySet()) {
            bindings.get().binding(entry.getKey()).descriptorType(entry.getValue()[0])
                    .descriptorCount(1).stageFlags(entry.getValue()[1]);
        }
        VkDescriptorSetLayoutCreateInfo createInfo = VkDescriptorSetLayoutCreateInfo.calloc(stack);
        createInfo.sType(VK_STRUCTURE_TYPE_DESCRIPTOR_SET_LAYOUT_CREATE_INFO);
        createInfo.pBindings(bindings.flip());
        LongBuffer buf = stack.mallocLong(1);
        VulkanException.check(
                vkCreateDescriptorSetLayout(device.device(), createInfo, null, buf), "vkCreateDescriptorSetLayout");
        return buf.get(0);
    }

    /**
     * The layout declares the one descriptor set and no push constant ranges.
     */
    private long createPipelineLayout(VulkanDevice device, MemoryStack stack) {
        VkPipelineLayoutCreateInfo createInfo = VkPipelineLayoutCreateInfo.calloc(stack);
        createInfo.sType(VK_STRUCTURE_TYPE_PIPELINE_LAYOUT_CREATE_INFO);
        // The single set layout becomes set 0.
        createInfo.pSetLayouts(stack.longs(setLayout));
        LongBuffer buf = stack.mallocLong(1);
        VulkanException.check(
                vkCreatePipelineLayout(device.device(), createInfo, null, buf), "vkCreatePipelineLayout");
        return buf.get(0);
    }

    /**
     * The render pass depends on no field. It has one attachment in the present format, cleared on
     * load and stored, and one subpass that writes it. There is no depth attachment and no
     * explicit subpass dependency.
     */
    private static long createRenderPass(VulkanDevice device, MemoryStack stack) {
        VkAttachmentDescription.Buffer colorAttachment = VkAttachmentDescription.calloc(1, stack);
        colorAttachment.format(VkFormat.presentFormat());
        colorAttachment.samples(VK_SAMPLE_COUNT_1_BIT);
        colorAttachment.loadOp(VK_ATTACHMENT_LOAD_OP_CLEAR);
        colorAttachment.storeOp(VK_ATTACHMENT_STORE_OP_STORE);
        // An UNDEFINED initial layout lets earlier contents be discarded, which fits the clear on
        // load.
        colorAttachment.initialLayout(VK_IMAGE_LAYOUT_UNDEFINED);
        colorAttachment.finalLayout(VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL);

        VkAttachmentReference.Buffer colorRef = VkAttachmentReference.calloc(1, stack);
        colorRef.attachment(0);
        colorRef.layout(VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL);

        VkSubpassDescription.Buffer subpass = VkSubpassDescription.calloc(1, stack);
        subpass.pipelineBindPoint(VK_PIPELINE_BIND_POINT_GRAPHICS);
        subpass.colorAttachmentCount(1);
        subpass.pColorAttachments(colorRef);

        VkRenderPassCreateInfo createInfo = VkRenderPassCreateInfo.calloc(stack);
        createInfo.sType(VK_STRUCTURE_TYPE_RENDER_PASS_CREATE_INFO);
        createInfo.pAttachments(colorAttachment);
        createInfo.pSubpasses(subpass);

        LongBuffer buf = stack.mallocLong(1);
        VulkanException.check(vkCreateRenderPass(device.device(), createInfo, null, buf), "vkCreateRenderPass");
        return buf.get(0);
    }

    /**
     * Used both for this pipeline's own pass and for each variant; colorCount sets how many blend
     * attachment states are passed.
     */
    private long createPipeline(VulkanDevice device, MemoryStack stack, long renderPass, int colorCount) {
        // Two stages, vertex then fragment, both entering at "main".
        VkPipelineShaderStageCreateInfo.Buffer stages = VkPipelineShaderStageCreateInfo.calloc(2, stack);

        stages.get(0).sType(VK_STRUCTURE_TYPE_PIPELINE_SHADER_STAGE_CREATE_INFO);
        stages.get(0).stage(VK_SHADER_STAGE_VERTEX_BIT);
        stages.get(0).module(vertexShader.handle());
        stages.get(0).pName(stack.UTF8("main"));

        stages.get(1).sType(VK_STRUCTURE_TYPE_PIPELINE_SHADER_STAGE_CREATE_INFO);
        stages.get(1).stage(VK_SHADER_STAGE_FRAGMENT_BIT);
        stages.get(1).module(fragmentShader.handle());
        stages.get(1).pName(stack.UTF8("main"));

        // One interleaved vertex buffer at binding 0, with the layout's attributes.
        VkVertexInputBindingDescription.Buffer vertexBinding = VkVertexInputBindingDescription.calloc(1, stack);
        vertexBinding.binding(0);
        // Every attribute reads binding 0 at its own offset within each stride-sized vertex.
        vertexBinding.stride(vertexLayout.stride());
        vertexBinding.inputRate(VK_VERTEX_INPUT_RATE_VERTEX);
        VkVertexInputAttributeDescription.Buffer attributes =
                VkVertexInputAttributeDescription.calloc(vertexLayout.attributes().size(), stack);
        for (GfxVertexAttribute attribute : vertexLayout.attributes()) {
            // get() advances one element per attribute, and flip() below limits the buffer to the
            // elements written.
            attributes.get().set(attribute.location(), 0, VkFormat.toVk(attribute.format()), attribute.offset());
        }
        VkPipelineVertexInputStateCreateInfo vertexInput =
                VkPipelineVertexInputStateCreateInfo.calloc(stack);
        vertexInput.sType(VK_STRUCTURE_TYPE_PIPELINE_VERTEX_INPUT_STATE_CREATE_INFO);
        vertexInput.pVertexBindingDescriptions(vertexBinding);
        vertexInput.pVertexAttributeDescriptions(attributes.flip());

        VkPipelineInputAssemblyStateCreateInfo inputAssembly =
                VkPipelineInputAssemblyStateCreateInfo.calloc(stack);
        inputAssembly.sType(VK_STRUCTURE_TYPE_PIPELINE_INPUT_ASSEMBLY_STATE_CREATE_INFO);
        inputAssembly.topology(VK_PRIMITIVE_TOPOLOGY_TRIANGLE_LIST);

        // Zero-filled placeholders. This fixes the counts at one viewport and one scissor, while
        // their values are dynamic state set while recording.
        VkViewport.Buffer viewport = VkViewport.calloc(1, stack);
        VkRect2D.Buffer scissor = VkRect2D.calloc(1, stack);

        VkPipelineViewportStateCreateInfo viewportState =
                VkPipelineViewportStateCreateInfo.calloc(stack);
        viewportState.sType(VK_STRUCTURE_TYPE_PIPELINE_VIEWPORT_STATE_CREATE_INFO);
        viewportState.pViewports(viewport);
        viewportState.pScissors(scissor);

        VkPipelineRasterizationStateCreateInfo raster =
                VkPipelineRasterizationStateCreateInfo.calloc(stack);
        raster.sType(VK_STRUCTURE_TYPE_PIPELINE_RASTERIZATION_STATE_CREATE_INFO);
        raster.polygonMode(VK_POLYGON_MODE_FILL);
        // Counter-clockwise winding in the engine's (OpenGL) clip space counts as front-facing;
        // Vulkan's framebuffer y points down, so that winding reaches the rasterizer clockwise.
        raster.cullMode(switch (state.cullMode()) {
            case NONE -> VK_CULL_MODE_NONE;
            case BACK -> VK_CULL_MODE_BACK_BIT;
            case FRONT -> VK_CULL_MODE_FRONT_BIT;
        });
        raster.frontFace(VK_FRONT_FACE_CLOCKWISE);
        raster.lineWidth(1.0f);

        VkPipelineMultisampleStateCreateInfo multisample =
                VkPipelineMultisampleStateCreateInfo.calloc(stack);
        multisample.sType(VK_STRUCTURE_TYPE_PIPELINE_MULTISAMPLE_STATE_CREATE_INFO);
        multisample.rasterizationSamples(VK_SAMPLE_COUNT_1_BIT);

        VkPipelineColorBlendAttachmentState.Buffer colorBlend =
                VkPipelineColorBlendAttachmentState.calloc(Math.max(1, colorCount), stack);
        // Setters on the buffer fill element 0, its current position, which the loop below copies
        // to the others.
        colorBlend.colorWriteMask(
                VK_COLOR_COMPONENT_R_BIT
                        | VK_COLOR_COMPONENT_G_BIT
                        | VK_COLOR_COMPONENT_B_BIT
                        | VK_COLOR_COMPONENT_A_BIT);
        colorBlend.blendEnable(state.blendingEnabled());
        // Straight alpha blending. A red fragment with alpha 0.25 over white gives 1·0.25 + 1·0.75
        // = 1 for red and 0·0.25 + 1·0.75 = 0.75 for green and blue, while the result alpha is
        // 0.25 + dstAlpha·0.75.
        colorBlend.srcColorBlendFactor(VK_BLEND_FACTOR_SRC_ALPHA);
        colorBlend.dstColorBlendFactor(VK_BLEND_FACTOR_ONE_MINUS_SRC_ALPHA);
        colorBlend.colorBlendOp(VK_BLEND_OP_ADD);
        colorBlend.srcAlphaBlendFactor(VK_BLEND_FACTOR_ONE);
        colorBlend.dstAlphaBlendFactor(VK_BLEND_FACTOR_ONE_MINUS_SRC_ALPHA);
        colorBlend.alphaBlendOp(VK_BLEND_OP_ADD);
        // Every colour attachment of the pass is written and blended alike.
        for (int i = 1; i < colorCount; i++) {
            colorBlend.get(i).set(colorBlend.get(0));
        }

        VkPipelineColorBlendStateCreateInfo colorBlendState =
                VkPipelineColorBlendStateCreateInfo.calloc(stack);
        colorBlendState.sType(VK_STRUCTURE_TYPE_PIPELINE_COLOR_BLEND_STATE_CREATE_INFO);
        colorBlendState.pAttachments(colorBlend.limit(colorCount));

        VkPipelineDepthStencilStateCreateInfo depthStencil =
                VkPipelineDepthStencilStateCreateInfo.calloc(stack);
        depthStencil.sType(VK_STRUCTURE_TYPE_PIPELINE_DEPTH_STENCIL_STATE_CREATE_INFO);
        depthStencil.depthTestEnable(state.depthTestEnabled());
        depthStencil.depthWriteEnable(state.depthWriteEnabled());
        // LESS passes a fragment only when its depth is strictly below the stored value, so a
        // second draw at the same depth 0.5 is rejected.
        depthStencil.depthCompareOp(VK_COMPARE_OP_LESS);

        VkPipelineDynamicStateCreateInfo dynamicState =
                VkPipelineDynamicStateCreateInfo.calloc(stack);
        dynamicState.sType(VK_STRUCTURE_TYPE_PIPELINE_DYNAMIC_STATE_CREATE_INFO);
        // Viewport and scissor must therefore be set on the command buffer before drawing.
        dynamicState.pDynamicStates(stack.ints(VK_DYNAMIC_STATE_VIEWPORT, VK_DYNAMIC_STATE_SCISSOR));

        VkGraphicsPipelineCreateInfo.Buffer createInfo = VkGraphicsPipelineCreateInfo.calloc(1, stack);
        createInfo.sType(VK_STRUCTURE_TYPE_GRAPHICS_PIPELINE_CREATE_INFO);
        createInfo.pStages(stages);
        createInfo.pVertexInputState(vertexInput);
        createInfo.pInputAssemblyState(inputAssembly);
        createInfo.pViewportState(viewportState);
        createInfo.pRasterizationState(raster);
        createInfo.pMultisampleState(multisample);
        createInfo.pColorBlendState(colorBlendState);
        createInfo.pDepthStencilState(depthStencil);
        createInfo.pDynamicState(dynamicState);
        createInfo.layout(layout);
        createInfo.renderPass(renderPass);
        // Subpass 0 of whichever pass is given.
        createInfo.subpass(0);

        LongBuffer buf = stack.mallocLong(1);
        // Passing VK_NULL_HANDLE as the cache means each creation starts without a pipeline cache.
        VulkanException.check(
                vkCreateGraphicsPipelines(device().device(), VK_NULL_HANDLE, createInfo, null, buf),
                "vkCreateGraphicsPipelines");
        return buf.get(0);
    }

    long handle() {
        return pipeline;
    }

    /**
     * The pipeline for {@code pass} with {@code colorCount} colour attachments, built on first use;
     * 0 stands for this pipeline's own pass.
     */
    long handle(long pass, int colorCount) {
        // Zero or this pipeline's own pass returns the base pipeline. For any other pass,
        // colorCount only matters on the first request, since later requests return the cached
        // variant whatever count they give.
        if (pass == 0L || pass == renderPass) {
            return pipeline;
        }
        return variants.computeIfAbsent(pass, p -> {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                return createPipeline(device(), stack, p, colorCount);
            }
        });
    }

    long layout() {
        return layout;
    }

    long setLayout() {
        return setLayout;
    }

    /**
     * Returns the live list, so callers read the data setUniform has written.
     */
    List<UniformBlock> uniformBlocks() {
        return uniformBlocks;
    }

    List<Integer> samplerBindings() {
        return samplerBindings;
    }

    /** Writes {@code values} at the member {@code name} of every block that declares it. */
    void setUniform(String name, float... values) {
        for (UniformBlock block : uniformBlocks) {
            Integer offset = block.binding().offsets().get(name);
            if (offset != null) {
                // Values go to consecutive floats from the member's offset: offset 16 with three
                // values writes bytes 16, 20 and 24. The puts are absolute, so the buffer's
                // position never moves, and a block without the name is skipped.
                for (int i = 0; i < values.length; i++) {
                    block.data().putFloat(offset + i * Float.BYTES, values[i]);
                }
            }
        }
    }

    long renderPass() {
        return renderPass;
    }

    @Override
    public GfxVertexLayout vertexLayout() {
        return vertexLayout;
    }

    @Override
    public GfxGraphicsState state() {
        return state;
    }

    @Override
    void free() {
        // The shaders are released inside this check, so they are released only once. All
        // pipelines are destroyed before the layouts and the pass they were built with.
        if (pipeline != VK_NULL_HANDLE) {
            vkDestroyPipeline(device().device(), pipeline, null);
            pipeline = VK_NULL_HANDLE;
            for (long variant : variants.values()) {
                vkDestroyPipeline(device().device(), variant, null);
            }
            variants.clear();
            vertexShader.release();
            fragmentShader.release();
        }
        if (layout != VK_NULL_HANDLE) {
            vkDestroyPipelineLayout(device().device(), layout, null);
            layout = VK_NULL_HANDLE;
        }
        if (setLayout != VK_NULL_HANDLE) {
            vkDestroyDescriptorSetLayout(device().device(), setLayout, null);
            setLayout = VK_NULL_HANDLE;
        }
        if (renderPass != VK_NULL_HANDLE) {
            vkDestroyRenderPass(device().device(), renderPass, null);
            renderPass = VK_NULL_HANDLE;
        }
    }
}
