/*
 * Renders two frames with SkyFrameRenderer on the null device and inspects the first frame's
 * submitted buffer. That buffer holds three passes: sky, clouds and post. The test checks the
 * exact command sequence, the uniform values, which texture each pass samples or writes, and the
 * load ops and draw arguments. A dynamic proxy around the device records every framebuffer it
 * returns, because the trace does not hold them. Closing the renderer and resources at the end
 * must leave one live device resource.
 */
package dev.valvovik.engine.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.valvovik.engine.render.post.ColorGrading;
import dev.valvovik.engine.resource.ResourceManager;
import dev.valvovik.engine.shader.ClasspathShaderSourceLoader;
import dev.valvovik.hgfx.GfxDevice;
import dev.valvovik.hgfx.GfxFormat;
import dev.valvovik.hgfx.GfxFramebuffer;
import dev.valvovik.hgfx.GfxLoadOp;
import dev.valvovik.hgfx.GfxRenderPassInfo;
import dev.valvovik.hgfx.GfxTexture;
import dev.valvovik.hgfx.GfxTextureInfo;
import dev.valvovik.hgfx.GfxTextureUsage;
import dev.valvovik.hgfx.nullbackend.NullCommandBuffer;
import dev.valvovik.hgfx.nullbackend.NullCommandQueue;
import dev.valvovik.hgfx.nullbackend.NullDevice;
import dev.valvovik.hgfx.nullbackend.NullGfxBackend;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SkyFrameRendererTest {

    @Test
    void drawsSkyThenCloudsOverItThenGradesIntoThePresentTexture() {
        NullDevice nullDevice = (NullDevice) new NullGfxBackend().createDevice();
        // the null trace does not hold framebuffers, so the device's are recorded here
        List<GfxFramebuffer> framebuffers = new ArrayList<>();
        // Every GfxDevice call is forwarded to nullDevice, so the renderer runs unchanged;
        // returned framebuffers are kept in creation order.
        GfxDevice device = (GfxDevice) Proxy.newProxyInstance(GfxDevice.class.getClassLoader(),
                new Class<?>[] {GfxDevice.class}, (proxy, method, args) -> {
                    Object result = method.invoke(nullDevice, args);
                    if (result instanceof GfxFramebuffer framebuffer) {
                        framebuffers.add(framebuffer);
                    }
                    return result;
                });
        ResourceManager resources =
                new ResourceManager(device, new ClasspathShaderSourceLoader("assets.valvovik.shaders"), 8);
        NullCommandQueue queue = (NullCommandQueue) device.createCommandQueue();
        // Made directly on the device rather than through resources, so closing resources does not
        // release it.
        GfxTexture present = device.createTexture(
                GfxTextureInfo.of(16, 8, GfxFormat.RGBA8_UNORM, GfxTextureUsage.RENDER_TARGET.bit()));
        SkyFrameRenderer renderer = new SkyFrameRenderer(resources);

        // Non-neutral grading, so the post uniforms below show these exact values.
        renderer.render(queue, present, 16, 8, 2f, 0.3f, new ColorGrading(1.5f, 2f, 0.5f, 1f, 0.9f, 0.8f));
        // A second frame, used only to show that uTime advances between renders.
        renderer.render(queue, present, 16, 8, 2f, 0.3f, ColorGrading.NEUTRAL);

        List<NullCommandBuffer.Command> trace = queue.submittedBuffers().get(0).trace();
        // Sky sets four vec3 uniforms and one float before its draw; clouds bind the scene
        // texture; post binds it and sets the grading uniforms.
        assertEquals(List.of("BEGIN_RENDER_PASS", "BIND_PIPELINE", "SET_UNIFORM_3F", "SET_UNIFORM_3F",
                "SET_UNIFORM_3F", "SET_UNIFORM_3F", "SET_UNIFORM_1F", "BIND_VERTEX_BUFFER", "DRAW", "END_RENDER_PASS",
                "BEGIN_RENDER_PASS", "BIND_PIPELINE", "BIND_TEXTURE", "SET_UNIFORM_1F", "SET_UNIFORM_1F",
                "BIND_VERTEX_BUFFER", "DRAW", "END_RENDER_PASS",
                "BEGIN_RENDER_PASS", "BIND_PIPELINE", "BIND_TEXTURE", "SET_UNIFORM_1F", "SET_UNIFORM_1F",
                "SET_UNIFORM_1F", "SET_UNIFORM_3F", "BIND_VERTEX_BUFFER", "DRAW", "END_RENDER_PASS"),
                trace.stream().map(NullCommandBuffer.Command::typeName).toList());
        // uSunIntensity and uCloudCoverage echo the 2f and 0.3f passed to render; the last four
        // echo the ColorGrading values.
        assertEquals(List.of("uSkyZenith[0.15, 0.25, 0.5]", "uSkyHorizon[0.6, 0.7, 0.85]",
                "uSunDirection[0.5, 0.9, 0.0]", "uSunColor[1.0, 0.9, 0.7]", "uSunIntensity[2.0]",
                "uTime[0.016]", "uCloudCoverage[0.3]",
                "uExposure[1.5]", "uGamma[2.0]", "uSaturation[0.5]", "uTint[1.0, 0.9, 0.8]"), uniforms(trace));
        // Index 5 is uTime: 0.016 in frame one and 0.032 in frame two.
        assertEquals("uTime[0.032]", uniforms(queue.submittedBuffers().get(1).trace()).get(5));

        // sky writes the scene, clouds sample and load it, post samples it and writes the present texture
        GfxTexture scene = framebuffers.get(0).getAttachment(0);
        // Command 12 is the clouds pass's BIND_TEXTURE; element 1 of its payload is the bound
        // texture.
        assertSame(scene, ((Object[]) trace.get(12).payload())[1]);
        // Clouds also render into scene, so they draw over the sky.
        assertSame(scene, framebuffers.get(1).getAttachment(0));
        // Command 20 is post's BIND_TEXTURE, sampling the same scene.
        assertSame(scene, ((Object[]) trace.get(20).payload())[1]);
        assertSame(present, framebuffers.get(2).getAttachment(0));
        // Commands 0, 10 and 18 are the three BEGIN_RENDER_PASS. Clouds load so the sky stays
        // underneath; sky and post clear.
        assertEquals(List.of(GfxLoadOp.CLEAR, GfxLoadOp.LOAD, GfxLoadOp.CLEAR), List.of(0, 10, 18).stream()
                .map(i -> ((GfxRenderPassInfo) trace.get(i).payload()).attachments().get(0).loadOp()).toList());
        // the fullscreen triangle
        assertEquals(List.of(3, 1), Arrays.stream((int[]) trace.get(8).payload()).boxed().toList());

        renderer.close();
        resources.close();
        // Exactly one device resource is still live after both closes; present was never released
        // here.
        assertEquals(1, nullDevice.liveResourceCount());
    }

    private static List<String> uniforms(List<NullCommandBuffer.Command> trace) {
        // Each uniform as name plus values, in trace order, so a whole frame's uniforms compare as
        // one list.
        return trace.stream().filter(c -> c.typeName().startsWith("SET_UNIFORM"))
                .map(c -> (NullCommandBuffer.Uniform) c.payload())
                .map(u -> u.name() + Arrays.toString(u.values())).toList();
    }
}
