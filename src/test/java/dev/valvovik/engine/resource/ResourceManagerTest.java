/*
 * Exercises ResourceManager over the null graphics device, whose buffers and textures expose their
 * bytes so uploads can be checked directly. The mesh, texture, buffer and upload managers all
 * charge one shared memory account, so the tests compare its byte totals after each step. Closing
 * the manager must free every device resource and zero that account. Other tests cover the buffer
 * pool's exact-match reuse and capacity, double releases, and how a failing upload affects the
 * rest of its batch.
 */
package dev.valvovik.engine.resource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.valvovik.engine.memory.GpuMemoryManager;
import dev.valvovik.engine.memory.GpuMemoryStats;
import dev.valvovik.engine.memory.GpuResourceType;
import dev.valvovik.engine.mesh.Mesh;
import dev.valvovik.engine.mesh.MeshBuilder;
import dev.valvovik.engine.mesh.VertexFormat;
import dev.valvovik.engine.shader.MemoryShaderSourceLoader;
import dev.valvovik.engine.upload.UploadScheduler;
import dev.valvovik.hgfx.GfxBuffer;
import dev.valvovik.hgfx.GfxBufferUsage;
import dev.valvovik.hgfx.GfxFormat;
import dev.valvovik.hgfx.GfxTexture;
import dev.valvovik.hgfx.GfxTextureInfo;
import dev.valvovik.hgfx.GfxTextureUsage;
import dev.valvovik.hgfx.nullbackend.NullBuffer;
import dev.valvovik.hgfx.nullbackend.NullDevice;
import dev.valvovik.hgfx.nullbackend.NullGfxBackend;
import dev.valvovik.hgfx.nullbackend.NullTexture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ResourceManagerTest {

    private final NullDevice device = (NullDevice) new NullGfxBackend().createDevice();
    /**
     * The last argument, 1, is the buffer pool capacity that the second test relies on.
     */
    private final ResourceManager resources = new ResourceManager(device, new MemoryShaderSourceLoader(), 1);

    @Test
    void uploadsMeshAndTextureAccountsMemoryAndFreesEverythingOnClose() {
        MeshBuilder builder = new MeshBuilder(VertexFormat.POSITION_COLOR, 0);
        for (int i = 0; i < 5; i++) {
            builder.positionColor(i, 2 * i, 3 * i, 1f, 0f, 0.5f, 1f);
        }
        // quad(0, 1, 2, 3) becomes the two triangles 0,1,2 and 2,3,0, and index(4) adds one more
        // index, giving the 7 indices checked below.
        Mesh mesh = resources.meshes().createMesh(builder.quad(0, 1, 2, 3).index(4).end());
        // The texture is 2x2 RGBA8 with two levels, which is why the memory stats show 2 x 16 = 32
        // texture bytes.
        GfxTexture texture = resources.textures().create(new GfxTextureInfo(2, 2, GfxFormat.RGBA8_UNORM,
                GfxTextureUsage.STREAMED.bit(), 2, 1));
        UploadScheduler uploads = resources.uploads();
        // Uploads only queue here; nothing reaches the texture or buffer until flush, which
        // returns how many were applied.
        uploads.uploadTexture(texture, 1, new byte[] {9, 8, 7, 6});
        // Offset 2 lands inside vertex 0's x float, so only bytes 2..3 of the buffer change.
        uploads.uploadBuffer(mesh.vertexBuffer(), 2, new byte[] {5, 5});
        assertEquals(2, uploads.flush());

        assertEquals(5, mesh.vertexCount());
        assertEquals(7, mesh.indexCount());
        byte[] raw = ((NullBuffer) mesh.vertexBuffer()).contents();
        // Native order matches how the builder wrote the floats.
        ByteBuffer vertices = ByteBuffer.wrap(raw).order(ByteOrder.nativeOrder());
        // 16 bytes per vertex: three 4-byte floats followed by four colour bytes.
        assertEquals(5 * 16, raw.length);
        // vertex 4: position (4, 8, 12) then colour bytes; the upload overwrote bytes 2..3 of vertex 0
        assertEquals(8f, vertices.getFloat(4 * 16 + 4));
        assertEquals(12f, vertices.getFloat(4 * 16 + 8));
        // Colour 0.5 maps to 127, not 128: 0.5 x 255 = 127.5 is truncated.
        assertArrayEquals(new byte[] {(byte) 255, 0, 127, (byte) 255}, Arrays.copyOfRange(raw, 4 * 16 + 12, 5 * 16));
        // Vertex 0's x is 0.0f, all zero bytes, so the only non-zero bytes are the two uploaded
        // 5s.
        assertArrayEquals(new byte[] {0, 0, 5, 5}, Arrays.copyOfRange(raw, 0, 4));
        int[] indices = new int[7];
        ByteBuffer.wrap(((NullBuffer) mesh.indexBuffer()).contents()).order(ByteOrder.nativeOrder())
                .asIntBuffer().get(indices);
        assertArrayEquals(new int[] {0, 1, 2, 2, 3, 0, 4}, indices);
        assertArrayEquals(new byte[] {9, 8, 7, 6}, ((NullTexture) texture).contents(1));

        ResourceStats stats = resources.stats();
        // textures count every mip at full size
        assertEquals(new GpuMemoryStats(80 + 28 + 32, 140, 3, 108, 32), stats.memory());
        // Comparing the whole record makes any unexpected change in the other counts fail too.
        assertEquals(new ResourceStats(stats.memory(), 0, 2, 1, 1, 0, 0), stats);

        resources.close();
        assertEquals(0, device.liveResourceCount());
        assertEquals(0, resources.memory().stats().currentBytes());
        // Once the manager is closed, stats refuses to report rather than returning zeros.
        assertThrows(IllegalStateException.class, resources::stats);
    }

    @Test
    void poolReusesExactSizeAndUsageUpToCapacity() {
        BufferManager buffers = resources.buffers();
        int vertex = GfxBufferUsage.VERTEX.bit();
        GfxBuffer a = buffers.acquire(64, vertex);
        // Two acquires of the same size and usage give two separate buffers while the pool is
        // empty.
        GfxBuffer b = buffers.acquire(64, vertex);
        buffers.releaseBuffer(a);
        // capacity 1: the second return is released and its budget freed
        buffers.releaseBuffer(b);
        assertEquals(1, buffers.pooledCount());
        assertEquals(1, device.liveResourceCount());
        assertEquals(64, buffers.memory().stats().currentBytes());
        // a is already pooled, so returning it a second time is rejected.
        assertThrows(IllegalArgumentException.class, () -> buffers.releaseBuffer(a));

        // The pool matches on exact size and usage, so a 32-byte request and an INDEX-usage
        // request both allocate new buffers.
        assertNotSame(a, buffers.acquire(32, vertex));
        assertNotSame(a, buffers.acquire(64, GfxBufferUsage.INDEX.bit()));
        assertSame(a, buffers.acquire(64, vertex));
        assertEquals(0, buffers.pooledCount());
        // a is counted once more (it stayed charged while pooled), plus the new 32- and 64-byte
        // buffers; b's 64 bytes were freed when the full pool turned it away.
        assertEquals(64 + 32 + 64, buffers.memory().stats().currentBytes());

        // A mesh built without indices gets a null index buffer, and releasing it still works.
        Mesh plain = resources.meshes().createMesh(new MeshBuilder(VertexFormat.POSITION).position(1, 2, 3).end());
        assertNull(plain.indexBuffer());
        resources.meshes().releaseMesh(plain);
        assertThrows(IllegalArgumentException.class, () -> resources.meshes().releaseMesh(plain));
    }

    @Test
    void textureAndMemoryRules() {
        TextureManager textures = resources.textures();
        // 4x4 RGBA16_FLOAT is 4 x 4 x 8 = 128 bytes; the RGBA8 texture on the next line is 64.
        textures.create(GfxTextureInfo.of(4, 4, GfxFormat.RGBA16_FLOAT, GfxTextureUsage.SAMPLED.bit()));
        GfxTexture other = textures.create(GfxTextureInfo.of(4, 4, GfxFormat.RGBA8_UNORM, GfxTextureUsage.SAMPLED.bit()));
        // still referenced elsewhere: the manager forgets it and returns its budget all the same
        other.acquire();
        textures.releaseTexture(other);
        assertThrows(IllegalArgumentException.class, () -> textures.releaseTexture(other));
        // After the release 128 bytes remain; 192 = 128 + 64, the total held before it.
        assertEquals(new GpuMemoryStats(128, 192, 1, 0, 128), textures.memory().stats());

        GpuMemoryManager memory = new GpuMemoryManager();
        GpuMemoryManager.Allocation allocation = memory.allocate(GpuResourceType.BUFFER, 10);
        memory.free(allocation);
        // A standalone GpuMemoryManager rejects freeing the same allocation twice and a negative
        // size.
        assertThrows(IllegalArgumentException.class, () -> memory.free(allocation));
        assertThrows(IllegalArgumentException.class, () -> memory.allocate(GpuResourceType.TEXTURE, -1));

        UploadScheduler uploads = resources.uploads();
        // Unlike the first test's texture, this one has only the SAMPLED usage bit.
        GfxTexture fixed = textures.create(GfxTextureInfo.of(1, 1, GfxFormat.R8_UNORM, GfxTextureUsage.SAMPLED.bit()));
        GfxBuffer buffer = resources.buffers().acquire(4, GfxBufferUsage.UNIFORM.bit());
        uploads.uploadTexture(fixed, 0, new byte[1]);
        uploads.uploadBuffer(buffer, 0, new byte[] {1, 2, 3, 4});
        // a failing upload drops the rest of its batch
        assertThrows(IllegalArgumentException.class, uploads::flush);
        assertEquals(0, uploads.pendingCount());
        // The buffer upload queued after the failing one was never applied, so the buffer still
        // holds zeros.
        assertArrayEquals(new byte[4], ((NullBuffer) buffer).contents());
        uploads.close();
        // A closed scheduler rejects new uploads.
        assertThrows(IllegalStateException.class, () -> uploads.uploadBuffer(buffer, 0, new byte[1]));
    }
}
