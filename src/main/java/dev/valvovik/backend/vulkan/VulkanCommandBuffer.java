/*
 * Wraps one primary command buffer allocated from a caller-given pool and records into it between
 * begin() and end(); submit(queue) is accepted only once end() has run. beginRenderPass gets a
 * render pass from the device for the attachment list, makes a framebuffer, and sets the clears,
 * the scissor and a full-area viewport. Each draw first checks for an open pass, then writes and
 * binds a fresh descriptor set built from the current pipeline's uniform blocks and the textures
 * stored by bindTexture. State such as the bound pipeline and the texture slots persists across
 * draws, and recording objects are destroyed only by freeRecordingObjects.
 */
package dev.valvovik.backend.vulkan;

import dev.valvovik.hgfx.GfxAttachmentInfo;
import dev.valvovik.hgfx.GfxBuffer;
import dev.valvovik.hgfx.GfxBufferInfo;
import dev.valvovik.hgfx.GfxBufferUsage;
import dev.valvovik.hgfx.GfxClearValue;
import dev.valvovik.hgfx.GfxCommandBuffer;
import dev.valvovik.hgfx.GfxFramebuffer;
import dev.valvovik.hgfx.GfxGraphicsPipeline;
import dev.valvovik.hgfx.GfxRenderPassInfo;
import dev.valvovik.hgfx.GfxSampler;
import dev.valvovik.hgfx.GfxTexture;
import dev.valvovik.hgfx.GfxViewport;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkClearValue;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkCommandBufferAllocateInfo;
import org.lwjgl.vulkan.VkCommandBufferBeginInfo;
import org.lwjgl.vulkan.VkDescriptorBufferInfo;
import org.lwjgl.vulkan.VkDescriptorImageInfo;
import org.lwjgl.vulkan.VkDescriptorPoolCreateInfo;
import org.lwjgl.vulkan.VkDescriptorPoolSize;
import org.lwjgl.vulkan.VkDescriptorSetAllocateInfo;
import org.lwjgl.vulkan.VkQueue;
import org.lwjgl.vulkan.VkRect2D;
import org.lwjgl.vulkan.VkRenderPassBeginInfo;
import org.lwjgl.vulkan.VkSubmitInfo;
import org.lwjgl.vulkan.VkViewport;
import org.lwjgl.vulkan.VkWriteDescriptorSet;

/**
 * Records straight into a Vulkan command buffer. Textures bound by slot and the bound pipeline's
 * named uniforms reach the shaders through one descriptor set per draw: the uniform blocks are
 * copied into a host-visible uniform buffer and the textures become combined image samplers at
 * binding = slot. The framebuffers, descriptor pools and uniform buffers a recording makes are
 * kept until the next begin() or dispose(); the queue disposes a buffer once the GPU is done with it.
 */
final class VulkanCommandBuffer implements GfxCommandBuffer {

    /** Bytes per uniform buffer; uniform data goes at 256-byte aligned offsets (the most a device may ask). */
    private static final int UNIFORM_CHUNK = 64 * 1024;
    private static final int UNIFORM_ALIGNMENT = 256;
    /** Descriptor sets per pool, and descriptors of each type per pool. */
    private static final int SETS_PER_POOL = 64;
    /**
     * 8 * 64 = 512 descriptors of each of the two types per pool, which averages out to 8 of each
     * per set once all 64 sets are taken.
     */
    private static final int DESCRIPTORS_PER_POOL = 8 * SETS_PER_POOL;

    private final VulkanDevice device;
    private final long commandPool;
    private final VkCommandBuffer commandBuffer;
    private final long commandBufferHandle;
    /**
     * Slot to {image view, sampler handle}; freeRecordingObjects does not clear this map, so
     * entries remain across begin() calls until the slot is overwritten.
     */
    private final Map<Integer, long[]> boundTextures = new HashMap<>();
    private final List<Long> framebuffers = new ArrayList<>();
    private final List<Long> descriptorPools = new ArrayList<>();
    private final List<VkBuffer> uniformBuffers = new ArrayList<>();
    /**
     * The last pipeline given to bindPipeline, read by setUniform and bindDescriptors; it is null
     * until the first bindPipeline and is not cleared by begin().
     */
    private VkGraphicsPipeline pipeline;
    /**
     * The open pass's render pass, or 0L outside a pass; together with colorCount it selects the
     * pipeline variant in bindPipeline.
     */
    private long renderPass;
    private int colorCount;
    /**
     * Both start at their maximum so that the first allocateSet makes a pool and the first uniform
     * block makes a buffer; freeRecordingObjects restores these values for the same reason.
     */
    private int setsInPool = SETS_PER_POOL;
    private int uniformOffset = UNIFORM_CHUNK;
    private boolean recording;
    /**
     * ended is true from end() until the next begin(), and submit does not clear it, so one
     * recording can be submitted again.
     */
    private boolean ended;
    private boolean inPass;

