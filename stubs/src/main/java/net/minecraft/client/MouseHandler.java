/*
 * Stand-in for Minecraft's MouseHandler, which can't be had here. It prints each change of the grab
 * state, and its button and scroll handlers are the game's own plain handling: each event that
 * reaches them is printed, and a press in play with the mouse free grabs it.
 */
package net.minecraft.client;

public class MouseHandler {
    private final Minecraft minecraft;
    /** The client starts in play, with the mouse grabbed. */
    private boolean mouseGrabbed = true;
    private double xpos;
    private double ypos;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void grabMouse() {
        if (minecraft.isWindowActive() && !mouseGrabbed) {
            mouseGrabbed = true;
            System.out.println("mouse grabbed");
        }
    }

    public void releaseMouse() {
        if (mouseGrabbed) {
            mouseGrabbed = false;
            System.out.println("mouse released");
        }
    }

    /** The window's motion callback, in window pixels. */
    public void onMove(long window, double x, double y) {
        xpos = x;
        ypos = y;
    }

    /** The window's button callback: SDL button numbers, action 1 a press and 0 a release. */
    public void onButton(long window, int button, int action) {
        System.out.println("game click " + button + " " + action);
        if (action == 1 && minecraft.gui.screen() == null && !mouseGrabbed) {
            grabMouse();
        }
    }

    public void onScroll(long window, double xOffset, double yOffset) {
        System.out.println("game scroll " + yOffset);
    }
}
