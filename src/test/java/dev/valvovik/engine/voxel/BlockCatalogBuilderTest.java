/*
 * Checks that a BlockCatalog returns the registered block type for an id and treats id 0 and any
 * unregistered id as air. Id 0 can't be registered, re-registering an id replaces its block, and a
 * catalog built earlier still sees later registrations.
 */
package dev.valvovik.engine.voxel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BlockCatalogBuilderTest {
    @Test
    void resolvesRegisteredIdsAndAirForTheRest() {
        BlockType stone = new BlockType("stone", true, true, 0.5f, 0.5f, 0.5f);
        BlockType dirt = new BlockType("dirt", true, true, 0.4f, 0.3f, 0.2f);
        BlockCatalogBuilder builder = new BlockCatalogBuilder().register(1, stone);
        BlockCatalog catalog = builder.build();

        assertSame(stone, catalog.block(1));
        assertTrue(catalog.isAir(0));
        // An id that was never registered counts as air, like 0.
        assertTrue(catalog.isAir(7), "unknown id");
        assertFalse(catalog.isAir(1));
        // Id 0 is reserved and can't be registered.
        assertThrows(IllegalArgumentException.class, () -> builder.register(0, stone));
        // Registering again replaces, and the built catalog sees registrations made after build.
        builder.register(1, dirt).register(7, stone);
        assertSame(dirt, catalog.block(1));
        assertSame(stone, catalog.block(7));
    }
}
