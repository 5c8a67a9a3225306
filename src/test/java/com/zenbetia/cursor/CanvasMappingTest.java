/*
 * Checks window-to-canvas mapping with worked numbers, and that a turned hitbox answers for its
 * turned area rather than its stored rectangle.
 */
package com.zenbetia.cursor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CanvasMappingTest {

    @Test
    void letterboxesTheCanvasInA1920x1200Window() {
        CanvasMapping mapping = new CanvasMapping(1920, 1200);
        assertEquals(1, mapping.scale());
        assertEquals(0, mapping.originX());
        assertEquals(60, mapping.originY());
        // With scale 1 and origin (0, 60), canvas y 540 lands at 540 + 60 = 600, and window y 10
        // gives 10 − 60 = −50, which toCanvas clamps to 0.
        assertArrayEquals(new double[] {960, 600}, mapping.toWindow(960, 540));
        assertArrayEquals(new double[] {960, -50}, mapping.toCanvasUnclamped(960, 10));
        assertArrayEquals(new double[] {960, 0}, mapping.toCanvas(960, 10));
    }

    @Test
    void zeroWindowGivesTheCentre() {
        // A 0 by 0 window gives 960, 540 even for a point outside it.
        assertArrayEquals(new double[] {960, 540}, new CanvasMapping(0, 0).toCanvas(100, 100));
    }

    @Test
    void rotatedHitboxContainsItsTurnedArea() {
        CursorProtocol.Hitbox box = new CursorProtocol.Hitbox(0, 0, 10, 2, 90, 0, true);
        // (5, 5) lies outside the unturned 10 by 2 box and (8, 1) inside it, so these answers show
        // the 90 degree turn is applied.
        assertTrue(box.contains(5, 5));
        assertFalse(box.contains(8, 1));
    }
}
