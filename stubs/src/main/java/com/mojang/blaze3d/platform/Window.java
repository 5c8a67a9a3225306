/* Stand-in for Minecraft's window, which can't be had here: a size in pixels and a GUI scale, with no native window. */
package com.mojang.blaze3d.platform;

public final class Window {
    private int width;
    private int height;
    private int guiScale;

    public Window(int width, int height, int guiScale) {
        resize(width, height, guiScale);
    }

    public void resize(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    /** No native window: SDL reads handle 0 as none. */
    public long handle() {
        return 0L;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil((double) width / guiScale);
    }
}
