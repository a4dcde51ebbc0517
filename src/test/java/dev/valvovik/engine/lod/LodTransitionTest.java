/*
 * Steps one section through a LodTransition made with 2. Each update at an unchanged level raises
 * the factor by 0.5 until it holds at 1, and a new level drops it back to 0.
 */
package dev.valvovik.engine.lod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.valvovik.engine.world.SectionCoord;

import org.junit.jupiter.api.Test;

class LodTransitionTest {
    @Test
    void fadeRampsOverItsFramesHoldsAtOneAndRestartsWhenTheLevelChanges() {
        LodTransition transition = new LodTransition(2);
        SectionCoord coord = new SectionCoord(1, 2, 3);
        // Untracked: fully transitioned.
        assertEquals(1f, transition.factor(coord));
        // The first update of an untracked section starts its fade at 0.
        assertEquals(0f, transition.update(coord, 1));
        assertEquals(0.5f, transition.update(coord, 1));
        assertEquals(1f, transition.update(coord, 1));
        assertEquals(1f, transition.update(coord, 1));
        assertEquals(0f, transition.update(coord, 2));
        // factor() reads the current value without advancing it.
        assertEquals(0f, transition.factor(coord));
    }
}
