/*
 * Runs the client side of the page cursor from shared static state. Server frames arriving through
 * onPayload drive a small state machine: a Welcome with a matching protocol sets linked, and after
 * that one session at a time lives between Open and Close. Open frees the mouse through takeMouse.
 * Each frame, render re-asserts that through keepMouse, throttles Move reports and draws the arrow
 * or hand sprite, while beforeBossBars refreshes hover from any released hitboxes. The input hooks
 * turn presses and wheel notches into Click and Scroll. endSession undoes everything and re-grabs
 * the mouse when nothing else holds it.
 */
package com.zenbetia.cursor;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.zenbetia.cursor.CursorProtocol.ClientMessage;
import com.zenbetia.cursor.CursorProtocol.Click;
import com.zenbetia.cursor.CursorProtocol.Close;
import com.zenbetia.cursor.CursorProtocol.Hello;
import com.zenbetia.cursor.CursorProtocol.Hover;
import com.zenbetia.cursor.CursorProtocol.Layer;
import com.zenbetia.cursor.CursorProtocol.Move;
import com.zenbetia.cursor.CursorProtocol.Open;
import com.zenbetia.cursor.CursorProtocol.Scroll;
import com.zenbetia.cursor.CursorProtocol.ServerMessage;
import com.zenbetia.cursor.CursorProtocol.Variant;
import com.zenbetia.cursor.CursorProtocol.Welcome;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;
import org.lwjgl.sdl.SDLMouse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client end of the cursor handoff. Owns the whole decision: is the management page's custom
 * cursor active, and how does the mouse behave because of it?
 *
 * <p>Between sessions the mouse is left to Minecraft. From {@code Open} to {@code Close} the mouse
 * is released, the system cursor is hidden, and a sprite is drawn in its place; motion, clicks and
 * wheel notches are reported to the page in page pixels.
 */
public final class CursorClient {

    public static final Logger LOGGER = LoggerFactory.getLogger("zenbetia_cursor");

    /**
     * Each sprite width and SPRITE_HEIGHT are passed to blit as both the region size and the
     * texture size, so they must equal the pixel size of the matching PNG.
     */
    private static final Identifier ARROW = Identifier.fromNamespaceAndPath("zenbetia_cursor", "textures/gui/cursor_default.png");
    private static final Identifier HAND = Identifier.fromNamespaceAndPath("zenbetia_cursor", "textures/gui/cursor_pointer.png");
    private static final int ARROW_WIDTH = 15;
    private static final int HAND_WIDTH = 17;
    private static final int SPRITE_HEIGHT = 24;
    /** The sprite cell size, the square the tip geometry is measured against. */
    private static final double CURSOR_SIZE_PX = 24;
    /** The hand tip inside that square; y is 0. */
    private static final double HAND_HOTSPOT_X = 5;

    /**
     * Compared with the session id of every Close, Hover, Layer and Variant; while no page is
     * open, none of them can match a real id.
     */
    private static final int NO_SESSION = -1;

    /**
     * Stays null until init. While it is null, send drops every message and onWelcome ignores the
     * server, so no session can start.
     */
    private static CursorPlatform platform;
    /** Config loaded at startup. */
    private static CursorConfig config = new CursorConfig();
    /** A compatible server answered the handshake. */
    private static boolean linked;
    /** The open session id, or {@link #NO_SESSION} while between pages. */
    private static int session = NO_SESSION;
    /**
     * Set from each Open and used to convert between canvas units and page pixels in both
     * directions.
     */
    private static double pageWidth = CursorProtocol.REF_WIDTH;
    private static double pageHeight = CursorProtocol.REF_HEIGHT;
    /** Latest hover state from the page: is a clickable under the cursor right now. */
    private static boolean overClickable;

    /** Hand hitboxes released from the page, valid for {@link #session}'s current target. */
    private static final LocalHover localHover = new LocalHover();

