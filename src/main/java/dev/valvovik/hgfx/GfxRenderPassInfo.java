package dev.valvovik.hgfx;

import java.util.List;

/**
 * Defines the attachment bindings and dimensions for a render pass.
 *
 * @param width        render area width in pixels
 * @param height       render area height in pixels
 * @param attachments  attachment list; at most one may be a depth attachment
 */
public record GfxRenderPassInfo(
        List<GfxAttachmentInfo> attachments,
        int width,
        int height
) {
    public GfxRenderPassInfo(List<GfxAttachmentInfo> attachments, int width, int height) {
        // Dimensions are checked before the list is touched, so a bad size is reported even when
        // the list is null.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Render pass dimensions must be positive");
        }
        // The list is copied so that the depth count below and the stored list cannot be changed
        // afterwards. List.copyOf also rejects null elements.
        attachments = List.copyOf(attachments);
        long depthCount = attachments.stream()
                .filter(GfxAttachmentInfo::depth)
                .count();
        // Zero depth attachments is allowed, which gives a color-only pass.
        if (depthCount > 1) {
            throw new IllegalArgumentException("A render pass may have at most one depth attachment");
        }
        this.attachments = attachments;
        this.width = width;
        this.height = height;
    }
}
