package dev.valvovik.backend.vulkan;

import dev.valvovik.hgfx.GfxBuffer;
import dev.valvovik.hgfx.GfxCommandBuffer;
import dev.valvovik.hgfx.GfxFramebuffer;
import dev.valvovik.hgfx.GfxGraphicsPipeline;
import dev.valvovik.hgfx.GfxRenderPassInfo;
import dev.valvovik.hgfx.GfxSampler;
import dev.valvovik.hgfx.GfxTexture;
import dev.valvovik.hgfx.GfxViewport;

import java.nio.LongBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkCommandBufferAllocateInfo;
import org.lwjgl.vulkan.VkCommandBufferBeginInfo;
import org.lwjgl.vulkan.VkQueue;
import org.lwjgl.vulkan.VkRenderPassBeginInfo;
import org.lwjgl.vulkan.VkSubmitInfo;
import org.lwjgl.vulkan.VkViewport;

final class VulkanCommandBuffer implements GfxCommandBuffer {

    private final VulkanDevice device;
    private final long commandPool;
    private final VkCommandBuffer commandBuffer;
    private final long commandBufferHandle;
    private boolean recording;
    private boolean ended;
    private boolean inPass;

    /**
     * Allocates one primary command buffer from the given pool; the pool is kept so dispose() can
     * return the buffer to the same pool.
     */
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
            this.commandBufferHandle = buf.get(0);
            this.commandBuffer = new VkCommandBuffer(commandBufferHandle, device.device());
        }
    }

    @Override
    public void begin() {
        // Every recording call first checks that the owning device has not been destroyed.
        device.checkNotDestroyed();
        if (recording) {
            throw new IllegalStateException("Command buffer is already recording");
        }
        // The begin info is heap-allocated and freed by hand; if vkBeginCommandBuffer throws, the
        // free on the next line is skipped.
        VkCommandBufferBeginInfo beginInfo = VkCommandBufferBeginInfo.calloc();
        beginInfo.sType(VK10.VK_STRUCTURE_TYPE_COMMAND_BUFFER_BEGIN_INFO);
        VulkanException.check(VK10.vkBeginCommandBuffer(commandBuffer, beginInfo),
                "vkBeginCommandBuffer");
        beginInfo.free();
        recording = true;
        // Beginning clears ended, so a buffer ended earlier cannot be submitted again until end()
        // is called.
        ended = false;
    }

    @Override
    public void end() {
        device.checkNotDestroyed();
        if (!recording) {
            throw new IllegalStateException("Command buffer is not recording");
        }
        // Ending with an open render pass is refused so that every begin pass has a matching end
        // pass.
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
        // The in-pass flag is set before the Vulkan call, so if the call throws, the flag already
        // says a pass is open.
        inPass = true;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkRenderPassBeginInfo info = VkRenderPassBeginInfo.calloc(stack);
            info.sType(VK10.VK_STRUCTURE_TYPE_RENDER_PASS_BEGIN_INFO);
            // The render pass handle is 0 and no framebuffer is set; the framebuffer argument is
            // not used.
            info.renderPass(0L);
            info.renderArea().extent().set(pass.width(), pass.height());
            VK10.vkCmdBeginRenderPass(commandBuffer, info, VK10.VK_SUBPASS_CONTENTS_INLINE);
        }
    }

    @Override
    public void endRenderPass() {
        requireRecording();
        if (!inPass) {
            throw new IllegalStateException("Cannot end a render pass that is not open");
        }
        VK10.vkCmdEndRenderPass(commandBuffer);
        inPass = false;
    }

    @Override
    public void bindPipeline(GfxGraphicsPipeline pipeline) {
        requireRecording();
        // The pipeline must be a VkGraphicsPipeline; any other GfxGraphicsPipeline causes a
        // ClassCastException.
        VK10.vkCmdBindPipeline(commandBuffer, VK10.VK_PIPELINE_BIND_POINT_GRAPHICS,
                ((VkGraphicsPipeline) pipeline).handle());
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
            // Writes viewport index 0 only.
            VK10.vkCmdSetViewport(commandBuffer, 0, vkViewport);
        }
    }

    @Override
    public void bindTexture(int unit, GfxTexture texture, GfxSampler sampler) {
        // This and the setUniform methods only check that recording is active and record nothing.
        requireRecording();
        // Descriptor set plumbing is not yet wired.
    }

    @Override
    public void setUniform1f(String name, float value) {
        requireRecording();
    }

    @Override
    public void setUniform2f(String name, float x, float y) {
        requireRecording();
    }

    @Override
    public void setUniform3f(String name, float x, float y, float z) {
        requireRecording();
    }

    @Override
    public void setUniform4f(String name, float x, float y, float z, float w) {
        requireRecording();
    }

    @Override
    public void setUniformMat4(String name, float[] values) {
        requireRecording();
    }

    @Override
    public void bindVertexBuffer(int slot, GfxBuffer buffer) {
        requireRecording();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            LongBuffer buffers = stack.mallocLong(1);
            buffers.put(0, ((VkBuffer) buffer).handle());
            LongBuffer offsets = stack.mallocLong(1);
            // Binds the whole buffer from offset 0; only one buffer is bound, starting at the
            // given slot.
            offsets.put(0, 0L);
            VK10.vkCmdBindVertexBuffers(commandBuffer, slot, buffers, offsets);
        }
    }

    @Override
    public void bindIndexBuffer(GfxBuffer buffer) {
        requireRecording();
        // Indices are always read as 32-bit unsigned starting at offset 0.
        VK10.vkCmdBindIndexBuffer(commandBuffer, ((VkBuffer) buffer).handle(), 0L,
                VK10.VK_INDEX_TYPE_UINT32);
    }

    @Override
    public void draw(int vertexCount, int instanceCount) {
        requireRecording();
        // Draws must be inside a render pass; binds and viewport changes are allowed outside one.
        requireInPass();
        VK10.vkCmdDraw(commandBuffer, vertexCount, instanceCount, 0, 0);
    }

    @Override
    public void drawIndexed(int indexCount, int instanceCount) {
        requireRecording();
        requireInPass();
        // The first index, vertex offset and first instance are all 0.
        VK10.vkCmdDrawIndexed(commandBuffer, indexCount, instanceCount, 0, 0, 0);
    }

    @Override
    public void drawIndexedInstanced(int indexCount, int instanceCount) {
        drawIndexed(indexCount, instanceCount);
    }

    @Override
    public void drawIndexedIndirect(GfxBuffer indirectBuffer, long offset, int drawCount, long stride) {
        requireRecording();
        requireInPass();
        // The stride is narrowed to int; a stride above Integer.MAX_VALUE wraps around.
        VK10.vkCmdDrawIndexedIndirect(commandBuffer, ((VkBuffer) indirectBuffer).handle(),
                offset, drawCount, (int) stride);
    }

    void submit(VkQueue queue) {
        // Only a buffer whose end() has succeeded, with no begin() since, may be submitted.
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
            // No fence is given, so the caller must wait on the queue or device before reusing or
            // freeing this buffer.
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
        // Frees this buffer back to its pool; no recording state is checked first.
        VK10.vkFreeCommandBuffers(device.device(), commandPool, commandBuffer);
    }
}
