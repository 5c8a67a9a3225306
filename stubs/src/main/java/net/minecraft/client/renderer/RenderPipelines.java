/* Stand-in for Minecraft's render pipelines, which can't be had here: names only, since nothing renders. */
package net.minecraft.client.renderer;

public final class RenderPipelines {
    public static final Pipeline GUI_TEXTURED = new Pipeline("gui_textured");

    private RenderPipelines() {}

    public record Pipeline(String name) {}
}
