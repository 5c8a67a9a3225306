/*
 * Stand-in for Minecraft's client, which can't be had here: the members the mod calls, plus the
 * task queue, window focus, screen and connection that the stand-in host drives.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class Minecraft {
    private static Minecraft instance;

    public final Gui gui = new Gui();
    public final Options options = new Options();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    private final Window window;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private boolean windowActive = true;
    private ClientPacketListener connection;

    public Minecraft(Window window, ClientPacketListener connection) {
        this.window = window;
        this.connection = connection;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Queues a task for the client thread; the next frame runs it. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    public Window getWindow() {
        return window;
    }

    public boolean isWindowActive() {
        return windowActive;
    }

    public void setWindowActive(boolean windowActive) {
        this.windowActive = windowActive;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void disconnect() {
        connection = null;
    }

    /** Opening a screen frees the mouse for it; closing the last one grabs the mouse again. */
    public void setScreen(Gui.Screen screen) {
        gui.setScreen(screen);
        if (screen != null) {
            mouseHandler.releaseMouse();
        } else {
            mouseHandler.grabMouse();
        }
    }
}
