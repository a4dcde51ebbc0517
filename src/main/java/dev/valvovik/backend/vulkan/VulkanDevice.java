/*
 * Sets up Vulkan through LWJGL: the constructor creates an instance, picks a physical device and
 * graphics queue family, then creates a logical device and fetches one queue, each step reading
 * fields set by the one before. Resource classes in the package read the handles through
 * package-private accessors, get ids from nextId and register with track and untrack, and use
 * findMemoryType, submitOnce and the cached renderPass. destroy disposes command queues,
 * force-frees tracked resources, destroys cached render passes, then the device and instance, and
 * frees the heap create infos. After destroy, capabilities, waitIdle, a second destroy and every
 * factory method throw IllegalStateException.
 */
package dev.valvovik.backend.vulkan;

import dev.valvovik.hgfx.GfxBuffer;
import dev.valvovik.hgfx.GfxBufferInfo;
import dev.valvovik.hgfx.GfxCapabilities;
import dev.valvovik.hgfx.GfxCommandQueue;
import dev.valvovik.hgfx.GfxDevice;
import dev.valvovik.hgfx.GfxFence;
import dev.valvovik.hgfx.GfxFramebuffer;
import dev.valvovik.hgfx.GfxGraphicsPipeline;
import dev.valvovik.hgfx.GfxAttachmentInfo;
import dev.valvovik.hgfx.GfxGraphicsState;
import dev.valvovik.hgfx.GfxLoadOp;
import dev.valvovik.hgfx.GfxSampler;
import dev.valvovik.hgfx.GfxSamplerInfo;
import dev.valvovik.hgfx.GfxShaderModule;
import dev.valvovik.hgfx.GfxShaderStage;
import dev.valvovik.hgfx.GfxStoreOp;
import dev.valvovik.hgfx.GfxSwapchain;
import dev.valvovik.hgfx.GfxSwapchainInfo;
import dev.valvovik.hgfx.GfxTexture;
import dev.valvovik.hgfx.GfxTextureInfo;
import dev.valvovik.hgfx.GfxVertexLayout;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkApplicationInfo;
import org.lwjgl.vulkan.VkAttachmentDescription;
import org.lwjgl.vulkan.VkAttachmentReference;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkCommandBufferAllocateInfo;
import org.lwjgl.vulkan.VkCommandBufferBeginInfo;
import org.lwjgl.vulkan.VkCommandPoolCreateInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkDeviceCreateInfo;
import org.lwjgl.vulkan.VkDeviceQueueCreateInfo;
import org.lwjgl.vulkan.VkInstance;
import org.lwjgl.vulkan.VkInstanceCreateInfo;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures;
import org.lwjgl.vulkan.VkPhysicalDeviceMemoryProperties;
import org.lwjgl.vulkan.VkPhysicalDeviceProperties;
import org.lwjgl.vulkan.VkQueue;
import org.lwjgl.vulkan.VkQueueFamilyProperties;
import org.lwjgl.vulkan.VkRenderPassCreateInfo;
import org.lwjgl.vulkan.VkSubmitInfo;
import org.lwjgl.vulkan.VkSubpassDependency;
import org.lwjgl.vulkan.VkSubpassDescription;

/**
 * Vulkan implementation of {@link GfxDevice} via LWJGL. Creates a {@link VkInstance}, uses the
 * first physical device and its first graphics queue family, and exposes resource factories.
 * Tracks every live resource so {@link #destroy()} can force-free whatever is left.
 */
public final class VulkanDevice implements GfxDevice {