    VulkanCommandBuffer(VulkanDevice device, long commandPool) {
        this.device = device;
        this.commandPool = commandPool;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkCommandBufferAllocateInfo allocateInfo = VkCommandBufferAllocateInfo.calloc(stack);
            allocateInfo.sType(VK10.VK_STRUCTURE_TYPE_COMMAND_BUFFER_ALLOCATE_INFO);
            allocateInfo.commandPool(commandPool);
            allocateInfo.level(VK10.VK_COMMAND_BUFFER_LEVEL_PRIMARY);
            allocateInfo.commandBufferCount(1);
            PointerBuffer buf = stack.mallocPointer(1);
            VulkanException.check(VK10.vkAllocateCommandBuffers(device.device(), allocateInfo, buf),
                    "vkAllocateCommandBuffers");
            // The raw handle is kept for the submit's pointer list, and the wrapper is kept for
            // the vkCmd calls.
            this.commandBufferHandle = buf.get(0);
            this.commandBuffer = new VkCommandBuffer(commandBufferHandle, device.device());
        }
    }

    @Override
    public void begin() {
        device.checkNotDestroyed();
        if (recording) {
            throw new IllegalStateException("Command buffer is already recording");
        }
        // Objects from the previous recording are destroyed before recording restarts; nothing
        // here waits for the GPU, so that submission must already be finished.
        freeRecordingObjects();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkCommandBufferBeginInfo beginInfo = VkCommandBufferBeginInfo.calloc(stack);
            beginInfo.sType(VK10.VK_STRUCTURE_TYPE_COMMAND_BUFFER_BEGIN_INFO);
            VulkanException.check(VK10.vkBeginCommandBuffer(commandBuffer, beginInfo),
                    "vkBeginCommandBuffer");
        }
        recording = true;
        ended = false;
    }

    @Override
    public void end() {
        device.checkNotDestroyed();
        if (!recording) {
            throw new IllegalStateException("Command buffer is not recording");
        }
        // An open pass must be closed with endRenderPass before vkEndCommandBuffer.
        if (inPass) {
            throw new IllegalStateException("Command buffer ended while a render pass was open");
        }
        VulkanException.check(VK10.vkEndCommandBuffer(commandBuffer), "vkEndCommandBuffer");
        recording = false;
        ended = true;
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    boolean isEnded() {
        return ended;
    }

    @Override
    public void beginRenderPass(GfxRenderPassInfo pass, GfxFramebuffer framebuffer) {
        requireRecording();
        if (inPass) {
            throw new IllegalStateException("Cannot begin a render pass inside another render pass");
        }
        inPass = true;
        renderPass = device.renderPass(pass.attachments());
        // Counts the non-depth attachments, for example 2 for two colour attachments plus one
        // depth, so that bindPipeline can ask for a pipeline with that many colour outputs.
        colorCount = (int) pass.attachments().stream().filter(attachment -> !attachment.depth()).count();
        long vkFramebuffer = ((VkFramebuffer) framebuffer).create(device, renderPass, pass);
        // Each pass gets its own framebuffer, kept in the list until freeRecordingObjects destroys
        // it.
        framebuffers.add(vkFramebuffer);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // One clear value per attachment, read by the attachments that clear on load.
            VkClearValue.Buffer clears = VkClearValue.calloc(pass.attachments().size(), stack);
            for (GfxAttachmentInfo attachment : pass.attachments()) {
                GfxClearValue cv = attachment.clear();
                // get() advances the buffer position once per attachment, so clear i matches
                // attachment i; the flip below rewinds it and sets the limit to that count.
                VkClearValue clear = clears.get();
                if (attachment.depth()) {
                    clear.depthStencil().set(cv.depth(), cv.stencil());
                } else {
                    clear.color().float32(0, cv.r()).float32(1, cv.g()).float32(2, cv.b()).float32(3, cv.a());
                }
            }
            VkRenderPassBeginInfo info = VkRenderPassBeginInfo.calloc(stack);
            info.sType(VK10.VK_STRUCTURE_TYPE_RENDER_PASS_BEGIN_INFO);
            info.renderPass(renderPass);
            info.framebuffer(vkFramebuffer);
            // The render area's offset stays at 0,0 from calloc, so the area covers the pass from
            // its corner.
            info.renderArea().extent().set(pass.width(), pass.height());
            info.pClearValues(clears.flip());
            VK10.vkCmdBeginRenderPass(commandBuffer, info, VK10.VK_SUBPASS_CONTENTS_INLINE);
            // As on OpenGL, a pass starts with the viewport over its whole area; the scissor
            // stays there.
            VkRect2D.Buffer scissor = VkRect2D.calloc(1, stack);
            scissor.extent().set(pass.width(), pass.height());
            VK10.vkCmdSetScissor(commandBuffer, 0, scissor);
        }
        // This goes through the public setViewport, so a later setViewport call inside the pass
        // replaces it while the scissor stays put.
        setViewport(new GfxViewport(0f, 0f, pass.width(), pass.height(), 0f, 1f));
    }

    @Override
    public void endRenderPass() {
        requireRecording();
        if (!inPass) {
            throw new IllegalStateException("Cannot end a render pass that is not open");
        }
        VK10.vkCmdEndRenderPass(commandBuffer);
        inPass = false;
        // Resetting to 0L means a bindPipeline between passes asks the pipeline for a handle with
        // no render pass; colorCount keeps its last value.
        renderPass = 0L;
    }

    @Override
    public void bindPipeline(GfxGraphicsPipeline pipeline) {
        requireRecording();
        // The pipeline must be a VkGraphicsPipeline; any other GfxGraphicsPipeline causes a
        // ClassCastException. Inside a pass, the pipeline built for that pass is bound.
        this.pipeline = (VkGraphicsPipeline) pipeline;
        VK10.vkCmdBindPipeline(commandBuffer, VK10.VK_PIPELINE_BIND_POINT_GRAPHICS,
                this.pipeline.handle(renderPass, colorCount));
    }

    @Override
    public void setViewport(GfxViewport viewport) {
        requireRecording();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkViewport.Buffer vkViewport = VkViewport.calloc(1, stack);
            vkViewport.x(viewport.x());
            vkViewport.y(viewport.y());
            vkViewport.width(viewport.width());
            vkViewport.height(viewport.height());
            vkViewport.minDepth(viewport.minDepth());
            vkViewport.maxDepth(viewport.maxDepth());
            VK10.vkCmdSetViewport(commandBuffer, 0, vkViewport);
        }
    }

    @Override
    public void bindTexture(int unit, GfxTexture texture, GfxSampler sampler) {
        // The texture and sampler are remembered for the slot and written at the next draws.
        requireRecording();
        // Index 0 holds the view and index 1 the sampler, the order bindDescriptors reads them
        // back in.
        boundTextures.put(unit, new long[]{((VkTexture) texture).view(), ((VkSampler) sampler).handle()});
    }

    @Override
    public void setUniform1f(String name, float value) {
        setUniform(name, value);
    }

    @Override
    public void setUniform2f(String name, float x, float y) {
        setUniform(name, x, y);
    }

    @Override
    public void setUniform3f(String name, float x, float y, float z) {
        setUniform(name, x, y, z);
    }

    @Override
    public void setUniform4f(String name, float x, float y, float z, float w) {
        setUniform(name, x, y, z, w);
    }

    @Override
    public void setUniformMat4(String name, float[] values) {
        setUniform(name, values);
    }

    /**
     * As on OpenGL, a value goes to the bound pipeline and stays there for later draws; a name
     * its shaders do not declare, or a value set with no pipeline bound, is dropped.
     */
    private void setUniform(String name, float... values) {
        requireRecording();
        if (pipeline != null) {
            pipeline.setUniform(name, values);
        }
    }

    /**
     * Binds a descriptor set with the bound pipeline's uniform blocks, as they are now, and the
     * textures bound at its sampler bindings.
     */
    private void bindDescriptors() {
        // && binds tighter than ||, so this returns when no pipeline is bound, or when the
        // pipeline has neither uniform blocks nor samplers.
        if (pipeline == null || pipeline.uniformBlocks().isEmpty() && pipeline.samplerBindings().isEmpty()) {
            return;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            long set = allocateSet(stack);
            // An upper bound: sampler writes skipped below leave spare entries, which the flip
            // before vkUpdateDescriptorSets drops.
            int count = pipeline.uniformBlocks().size() + pipeline.samplerBindings().size();
            VkWriteDescriptorSet.Buffer writes = VkWriteDescriptorSet.calloc(count, stack);
            for (VkGraphicsPipeline.UniformBlock block : pipeline.uniformBlocks()) {
                ByteBuffer data = block.data();
                // A block that does not fit in the rest of the current buffer starts a new one at
                // offset 0; for example, offset 65280 plus 512 bytes gives 65792 > 65536. The
                // initial offset of UNIFORM_CHUNK forces a buffer on the first block.
                if (uniformOffset + data.capacity() > UNIFORM_CHUNK) {
                    uniformBuffers.add(new VkBuffer(device,
                            new GfxBufferInfo(UNIFORM_CHUNK, GfxBufferUsage.UNIFORM.bit())));
                    uniformOffset = 0;
                }
                VkBuffer buffer = uniformBuffers.get(uniformBuffers.size() - 1);
                byte[] bytes = new byte[data.capacity()];
                // The absolute get copies the block without moving its position, and it copies the
                // values as they are at this draw; later setUniform calls do not change what this
                // draw reads.
                data.get(0, bytes);
                buffer.upload(uniformOffset, bytes);
                VkDescriptorBufferInfo.Buffer bufferInfo = VkDescriptorBufferInfo.calloc(1, stack);
                bufferInfo.get(0).set(buffer.handle(), uniformOffset, bytes.length);
                // Rounds the advance up to the next multiple of 256: a 80-byte block moves the
                // offset by 256, and a 300-byte block by 512.
                uniformOffset += (bytes.length + UNIFORM_ALIGNMENT - 1) / UNIFORM_ALIGNMENT * UNIFORM_ALIGNMENT;
                writes.get().sType(VK10.VK_STRUCTURE_TYPE_WRITE_DESCRIPTOR_SET).dstSet(set)
                        .dstBinding(block.binding().binding()).descriptorCount(1)
                        .descriptorType(VK10.VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER).pBufferInfo(bufferInfo);
            }
            for (int binding : pipeline.samplerBindings()) {
                long[] texture = boundTextures.get(binding);
                // A sampler with no texture bound at its slot is left unwritten.
                if (texture != null) {
                    VkDescriptorImageInfo.Buffer imageInfo = VkDescriptorImageInfo.calloc(1, stack);
                    // The GENERAL layout is the one VkTexture moves its images into at creation
                    // and keeps.
                    imageInfo.get(0).set(texture[1], texture[0], VK10.VK_IMAGE_LAYOUT_GENERAL);
                    writes.get().sType(VK10.VK_STRUCTURE_TYPE_WRITE_DESCRIPTOR_SET).dstSet(set)
                            .dstBinding(binding).descriptorCount(1)
                            .descriptorType(VK10.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER).pImageInfo(imageInfo);
                }
            }
            VK10.vkUpdateDescriptorSets(device.device(), writes.flip(), null);
            // The set goes to set index 0 with no dynamic offsets, matching the bindings read from
            // descriptor set 0 of the shaders.
            VK10.vkCmdBindDescriptorSets(commandBuffer, VK10.VK_PIPELINE_BIND_POINT_GRAPHICS,
                    pipeline.layout(), 0, stack.longs(set), null);
        }
    }

    /** A set of the bound pipeline's layout, from a new pool once the last one is used up. */
    private long allocateSet(MemoryStack stack) {
        // Sets are never freed one by one; a full pool is left in the list and is destroyed with
        // the others in freeRecordingObjects.
        if (setsInPool == SETS_PER_POOL) {
            VkDescriptorPoolSize.Buffer sizes = VkDescriptorPoolSize.calloc(2, stack);
            sizes.get(0).set(VK10.VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER, DESCRIPTORS_PER_POOL);
            sizes.get(1).set(VK10.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER, DESCRIPTORS_PER_POOL);
            VkDescriptorPoolCreateInfo poolInfo = VkDescriptorPoolCreateInfo.calloc(stack);
            poolInfo.sType(VK10.VK_STRUCTURE_TYPE_DESCRIPTOR_POOL_CREATE_INFO);
            poolInfo.maxSets(SETS_PER_POOL);
            poolInfo.pPoolSizes(sizes);
            LongBuffer pool = stack.mallocLong(1);
            VulkanException.check(VK10.vkCreateDescriptorPool(device.device(), poolInfo, null, pool),
                    "vkCreateDescriptorPool");
            descriptorPools.add(pool.get(0));
            setsInPool = 0;
        }
        VkDescriptorSetAllocateInfo allocateInfo = VkDescriptorSetAllocateInfo.calloc(stack);
        allocateInfo.sType(VK10.VK_STRUCTURE_TYPE_DESCRIPTOR_SET_ALLOCATE_INFO);
        allocateInfo.descriptorPool(descriptorPools.get(descriptorPools.size() - 1));
        // The set uses the set layout of the pipeline bound now, so a pipeline change between
        // draws gives sets of the matching layout.
        allocateInfo.pSetLayouts(stack.longs(pipeline.setLayout()));
        LongBuffer set = stack.mallocLong(1);
        VulkanException.check(VK10.vkAllocateDescriptorSets(device.device(), allocateInfo, set),
                "vkAllocateDescriptorSets");
        setsInPool++;
        return set.get(0);
    }

    @Override
    public void bindVertexBuffer(int slot, GfxBuffer buffer) {
        requireRecording();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            LongBuffer buffers = stack.mallocLong(1);
            // Each vertex buffer is bound from its start, with offset 0.
            buffers.put(0, ((VkBuffer) buffer).handle());
            LongBuffer offsets = stack.mallocLong(1);
            offsets.put(0, 0L);
            VK10.vkCmdBindVertexBuffers(commandBuffer, slot, buffers, offsets);
        }
    }

    @Override
    public void bindIndexBuffer(GfxBuffer buffer) {
        requireRecording();
        // Indices are always read as 32-bit unsigned values from the buffer's start.
        VK10.vkCmdBindIndexBuffer(commandBuffer, ((VkBuffer) buffer).handle(), 0L,
                VK10.VK_INDEX_TYPE_UINT32);
    }

    @Override
    public void draw(int vertexCount, int instanceCount) {
        requireRecording();
        requireInPass();
        bindDescriptors();
        VK10.vkCmdDraw(commandBuffer, vertexCount, instanceCount, 0, 0);
    }

    @Override
    public void drawIndexed(int indexCount, int instanceCount) {
        requireRecording();
        requireInPass();
        bindDescriptors();
        VK10.vkCmdDrawIndexed(commandBuffer, indexCount, instanceCount, 0, 0, 0);
    }

    @Override
    public void drawIndexedInstanced(int indexCount, int instanceCount) {
        // Identical to drawIndexed, since instanceCount already goes to vkCmdDrawIndexed.
        drawIndexed(indexCount, instanceCount);
    }

    @Override
    public void drawIndexedIndirect(GfxBuffer indirectBuffer, long offset, int drawCount, long stride) {
        requireRecording();
        requireInPass();
        bindDescriptors();
        VK10.vkCmdDrawIndexedIndirect(commandBuffer, ((VkBuffer) indirectBuffer).handle(),
                offset, drawCount, (int) stride);
    }

    void submit(VkQueue queue) {
        if (!ended) {
            throw new IllegalStateException("Cannot submit a command buffer that has not been ended");
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkSubmitInfo submitInfo = VkSubmitInfo.calloc(stack);
            submitInfo.sType(VK10.VK_STRUCTURE_TYPE_SUBMIT_INFO);
            PointerBuffer cmds = stack.mallocPointer(1);
            cmds.put(commandBufferHandle);
            cmds.flip();
            submitInfo.pCommandBuffers(cmds);
            // No fence and no semaphores are passed, so this call gives no way to learn when the
            // GPU has finished.
            VulkanException.check(VK10.vkQueueSubmit(queue, submitInfo, 0L), "vkQueueSubmit");
        }
    }

    private void requireRecording() {
        device.checkNotDestroyed();
        if (!recording) {
            throw new IllegalStateException("Command buffer is not recording");
        }
    }

    private void requireInPass() {
        if (!inPass) {
            throw new IllegalStateException("Draw commands require an open render pass");
        }
    }

    void dispose() {
        // The command buffer goes back to its pool first; the framebuffers, pools and uniform
        // buffers of the last recording are then destroyed.
        VK10.vkFreeCommandBuffers(device.device(), commandPool, commandBuffer);
        freeRecordingObjects();
    }

    private void freeRecordingObjects() {
        for (long framebuffer : framebuffers) {
            VK10.vkDestroyFramebuffer(device.device(), framebuffer, null);
        }
        for (long pool : descriptorPools) {
            VK10.vkDestroyDescriptorPool(device.device(), pool, null);
        }
        for (VkBuffer buffer : uniformBuffers) {
            buffer.release();
        }
        framebuffers.clear();
        descriptorPools.clear();
        uniformBuffers.clear();
        // Restored so that the next recording starts a new pool and a new uniform buffer rather
        // than using the ones just destroyed.
        setsInPool = SETS_PER_POOL;
        uniformOffset = UNIFORM_CHUNK;
    }
}
