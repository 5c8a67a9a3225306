/*
 * Maps points between the native window and the fixed 1920x1080 canvas, which is scaled uniformly
 * and centred so that any spare window space becomes equal bars on two opposite sides. scale picks
 * the tighter axis, and the origins split the leftover space evenly. toCanvas and toWindow invert
 * each other whenever the scale is positive.
 */
package com.zenbetia.cursor;

/**
 * Translates between native window coordinates and page coordinates. The page is letterboxed,
 * never stretched, so this is a uniform scale plus an offset. Pure math on plain numbers: no
 * Minecraft window, extractor, or SDL in here.
 */
public record CanvasMapping(double windowWidth, double windowHeight) {

    /**
     * Uses the smaller ratio so the whole canvas fits. Example: a 1920x1200 window gives min(1,
     * 1.111) = 1, so originX is 0 and originY is (1200 - 1080) / 2 = 60.
     */
    public double scale() {
        return Math.min(windowWidth / CursorProtocol.REF_WIDTH, windowHeight / CursorProtocol.REF_HEIGHT);
    }

    public double originX() {
        return (windowWidth - CursorProtocol.REF_WIDTH * scale()) / 2;
    }

    public double originY() {
        return (windowHeight - CursorProtocol.REF_HEIGHT * scale()) / 2;
    }

    /** Window position to page position, clamped to the canvas. */
    public double[] toCanvas(double windowX, double windowY) {
        double[] raw = toCanvasUnclamped(windowX, windowY);
        return new double[] {
                clamp(raw[0], CursorProtocol.REF_WIDTH),
                clamp(raw[1], CursorProtocol.REF_HEIGHT)
        };
    }

    /** Window position to page position, kept unclamped so off-canvas motion can be judged. */
    public double[] toCanvasUnclamped(double windowX, double windowY) {
        double scale = scale();
        // Written as a negated comparison so that NaN also takes this branch, which a plain scale
        // <= 0 test would miss.
        if (!(scale > 0)) {
            // A zero or NaN scale has no inverse; the centre of the page is the safest answer.
            return new double[] {CursorProtocol.REF_WIDTH / 2, CursorProtocol.REF_HEIGHT / 2};
        }
        // Continuing the 1920x1200 example, window point (960, 60) maps to canvas point (960, 0),
        // and window point (960, 10) maps to (960, -50).
        return new double[] {
                (windowX - originX()) / scale,
                (windowY - originY()) / scale
        };
    }

    /** Page position to window position, for planting the real mouse on handover. */
    public double[] toWindow(double canvasX, double canvasY) {
        double scale = scale();
        // Applies no clamping, so canvas points outside 0..1920 and 0..1080 land in the bars or
        // beyond the window.
        return new double[] {originX() + canvasX * scale, originY() + canvasY * scale};
    }

    private static double clamp(double value, double max) {
        return Math.max(0, Math.min(max, value));
    }
}