    /**
     * Sixteen milliseconds, which allows at most about 62 Move messages per second.
     */
    private static final long MOVE_INTERVAL_NANOS = 16_000_000L;
    private static long lastMoveNanos;
    /** Last cursor position reported to the page, to send nothing when nothing moved. */
    private static float sentX = Float.NaN;
    /**
     * NaN never equals a float, so the change test in render passes on the first frame after a
     * reset and the session's first position is always sent.
     */
    private static float sentY = Float.NaN;

    /** Whether the system cursor is currently hidden, so we never repeat the SDL call. */
    private static boolean cursorHidden;
    /** Window-space position of the real mouse, kept in step so warping back loses nothing. */
    private static double lastWindowX = Double.NaN;
    /**
     * Stays NaN until an Open or a free-mouse frame sets it. takeMouse skips the warp while it is
     * NaN.
     */
    private static double lastWindowY = Double.NaN;

    private CursorClient() {}

    // --- Wiring (called by the platform entrypoints) ---

    public static void init(CursorPlatform loader, CursorConfig loadedConfig) {
        // Must run before the first Welcome arrives. Until then platform is null, so onWelcome
        // ignores the server and no session can start.
        platform = loader;
        config = loadedConfig;
        LOGGER.info("[Zenbetia Cursor] Ready ({}).", config.enabled ? "enabled" : "disabled in config");
    }

    /** Entry point for every inbound {@code zenbetia:customui} payload. */
    public static void onPayload(byte[] data) {
        // Unknown, short or oversized frames decode to null and are dropped without any effect.
        ServerMessage message = CursorProtocol.decodeServer(data);
        if (message == null) {
            return;
        }
        // Apart from Welcome and Open, every message is ignored unless it names the open session,
        // so late traffic for a closed page cannot touch the current one.
        switch (message) {
            case Welcome m -> onWelcome(m);
            case Open m -> onOpen(m);
            case Close m -> {
                if (m.session() == session) {
                    endSession();
                }
            }
            case Hover m -> {
                if (m.session() == session) {
                    overClickable = m.clickable();
                }
            }
            case Layer m -> {
                if (m.session() == session) {
                    localHover.set(m);
                }
            }
            case Variant m -> {
                if (m.session() == session) {
                    localHover.update(m);
                }
            }
        }
    }

    private static void onWelcome(Welcome welcome) {
        // When the config is disabled or platform is missing, no Hello is sent and linked stays
        // false, so every later Open is ignored.
        if (!config.enabled || platform == null) {
            return;
        }
        if (welcome.protocol() != CursorProtocol.VERSION) {
            LOGGER.info("[Zenbetia Cursor] Server speaks protocol {}, this mod {}: staying off.",
                    welcome.protocol(), CursorProtocol.VERSION);
            return;
        }
        // linked gates only Open; onDisconnect clears it again.
        linked = true;
        send(new Hello(CursorProtocol.VERSION, platform.modVersion()));
    }

    private static void onOpen(Open open) {
        if (!linked) {
            return;
        }
        if (session != NO_SESSION) {
            // A second Open without a Close is treated as the close it implies.
            endSession();
        }
        session = open.session();
        // Only positive sizes are kept. Zero, negative values and NaN (for which the comparison is
        // false) fall back to the reference canvas size.
        pageWidth = open.pageWidth() > 0 ? open.pageWidth() : CursorProtocol.REF_WIDTH;
        pageHeight = open.pageHeight() > 0 ? open.pageHeight() : CursorProtocol.REF_HEIGHT;
        // Clears hover and the last-sent position so the new page gets a fresh first Move and
        // starts on the arrow.
        overClickable = false;
        sentX = Float.NaN;
        sentY = Float.NaN;
        Window window = Minecraft.getInstance().getWindow();
        CanvasMapping mapping = mapping(window);
        // Open carries page pixels, which are scaled to canvas units and then to window pixels.
        // Example: a 960x540 page in a 1920x1200 window maps point (480, 270) to canvas (960, 540)
        // and then to window (960, 600).
        double[] start = mapping.toWindow(
                open.x() * CursorProtocol.REF_WIDTH / pageWidth,
                open.y() * CursorProtocol.REF_HEIGHT / pageHeight);
        lastWindowX = start[0];
        lastWindowY = start[1];
        // takeMouse warps the real mouse to that start point before hiding the system cursor.
        takeMouse();
    }