    /**
     * Handles set once in the constructor and never reassigned; other classes in the package reach
     * them through the accessors below.
     */
    private final VkInstance instance;
    private final VkPhysicalDevice physicalDevice;
    private final VkDevice device;
    /**
     * Index of the lowest queue family with the graphics bit; used both for the device queue and
     * for the transient command pools in submitOnce.
     */
    private final int graphicsQueueFamily;
    private final VkQueue graphicsQueue;
    /** The device's anisotropy limit if it can filter anisotropically (the feature is enabled), else 1. */
    private final float maxSamplerAnisotropy;
    private final VkInstanceCreateInfo instanceCreateInfo;
    private final VkDeviceCreateInfo deviceCreateInfo;

    /**
     * Starts at 1, so the first id handed out is 1; getAndIncrement keeps ids distinct across
     * threads.
     */
    private final AtomicLong idCounter = new AtomicLong(1L);
    /**
     * Live resources keyed by their id; a concurrent map, so it stays consistent when tracked from
     * several threads.
     */
    private final Map<Long, VkResource> liveResources = new ConcurrentHashMap<>();
    /** Render passes by attachment formats and load/store ops; destroyed with the device. */
    private final Map<List<List<Object>>, Long> renderPasses = new ConcurrentHashMap<>();
    /**
     * Grows with each createCommandQueue call and is never pruned here; destroy disposes every
     * queue in creation order.
     */
    private final List<VkCommandQueue> queues = new ArrayList<>();
    /**
     * Set once by destroy and read by checkNotDestroyed.
     */
    private boolean destroyed;

