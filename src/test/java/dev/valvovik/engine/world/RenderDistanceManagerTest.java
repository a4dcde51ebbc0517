/*
 * Checks streaming around the camera. The planner lists the 16-block sections inside a sphere of
 * the render distance, centred on the section that holds the camera, with the centre first, then
 * those ahead along the view direction, and those behind last. The manager compares each plan with
 * the sections marked loaded to decide what to load and what to unload, so markLoaded must be
 * called between updates.
 */
package dev.valvovik.engine.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valvovik.engine.math.Vec3;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RenderDistanceManagerTest {
    private static final Vec3 EAST = new Vec3(1, 0, 0);

    @Test
    void plansNearestAndForwardFirstThenUnloadsWhatFallsBehind() {
        RenderDistanceManager manager = new RenderDistanceManager();
        // Radius 1 keeps the centre and its six face neighbours, the 7 sections checked below.
        manager.setRenderDistance(1);
        // Camera at the centre of section (0,0,0), looking along +X.
        RenderDistanceManager.Plan first = manager.update(new Vec3(8, 8, 8), EAST);
        List<SectionCoord> all = first.all();
        assertEquals(7, all.size());
        assertEquals(new SectionCoord(0, 0, 0), all.get(0));
        assertEquals(new SectionCoord(1, 0, 0), all.get(1), "the section ahead comes before the sides");
        assertEquals(new SectionCoord(-1, 0, 0), all.get(6), "the section behind comes last");
        assertEquals(all, first.toLoad());
        // Marking them loaded is what lets the next update list only the differences.
        all.forEach(manager::markLoaded);

        // Two sections east: only (1,0,0) is shared between the old and new spheres.
        RenderDistanceManager.Plan moved = manager.update(new Vec3(40, 8, 8), EAST);
        Set<SectionCoord> expectedLoad = new HashSet<>(moved.all());
        expectedLoad.remove(new SectionCoord(1, 0, 0));
        Set<SectionCoord> expectedUnload = new HashSet<>(all);
        expectedUnload.remove(new SectionCoord(1, 0, 0));
        assertEquals(expectedLoad, new HashSet<>(moved.toLoad()));
        // The new sphere has 7 sections, and one of them, (1,0,0), is already loaded, leaving 6 to
        // load.
        assertEquals(6, moved.toLoad().size());
        assertEquals(expectedUnload, new HashSet<>(moved.toUnload()));
    }

    @Test
    void plannerCentresOnTheFlooredSectionAndKeepsASphere() {
        // x = -0.5 lies in section -1; radius 2 keeps the 33 offsets with dx²+dy²+dz² <= 4.
        List<SectionCoord> plan = new StreamingPlanner().plan(new Vec3(-0.5f, 8, 8), EAST, 2);
        assertEquals(33, plan.size());
        // (-3,0,0) is offset -2 from the centre section -1, so it lies inside the sphere.
        assertTrue(plan.contains(new SectionCoord(-3, 0, 0)));
        // (2,0,0) is offset 3 from the centre, so it is too far away.
        assertFalse(plan.contains(new SectionCoord(2, 0, 0)));
        assertFalse(plan.contains(new SectionCoord(1, 1, 0)), "offset (2,1,0) is outside the sphere");
    }
}