    /** The connection to the server is gone; forget the session and stay out of the way. */
    public static void onDisconnect() {
        // Ends the session first so the cursor is shown and the grab is restored where possible;
        // clearing linked then keeps any further Open from starting a session.
        endSession();
        linked = false;
    }

    private static void endSession() {
        if (session == NO_SESSION) {
            return;
        }
        // Cleared first, so isActive turns false at once and the input and render hooks stop
        // acting.
        session = NO_SESSION;
        overClickable = false;
        localHover.clear();
        showSystemCursor();
        Minecraft minecraft = Minecraft.getInstance();
        // Hand the mouse back, unless a real screen owns it now.
        if (minecraft.gui.screen() == null && !minecraft.mouseHandler.isMouseGrabbed() && minecraft.isWindowActive()) {
            minecraft.mouseHandler.grabMouse();
        }
    }

    public static boolean isActive() {
        return session != NO_SESSION;
    }

    private static void send(ClientMessage message) {
        // Without a platform there is no channel, so the message is dropped silently.
        if (platform == null) {
            return;
        }
        try {
            platform.send(CursorProtocol.encode(message));
        } catch (RuntimeException e) {
            // Dropping one message is fine; crashing the client is not.
            LOGGER.warn("[Zenbetia Cursor] Could not send {}: {}", message.getClass().getSimpleName(), e.toString());
        }
    }

    // --- Mouse takeover ---

    /**
     * Free the mouse for the page: drop the held-button state, release the grab, warp to the
     * remembered position, and hide the system cursor.
     */
    private static void takeMouse() {
        Minecraft minecraft = Minecraft.getInstance();
        // Forget button state, so a click already held when the page opened cannot stick.
        minecraft.options.keyUse.setDown(false);
        minecraft.options.keyAttack.setDown(false);

        MouseHandler mouse = minecraft.mouseHandler;
        // Releases only when grabbed, so a mouse that is already free is left alone.
        if (mouse.isMouseGrabbed()) {
            // The page needs a free mouse.
            mouse.releaseMouse();
        }
        Window window = minecraft.getWindow();
        // Back to where it was, if a position is known.
        if (!Double.isNaN(lastWindowX)) {
            SDLMouse.SDL_WarpMouseInWindow(window.handle(), (float) lastWindowX, (float) lastWindowY);
        }
        hideSystemCursor();
    }

    private static void hideSystemCursor() {
        if (cursorHidden) {
            return;
        }
        SDLMouse.SDL_HideCursor();
        cursorHidden = true;
    }

    private static void showSystemCursor() {
        if (!cursorHidden) {
            return;
        }
        SDLMouse.SDL_ShowCursor();
        cursorHidden = false;
    }

    /**
     * One frame of keep-alive while the page is up: if something grabbed the mouse again, release
     * it back to the page.
     *
     * @return false when the mouse had to be taken back this frame, true otherwise
     */
    private static boolean keepMouse(Minecraft minecraft) {
        // Returning true lets render carry on. Under a screen, the change test and the early
        // return in render then skip both Move and the sprite; with only the window inactive, both
        // still run.
        if (minecraft.gui.screen() != null || !minecraft.isWindowActive()) {
            // A real screen owns the mouse, or the window sits behind another app.
            showSystemCursor();
            return true;
        }
        // Something re-grabbed the mouse, so it is taken back. Returning false skips this frame's
        // Move and sprite, which would otherwise use the grabbed position.
        if (minecraft.mouseHandler.isMouseGrabbed()) {
            takeMouse();
            return false;
        }
        // The mouse is free for the page; remember where it is for the next warp.
        hideSystemCursor();
        // Recorded on every free frame so that a later takeMouse warps back to exactly this point.
        lastWindowX = minecraft.mouseHandler.xpos();
        lastWindowY = minecraft.mouseHandler.ypos();
        return true;
    }

