/*
 * Stand-in for Minecraft's GUI drawing, which can't be had here: no renderer, so a blit prints the
 * texture, its size as read from the resources, and where and how large the pose puts it.
 */
package net.minecraft.client.gui;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void blit(RenderPipelines.Pipeline pipeline, Identifier texture, int x, int y, float u, float v,
            int width, int height, int textureWidth, int textureHeight) {
        BufferedImage image;
        try (InputStream in = getClass().getClassLoader()
                .getResourceAsStream("assets/" + texture.namespace() + "/" + texture.path())) {
            image = in == null ? null : ImageIO.read(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (image == null) {
            System.out.println("blit " + texture + " missing");
            return;
        }
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        System.out.printf(Locale.ROOT, "blit %s %dx%d at %.2f,%.2f scale %.2f%n",
                texture, image.getWidth(), image.getHeight(), at.x, at.y, pose.m00());
    }
}