    /**
     * Each step reads a field set by the step before it, so this order is fixed: instance,
     * physical device, queue family, anisotropy limit, device create info, logical device, queue.
     */
    VulkanDevice() {
        // The stack frame is popped when this block ends, so stack-allocated structs built by the
        // helpers last only through the create calls.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Both create infos are heap-allocated and kept in fields rather than on the stack,
            // because the LWJGL VkInstance and VkDevice wrappers are built with them and outlive
            // this stack frame; destroy() frees them.
            this.instanceCreateInfo = buildInstanceCreateInfo(stack);
            this.instance = createInstance(stack);
            this.physicalDevice = selectPhysicalDevice(stack);
            this.graphicsQueueFamily = findGraphicsQueueFamily(stack);
            this.maxSamplerAnisotropy = queryMaxSamplerAnisotropy(stack);
            this.deviceCreateInfo = buildDeviceCreateInfo(stack);
            this.device = createLogicalDevice(stack);
            this.graphicsQueue = queryQueue(stack);
        }
    }

    /**
     * Only the application info is set; calloc zero-fills the rest, so the layer and extension
     * counts stay zero and none are enabled.
     */
    private static VkInstanceCreateInfo buildInstanceCreateInfo(MemoryStack stack) {
        VkApplicationInfo appInfo = VkApplicationInfo.calloc(stack);
        appInfo.sType(VK10.VK_STRUCTURE_TYPE_APPLICATION_INFO);
        appInfo.pApplicationName(stack.UTF8("hero-renderer"));
        appInfo.applicationVersion(1);
        appInfo.pEngineName(stack.UTF8("hero"));
        appInfo.engineVersion(1);
        appInfo.apiVersion(VK10.VK_API_VERSION_1_0);

        // Allocated with calloc() and no stack, so it is heap memory owned by this object until
        // destroy frees it.
        VkInstanceCreateInfo createInfo = VkInstanceCreateInfo.calloc();
        createInfo.sType(VK10.VK_STRUCTURE_TYPE_INSTANCE_CREATE_INFO);
        createInfo.pApplicationInfo(appInfo);
        return createInfo;
    }

    private VkInstance createInstance(MemoryStack stack) {
        PointerBuffer buf = stack.mallocPointer(1);
        // check throws VulkanException with the VkResult whenever the result is not VK_SUCCESS.
        VulkanException.check(VK10.vkCreateInstance(instanceCreateInfo, null, buf), "vkCreateInstance");
        // LWJGL reads the create info to decide which instance-level capabilities to load for this
        // wrapper.
        return new VkInstance(buf.get(0), instanceCreateInfo);
    }

    private VkPhysicalDevice selectPhysicalDevice(MemoryStack stack) {
        IntBuffer count = stack.mallocInt(1);
        // First of the two enumerate calls: with a null array it only writes the device count.
        VK10.vkEnumeratePhysicalDevices(instance, count, null);
        if (count.get(0) == 0) {
            throw new VulkanException(VK10.VK_ERROR_INITIALIZATION_FAILED, "No Vulkan physical device available");
        }
        PointerBuffer devices = stack.mallocPointer(count.get(0));
        VulkanException.check(VK10.vkEnumeratePhysicalDevices(instance, count, devices), "vkEnumeratePhysicalDevices");
        // Takes index 0 of the driver's list with no ranking by type or features; with two devices
        // listed, the first one listed is used.
        return new VkPhysicalDevice(devices.get(0), instance);
    }

    private int findGraphicsQueueFamily(MemoryStack stack) {
        IntBuffer count = stack.mallocInt(1);
        VK10.vkGetPhysicalDeviceQueueFamilyProperties(physicalDevice, count, null);
        // Sized from the count written by the first call, then filled by the second.
        VkQueueFamilyProperties.Buffer properties = VkQueueFamilyProperties.malloc(count.get(0), stack);
        VK10.vkGetPhysicalDeviceQueueFamilyProperties(physicalDevice, count, properties);

        // Returns the lowest matching index; with families flagged [TRANSFER, GRAPHICS|COMPUTE]
        // the result is 1.
        for (int i = 0; i < properties.capacity(); i++) {
            if ((properties.get(i).queueFlags() & VK10.VK_QUEUE_GRAPHICS_BIT) != 0) {
                return i;
            }
        }
        throw new VulkanException(VK10.VK_ERROR_FEATURE_NOT_PRESENT, "No graphics queue family available");
    }

    private float queryMaxSamplerAnisotropy(MemoryStack stack) {
        VkPhysicalDeviceFeatures supported = VkPhysicalDeviceFeatures.calloc(stack);
        VK10.vkGetPhysicalDeviceFeatures(physicalDevice, supported);
        VkPhysicalDeviceProperties properties = VkPhysicalDeviceProperties.calloc(stack);
        VK10.vkGetPhysicalDeviceProperties(physicalDevice, properties);
        // With the feature and a limit of 16 this returns 16; without the feature it returns 1,
        // which buildDeviceCreateInfo reads as "leave anisotropy off".
        return supported.samplerAnisotropy() ? properties.limits().maxSamplerAnisotropy() : 1f;
    }

    private VkDeviceCreateInfo buildDeviceCreateInfo(MemoryStack stack) {
        // One priority, 1.0, for the single queue requested below.
        FloatBuffer priorities = stack.mallocFloat(1);
        priorities.put(0, 1f);

        // Requests exactly one queue from the graphics family, which is why queryQueue asks for
        // queue index 0.
        VkDeviceQueueCreateInfo.Buffer queueInfo = VkDeviceQueueCreateInfo.calloc(1, stack);
        queueInfo.sType(VK10.VK_STRUCTURE_TYPE_DEVICE_QUEUE_CREATE_INFO);
        queueInfo.queueFamilyIndex(graphicsQueueFamily);
        queueInfo.pQueuePriorities(priorities);

        // Zero-filled; of the optional device features only anisotropic sampling is enabled, where
        // the device supports it.
        VkPhysicalDeviceFeatures features = VkPhysicalDeviceFeatures.calloc(stack);
        // A supported limit of exactly 1 also leaves the feature off, because the test is strictly
        // greater than 1.
        features.samplerAnisotropy(maxSamplerAnisotropy > 1f);

        // Heap-allocated like the instance create info, since the VkDevice wrapper is built with
        // it.
        VkDeviceCreateInfo createInfo = VkDeviceCreateInfo.calloc();
        createInfo.sType(VK10.VK_STRUCTURE_TYPE_DEVICE_CREATE_INFO);
        createInfo.pQueueCreateInfos(queueInfo);
        createInfo.pEnabledFeatures(features);
        return createInfo;
    }

    private VkDevice createLogicalDevice(MemoryStack stack) {
        PointerBuffer buf = stack.mallocPointer(1);
        VulkanException.check(VK10.vkCreateDevice(physicalDevice, deviceCreateInfo, null, buf), "vkCreateDevice");
        // LWJGL uses the create info to load the device-level capabilities of this wrapper.
        return new VkDevice(buf.get(0), physicalDevice, deviceCreateInfo);
    }

    private VkQueue queryQueue(MemoryStack stack) {
        PointerBuffer buf = stack.mallocPointer(1);
        // Queue index 0 is the only queue the create info asked for in this family.
        VK10.vkGetDeviceQueue(device, graphicsQueueFamily, 0, buf);
        return new VkQueue(buf.get(0), device);
    }

    // -- Internal helpers and handle accessors used by other VK classes --

    long nextId() {
        // Returns the current value and then advances it: 1 on the first call, 2 on the next.
        return idCounter.getAndIncrement();
    }

    void track(VkResource resource) {
        // A resource with an id already present replaces the earlier entry.
        liveResources.put(resource.id(), resource);
    }

    void untrack(VkResource resource) {
        // Removing an id that is not tracked leaves the map unchanged.
        liveResources.remove(resource.id());
    }

    void checkNotDestroyed() {
        // Guard called first by capabilities, waitIdle, destroy and every factory method, so any
        // of them after destroy throws.
        if (destroyed) {
            throw new IllegalStateException("Device has been destroyed");
        }
    }

    VkInstance instance() { return instance; }
    VkPhysicalDevice physicalDevice() { return physicalDevice; }
    VkDevice device() { return device; }
    int graphicsQueueFamily() { return graphicsQueueFamily; }
    float maxSamplerAnisotropy() { return maxSamplerAnisotropy; }
    VkQueue graphicsQueue() { return graphicsQueue; }

    /**
     * typeBits has bit i set when memory type i is allowed, and the result is the lowest allowed
     * type holding all requested flags. With typeBits 0b0110, type 1 lacking a flag and type 2
     * holding all of them, this returns 2; propertyFlags 0 picks the first allowed type.
     */
    int findMemoryType(MemoryStack stack, int typeBits, int propertyFlags) {
        VkPhysicalDeviceMemoryProperties properties = VkPhysicalDeviceMemoryProperties.calloc(stack);
        VK10.vkGetPhysicalDeviceMemoryProperties(physicalDevice, properties);
        for (int i = 0; i < properties.memoryTypeCount(); i++) {
            if ((typeBits & (1 << i)) != 0
                    && (properties.memoryTypes(i).propertyFlags() & propertyFlags) == propertyFlags) {
                return i;
            }
        }
        throw new VulkanException(VK10.VK_ERROR_OUT_OF_DEVICE_MEMORY, "No suitable memory type with properties " + propertyFlags);
    }

    /**
     * Records one command buffer with {@code recorder}, submits it and waits for the queue, for
     * work the device does outside a caller's command buffer (layout transitions, uploads).
     */
    void submitOnce(Consumer<VkCommandBuffer> recorder) {
        // A fresh pool per call, flagged TRANSIENT, so nothing outlives the call.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkCommandPoolCreateInfo poolInfo = VkCommandPoolCreateInfo.calloc(stack);
            poolInfo.sType(VK10.VK_STRUCTURE_TYPE_COMMAND_POOL_CREATE_INFO);
            poolInfo.flags(VK10.VK_COMMAND_POOL_CREATE_TRANSIENT_BIT);
            poolInfo.queueFamilyIndex(graphicsQueueFamily);
            LongBuffer pool = stack.mallocLong(1);
            VulkanException.check(VK10.vkCreateCommandPool(device, poolInfo, null, pool), "vkCreateCommandPool");
            // The finally destroys the pool even when the recorder or a submit step throws;
            // destroying a pool also frees the command buffer allocated from it.
            try {
                VkCommandBufferAllocateInfo allocateInfo = VkCommandBufferAllocateInfo.calloc(stack);
                allocateInfo.sType(VK10.VK_STRUCTURE_TYPE_COMMAND_BUFFER_ALLOCATE_INFO);
                allocateInfo.commandPool(pool.get(0));
                allocateInfo.level(VK10.VK_COMMAND_BUFFER_LEVEL_PRIMARY);
                allocateInfo.commandBufferCount(1);
                PointerBuffer buf = stack.mallocPointer(1);
                VulkanException.check(VK10.vkAllocateCommandBuffers(device, allocateInfo, buf),
                        "vkAllocateCommandBuffers");
                VkCommandBuffer commands = new VkCommandBuffer(buf.get(0), device);
                VkCommandBufferBeginInfo beginInfo = VkCommandBufferBeginInfo.calloc(stack);
                beginInfo.sType(VK10.VK_STRUCTURE_TYPE_COMMAND_BUFFER_BEGIN_INFO);
                // ONE_TIME_SUBMIT fits, since the buffer is submitted once and then discarded with
                // its pool.
                beginInfo.flags(VK10.VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT);
                VulkanException.check(VK10.vkBeginCommandBuffer(commands, beginInfo), "vkBeginCommandBuffer");
                recorder.accept(commands);
                VulkanException.check(VK10.vkEndCommandBuffer(commands), "vkEndCommandBuffer");
                VkSubmitInfo submitInfo = VkSubmitInfo.calloc(stack);
                submitInfo.sType(VK10.VK_STRUCTURE_TYPE_SUBMIT_INFO);
                submitInfo.pCommandBuffers(buf);
                // No fence is passed; completion is known only through the queue wait that
                // follows.
                VulkanException.check(VK10.vkQueueSubmit(graphicsQueue, submitInfo, 0L), "vkQueueSubmit");
                // Blocks until everything on the graphics queue has finished, not just this
                // buffer, before the pool is destroyed.
                VulkanException.check(VK10.vkQueueWaitIdle(graphicsQueue), "vkQueueWaitIdle");
            } finally {
                VK10.vkDestroyCommandPool(device, pool.get(0), null);
            }
        }
    }

    /**
     * The render pass for these attachments, in their order. Every image is kept in the GENERAL
     * layout, so a pass starts and ends in it; the external dependencies order a pass after the
     * work before it and before the work after it (a later pass samples what this one wrote).
     */
    long renderPass(List<GfxAttachmentInfo> attachments) {
        // One entry per attachment, in list order, so equal element values give equal keys by
        // List.equals. Two calls with the same attachments share one pass, while swapping a color
        // and a depth attachment gives a different key.
        List<List<Object>> key = new ArrayList<>();
        for (GfxAttachmentInfo attachment : attachments) {
            key.add(List.of(attachment.format(), attachment.loadOp(), attachment.storeOp(), attachment.depth()));
        }
        // The pass is built once per key; if createRenderPass throws, nothing is stored and a
        // later call tries again.
        return renderPasses.computeIfAbsent(key, k -> createRenderPass(attachments));
    }

    private long createRenderPass(List<GfxAttachmentInfo> attachments) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            int count = attachments.size();
            VkAttachmentDescription.Buffer descriptions = VkAttachmentDescription.calloc(count, stack);
            VkAttachmentReference.Buffer colorRefs = VkAttachmentReference.calloc(count, stack);
            // Stays null when no attachment is depth, so the subpass gets no depth-stencil
            // reference.
            VkAttachmentReference depthRef = null;
            // Counts the color references written so far. For [color, depth, color] the color
            // references point at attachments 0 and 2, the depth reference at 1, and colorCount
            // ends at 2.
            int colorCount = 0;
            for (int i = 0; i < count; i++) {
                GfxAttachmentInfo attachment = attachments.get(i);
                VkAttachmentDescription description = descriptions.get(i);
                description.format(VkFormat.toVk(attachment.format()));
                description.samples(VK10.VK_SAMPLE_COUNT_1_BIT);
                description.loadOp(loadOp(attachment.loadOp()));
                description.storeOp(attachment.storeOp() == GfxStoreOp.STORE
                        ? VK10.VK_ATTACHMENT_STORE_OP_STORE : VK10.VK_ATTACHMENT_STORE_OP_DONT_CARE);
                // Stencil uses the same load and store ops as the attachment's main aspect.
                description.stencilLoadOp(loadOp(attachment.loadOp()));
                description.stencilStoreOp(description.storeOp());
                // Starting and ending in GENERAL means the pass itself performs no layout
                // transition.
                description.initialLayout(VK10.VK_IMAGE_LAYOUT_GENERAL);
                description.finalLayout(VK10.VK_IMAGE_LAYOUT_GENERAL);
                if (attachment.depth()) {
                    // Allocated on this method's stack, which stays valid until vkCreateRenderPass
                    // has run.
                    depthRef = VkAttachmentReference.calloc(stack).set(i, VK10.VK_IMAGE_LAYOUT_GENERAL);
                } else {
                    colorRefs.get(colorCount++).set(i, VK10.VK_IMAGE_LAYOUT_GENERAL);
                }
            }
            VkSubpassDescription.Buffer subpass = VkSubpassDescription.calloc(1, stack);
            subpass.pipelineBindPoint(VK10.VK_PIPELINE_BIND_POINT_GRAPHICS);
            subpass.colorAttachmentCount(colorCount);
            // limit trims the buffer to the color references actually written, leaving out slots
            // reserved for depth attachments.
            subpass.pColorAttachments(colorRefs.limit(colorCount));
            subpass.pDepthStencilAttachment(depthRef);

            VkSubpassDependency.Buffer dependencies = VkSubpassDependency.calloc(2, stack);
            // Read and write access on both sides, the broadest memory scope, so any earlier or
            // later use is ordered against the pass.
            int access = VK10.VK_ACCESS_MEMORY_READ_BIT | VK10.VK_ACCESS_MEMORY_WRITE_BIT;
            // Incoming: everything before the pass, at any stage, completes before any graphics
            // stage of subpass 0.
            dependencies.get(0).set(VK10.VK_SUBPASS_EXTERNAL, 0, VK10.VK_PIPELINE_STAGE_ALL_COMMANDS_BIT,
                    VK10.VK_PIPELINE_STAGE_ALL_GRAPHICS_BIT, access, access, 0);
            // Outgoing: all graphics stages of subpass 0 complete before any later command starts.
            dependencies.get(1).set(0, VK10.VK_SUBPASS_EXTERNAL, VK10.VK_PIPELINE_STAGE_ALL_GRAPHICS_BIT,
                    VK10.VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, access, access, 0);

            VkRenderPassCreateInfo createInfo = VkRenderPassCreateInfo.calloc(stack);
            createInfo.sType(VK10.VK_STRUCTURE_TYPE_RENDER_PASS_CREATE_INFO);
            createInfo.pAttachments(descriptions);
            createInfo.pSubpasses(subpass);
            createInfo.pDependencies(dependencies);
            LongBuffer buf = stack.mallocLong(1);
            VulkanException.check(VK10.vkCreateRenderPass(device, createInfo, null, buf), "vkCreateRenderPass");
            // The raw handle is cached by renderPass and destroyed only by destroy.
            return buf.get(0);
        }
    }

    private static int loadOp(GfxLoadOp op) {
        // A switch expression over the enum with no default, so a null op throws
        // NullPointerException.
        return switch (op) {
            case CLEAR -> VK10.VK_ATTACHMENT_LOAD_OP_CLEAR;
            case LOAD -> VK10.VK_ATTACHMENT_LOAD_OP_LOAD;
            case DONT_CARE -> VK10.VK_ATTACHMENT_LOAD_OP_DONT_CARE;
        };
    }

    // -- GfxDevice impl --

    @Override
    public String backendName() {
        return "vulkan";
    }

    @Override
    public GfxCapabilities capabilities() {
        checkNotDestroyed();
        // Fixed values, not queried from the physical device.
        return new GfxCapabilities(false, false, true, true, true, 1, 1, 0);
    }

    @Override
    public GfxCommandQueue createCommandQueue() {
        checkNotDestroyed();
        // Kept in queues so destroy can dispose it even if the caller never does.
        VkCommandQueue queue = new VkCommandQueue(this);
        queues.add(queue);
        return queue;
    }

    @Override
    public GfxSwapchain createSwapchain(GfxSwapchainInfo info) {
        checkNotDestroyed();
        return new VkSwapchain(this, info);
    }

    @Override
    public GfxBuffer createBuffer(GfxBufferInfo info) {
        checkNotDestroyed();
        return new VkBuffer(this, info);
    }

    @Override
    public GfxTexture createTexture(GfxTextureInfo info) {
        checkNotDestroyed();
        return new VkTexture(this, info);
    }

    @Override
    public GfxSampler createSampler(GfxSamplerInfo info) {
        checkNotDestroyed();
        return new VkSampler(this, info);
    }

    @Override
    public GfxShaderModule createShaderModule(String source, GfxShaderStage stage) {
        checkNotDestroyed();
        return new VkShaderModule(this, source, stage);
    }

    @Override
    public GfxGraphicsPipeline createGraphicsPipeline(GfxShaderModule vertexShader,
                                                      GfxShaderModule fragmentShader,
                                                      GfxVertexLayout vertexLayout,
                                                      GfxGraphicsState state) {
        checkNotDestroyed();
        return new VkGraphicsPipeline(this, vertexShader, fragmentShader, vertexLayout, state);
    }

    @Override
    public GfxFence createFence() {
        checkNotDestroyed();
        return new VkFence(this);
    }

    @Override
    public GfxFramebuffer createFramebuffer(GfxTexture[] attachments) {
        checkNotDestroyed();
        return new VkFramebuffer(attachments);
    }

    @Override
    public void waitIdle() {
        checkNotDestroyed();
        // Blocks until every queue of the logical device is idle; a failing result throws
        // VulkanException.
        VulkanException.check(VK10.vkDeviceWaitIdle(device), "vkDeviceWaitIdle");
    }

    @Override
    public void destroy() {
        // A second destroy throws here instead of freeing handles twice.
        checkNotDestroyed();
        // Set before teardown so factory calls made while it runs throw.
        destroyed = true;

        // The queues wait for their work and free their command buffers and pools first.
        queues.forEach(VkCommandQueue::dispose);
        // Force-free any lingering resources so we don't leak on shutdown.
        for (VkResource resource : new ArrayList<>(liveResources.values())) {
            resource.forceFree();
        }
        liveResources.clear();
        // Render passes are children of the logical device, so they are destroyed before it.
        for (long renderPass : renderPasses.values()) {
            VK10.vkDestroyRenderPass(device, renderPass, null);
        }

        // The device goes before the instance it was created from.
        VK10.vkDestroyDevice(device, null);
        VK10.vkDestroyInstance(instance, null);
        // The create infos are freed last, after the wrappers built with them are no longer used.
        deviceCreateInfo.free();
        instanceCreateInfo.free();
    }

    /** Number of resources currently tracked as live. */
    public int liveResourceCount() {
        // Right after destroy this is 0, because the map is cleared there.
        return liveResources.size();
    }
}