    // --- Input hooks (called from MouseHandlerMixin, which both loaders load) ---

    /**
     * Mouse buttons while the page is up and no screen is open. A release clears the key state
     * for that button; a left or right press is sent to the page when it lands on the page.
     *
     * @return whether the event is taken here
     */
    public static boolean onButton(int button, int action) {
        // Returning false outside a session or under a screen leaves the event to Minecraft's own
        // handling.
        if (!isActive()) {
            return false;
        }
        if (Minecraft.getInstance().gui.screen() != null) {
            return false;
        }
        // Action 0 is a release.
        if (action == 0) {
            // The release is consumed here, so the mapping for this button is cleared explicitly.
            // Otherwise a press that began before the page opened could stay held.
            KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(button), false);
        }
        // Action 1 is a press.
        if (action == 1) {
            byte which = switch (button) {
                case SDLMouse.SDL_BUTTON_LEFT -> CursorProtocol.BUTTON_LEFT;
                case SDLMouse.SDL_BUTTON_RIGHT -> CursorProtocol.BUTTON_RIGHT;
                default -> -1;
            };
            // Middle and extra buttons are consumed without sending a Click.
            if (which >= 0) {
                float[] at = cursorOnPage(Minecraft.getInstance());
                // The bounds are inclusive and checked in page pixels. A press off the page is
                // still consumed, but nothing is sent.
                if (at[0] >= 0 && at[0] <= pageWidth && at[1] >= 0 && at[1] <= pageHeight) {
                    send(new Click(session, which, at[0], at[1]));
                }
            }
        }
        // Every button event during an active session without a screen is consumed, including
        // releases and ignored buttons.
        return true;
    }

    /** Wheel scrolled to the page instead of the inventory. */
    public static boolean onScroll(double yOffset) {
        if (!isActive() || Minecraft.getInstance().gui.screen() != null) {
            return false;
        }
        // Only the sign of the offset is kept, giving one notch per event whatever its size.
        // Example: 2.5 sends -1 and -0.3 sends 1.
        if (yOffset != 0) {
            // Positive from the wheel means up, which is a negative page delta.
            send(new Scroll(session, (byte) (yOffset > 0 ? -1 : 1)));
        }
        return true;
    }

    // --- Coordinates ---

    private static CanvasMapping mapping(Window window) {
        // Built fresh on each call, so a window resize takes effect on the next use without any
        // cached state.
        return new CanvasMapping(window.getScreenWidth(), window.getScreenHeight());
    }

    /** The real mouse position in page pixels (unclamped), matching the mapping the page uses. */
    private static float[] cursorOnPage(Minecraft minecraft) {
        // Left unclamped so that presses outside the page can be told apart. Example: with a
        // 960x540 page, canvas point (960, 540) becomes (480, 270).
        double[] canvas = mapping(minecraft.getWindow()).toCanvasUnclamped(
                minecraft.mouseHandler.xpos(), minecraft.mouseHandler.ypos());
        return new float[] {
                (float) (canvas[0] * pageWidth / CursorProtocol.REF_WIDTH),
                (float) (canvas[1] * pageHeight / CursorProtocol.REF_HEIGHT)
        };
    }

    // --- Rendering ---

    /**
     * Called first thing in the boss-bar render path, i.e. before the whole HUD. Checks what the
     * cursor is over against the boxes the page released.
     */
    public static void beforeBossBars() {
        // Runs only while the page has released hitboxes; otherwise the hover state comes from
        // Hover messages alone.
        if (!isActive() || !localHover.active()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Skipped under a screen or while the mouse is grabbed, the same cases in which render
        // sends nothing and draws no sprite.
        if (minecraft.gui.screen() != null || minecraft.mouseHandler.isMouseGrabbed()) {
            return;
        }
        float[] onPage = cursorOnPage(minecraft);
        localHover.apply(minecraft, onPage[0], onPage[1]);
    }

    /** Called at the head of the cursor layer. */
    public static void render(GuiGraphicsExtractor graphics) {
        if (!isActive()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // A false result means keepMouse has just re-taken the mouse, so drawing waits for the
        // next frame.
        if (!keepMouse(minecraft)) {
            return;
        }

        // Mouse motion to the page, throttled to at most one per MOVE_INTERVAL_NANOS.
        float[] onPage = cursorOnPage(minecraft);
        long now = System.nanoTime();
        // A change that falls inside the 16 ms window is not queued; a later frame sends it if the
        // position still differs from sentX and sentY.
        if (minecraft.gui.screen() == null
                && (onPage[0] != sentX || onPage[1] != sentY)
                && now - lastMoveNanos >= MOVE_INTERVAL_NANOS) {
            lastMoveNanos = now;
            sentX = onPage[0];
            sentY = onPage[1];
            send(new Move(session, sentX, sentY));
        }

        // A real screen is in front: leave the pointer to it.
        if (minecraft.gui.screen() != null) {
            return;
        }

        Window window = minecraft.getWindow();
        CanvasMapping mapping = mapping(window);
        // Converts window pixels to GUI units. Example: a 1920-pixel-wide window at GUI scale 2 is
        // 960 GUI units wide, giving 0.5.
        double toGui = (double) window.getGuiScaledWidth() / window.getScreenWidth();
        // Sprite height in canvas pixels: CURSOR_SIZE_PX page pixels mapped onto the canvas.
        double heightCanvas = CURSOR_SIZE_PX * CursorProtocol.REF_HEIGHT / pageHeight;
        // Turns the 24 texel rows into heightCanvas canvas pixels, then window pixels, then GUI
        // units. Example: page height 1080, scale 1 and toGui 0.5 give 24 * 1 * 0.5 / 24 = 0.5, so
        // the sprite covers 12 GUI units, which is 24 window pixels.
        double spriteScale = heightCanvas * mapping.scale() * toGui / CURSOR_SIZE_PX;
        // Released hitboxes take precedence over the server's Hover flag whenever they are
        // present.
        boolean hand = localHover.active() ? localHover.clickable() : overClickable;

        // Clamped to the window so that the sprite origin never lies outside it.
        double mouseX = Math.max(0, Math.min(window.getScreenWidth(), minecraft.mouseHandler.xpos()));
        double mouseY = Math.max(0, Math.min(window.getScreenHeight(), minecraft.mouseHandler.ypos()));
        // The hotspot is the tip: shift left by the hand's own x so the tip lands on the mouse.
        // The arrow's tip is already at the sprite's left edge; shift zero.
        double hotspotWindowX = hand ? HAND_HOTSPOT_X * heightCanvas / CURSOR_SIZE_PX * mapping.scale() : 0;
        // With the figures above, the hand shifts 5 * 24 / 24 * 1 = 5 window pixels left. The
        // translate works in GUI units, which is why both coordinates are multiplied by toGui.
        Matrix3x2fStack pose = graphics.pose();
        // The push and pop keep this translate and scale from leaking into anything else drawn in
        // the layer.
        pose.pushMatrix();
        pose.translate((float) ((mouseX - hotspotWindowX) * toGui), (float) (mouseY * toGui));
        pose.scale((float) spriteScale, (float) spriteScale);
        int width = hand ? HAND_WIDTH : ARROW_WIDTH;
        // Draws the whole texture from u and v 0 at the translated, scaled origin.
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                hand ? HAND : ARROW,
                0,
                0,
                0,
                0,
                width,
                SPRITE_HEIGHT,
                width,
                SPRITE_HEIGHT);
        pose.popMatrix();
    }
}
