/*
 * Defines the message records for both directions and converts them to and from the fixed
 * big-endian layouts in the class comment. Each encode branch and its matching decode branch read
 * the same fields in the same order, so a layout change must touch both. The decoders never throw
 * on short input: a BufferUnderflowException becomes null. Counts and lengths are bounded before
 * anything is allocated, so a bad length cannot force a large array.
 */
package com.zenbetia.cursor;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The {@code zenbetia:customui} custom-payload channel. This class is the client's half of the
 * contract with the server.
 *
 * <p>Framing is per-packet: one byte of type, then a fixed field layout.
 *
 * <pre>
 * server → client
 *   0x00 Welcome  : u8 kind, i32 protocol
 *   0x01 Open     : u8 kind, i32 session, f32 pageWidth, f32 pageHeight, f32 x, f32 y
 *   0x02 Close    : u8 kind, i32 session
 *   0x03 Hover    : u8 kind, i32 session, u8 clickable
 *   0x04 Layer    : u8 kind, i32 session, i64 barHigh, i64 barLow, i32 hitboxCount
 *                   * { f32 x, f32 y, f32 width, f32 height, f32 rotation, i32 target, u8 clickable },
 *                   then i32 variantCount * { i32 len, JSON[len] }
 *   0x05 Variant  : u8 kind, i32 session, i32 index, i32 len, JSON[len]
 *
 * client → server
 *   0x00 Hello    : u8 kind, i32 protocol, u16 versionLen, UTF8[len]
 *   0x01 Move     : u8 kind, i32 session, f32 x, f32 y
 *   0x02 Click    : u8 kind, i32 session, u8 button, f32 x, f32 y
 *   0x03 Scroll   : u8 kind, i32 session, u8 delta
 * </pre>
 *
 * Everything is big-endian (Java's default, and {@link ByteBuffer}'s). The canvas measures
 * {@link #REF_WIDTH} x {@link #REF_HEIGHT}.
 */
public final class CursorProtocol {

    private CursorProtocol() {}

    public static final String NAMESPACE = "zenbetia";
    public static final String PATH = "customui";
    /**
     * Joins NAMESPACE and PATH; CursorPayload.TYPE builds the same identifier from its own
     * literals, so all of these must change together.
     */
    public static final String CHANNEL = "zenbetia:customui";

    /** Both sides must agree; the client stays off on a mismatch. */
    public static final int VERSION = 1;

    /** Coordinate space of the canvas, never the window. */
    public static final double REF_WIDTH = 1920;
    /**
     * A 16:9 canvas; CanvasMapping fits it into the window, and the client scales page pixels
     * against it.
     */
    public static final double REF_HEIGHT = 1080;

    // Server → client
    public static final byte WELCOME = 0x00;
    public static final byte OPEN = 0x01;
    public static final byte CLOSE = 0x02;
    public static final byte HOVER = 0x03;
    public static final byte LAYER = 0x04;
    public static final byte VARIANT = 0x05;

    // Client → server
    public static final byte HELLO = 0x00;
    public static final byte MOVE = 0x01;
    public static final byte CLICK = 0x02;
    public static final byte SCROLL = 0x03;

    /**
     * Wire values for Click.button. CursorClient maps SDL buttons 1 and 3 onto them.
     */
    public static final byte BUTTON_LEFT = 0;
    public static final byte BUTTON_RIGHT = 1;

    /**
     * Hello's version is cut to this size on encode and refused above it on decode.
     */
    private static final int MAX_STRING_BYTES = 64; // Hello.modVersion

    /** Largest JSON field accepted. */
    private static final int MAX_JSON_BYTES = 512 * 1024;

    /** Largest decoded hitbox list accepted. */
    private static final int MAX_HITBOXES = 4096;

    /** Largest decoded resolved-variant list accepted. */
    private static final int MAX_VARIANTS = 4097;

    // --- Messages ---

    public sealed interface ServerMessage {}

    public record Welcome(int protocol) implements ServerMessage {}

    /**
     * x and y are the starting pointer position in page pixels; the client substitutes the
     * reference size for a non-positive page width or height.
     */
    public record Open(int session, float pageWidth, float pageHeight, float x, float y) implements ServerMessage {}

    public record Close(int session) implements ServerMessage {}

    public record Hover(int session, boolean clickable) implements ServerMessage {}

    /**
     * One rectangle in page pixels, rotated by {@code rotation} degrees about its centre.
     * {@code target} is the index the box belongs to.
     */
    public record Hitbox(float x, float y, float width, float height, float rotation, int target, boolean clickable) {
        /**
         * Rotates the point about the box centre by the opposite angle, then tests the unrotated
         * rectangle with inclusive edges. Example: box (0, 0, 10, 2) rotated 90 degrees has centre
         * (5, 1); point (5, 5) gives dx 0 and dy 4, so lx = 9 and ly = 1, which is inside.
         */
        public boolean contains(double px, double py) {
            double lx = px;
            double ly = py;
            // A zero rotation skips the trig, so axis-aligned boxes are compared without rounding.
            if (rotation != 0) {
                double cx = x + width / 2;
                double cy = y + height / 2;
                double radians = Math.toRadians(rotation);
                double cos = Math.cos(radians);
                double sin = Math.sin(radians);
                double dx = px - cx;
                double dy = py - cy;
                lx = cx + dx * cos + dy * sin;
                ly = cy - dx * sin + dy * cos;
            }
            return lx >= x && lx <= x + width && ly >= y && ly <= y + height;
        }
    }

    /** Hitboxes and resolved variant JSON for the page's current state. */
    public record Layer(int session, long barHigh, long barLow, List<Hitbox> hitboxes, List<String> variants)
            implements ServerMessage {}

    public record Variant(int session, int index, String json) implements ServerMessage {}

    public sealed interface ClientMessage {}

    public record Hello(int protocol, String modVersion) implements ClientMessage {}

    public record Move(int session, float x, float y) implements ClientMessage {}

    public record Click(int session, byte button, float x, float y) implements ClientMessage {}

    /** Wheel notches, sign = direction (positive = down). */
    public record Scroll(int session, byte delta) implements ClientMessage {}

    // --- Encoding ---

    public static byte[] encode(ServerMessage message) {
        // Every buffer is allocated at its exact size, so adding a field without growing the size
        // makes the put throw BufferOverflowException.
        return switch (message) {
            case Welcome m -> ByteBuffer.allocate(5)
                    .put(WELCOME)
                    .putInt(m.protocol())
                    .array();
            case Open m -> ByteBuffer.allocate(21)
                    .put(OPEN)
                    .putInt(m.session())
                    .putFloat(m.pageWidth())
                    .putFloat(m.pageHeight())
                    .putFloat(m.x())
                    .putFloat(m.y())
                    .array();
            case Close m -> ByteBuffer.allocate(5)
                    .put(CLOSE)
                    .putInt(m.session())
                    .array();
            case Hover m ->
                ByteBuffer.allocate(6)
                        .put(HOVER)
                        .putInt(m.session())
                        .put((byte) (m.clickable() ? 1 : 0))
                        .array();
            case Layer m -> {
                byte[][] jsons = new byte[m.variants().size()][];
                // Counts 1 kind + 4 session + 8 + 8 bar halves + 4 count, then 25 bytes per hitbox
                // (five floats, one int, one flag), then 4 for the variant count. Example: 2
                // hitboxes and one 10-byte JSON give 25 + 50 + 4 + 14 = 93 bytes.
                int size = 1 + 4 + 8 + 8 + 4 + m.hitboxes().size() * 25 + 4;
                for (int i = 0; i < jsons.length; i++) {
                    // Each JSON is encoded once up front so that its UTF-8 byte length, not its
                    // character count, sizes the buffer.
                    jsons[i] = m.variants().get(i).getBytes(StandardCharsets.UTF_8);
                    size += 4 + jsons[i].length;
                }
                ByteBuffer out = ByteBuffer.allocate(size)
                        .put(LAYER)
                        .putInt(m.session())
                        .putLong(m.barHigh())
                        .putLong(m.barLow())
                        .putInt(m.hitboxes().size());
                for (Hitbox h : m.hitboxes()) {
                    out.putFloat(h.x())
                            .putFloat(h.y())
                            .putFloat(h.width())
                            .putFloat(h.height())
                            .putFloat(h.rotation())
                            .putInt(h.target())
                            .put((byte) (h.clickable() ? 1 : 0));
                }
                out.putInt(jsons.length);
                for (byte[] json : jsons) {
                    out.putInt(json.length).put(json);
                }
                yield out.array();
            }
            case Variant m -> {
                byte[] json = m.json().getBytes(StandardCharsets.UTF_8);
                // Allocates 13 header bytes plus the JSON bytes.
                yield ByteBuffer.allocate(1 + 4 + 4 + 4 + json.length)
                        .put(VARIANT)
                        .putInt(m.session())
                        .putInt(m.index())
                        .putInt(json.length)
                        .put(json)
                        .array();
            }
        };
    }

    /** A length-prefixed, bounded JSON field; overlong input is not silently truncated. */
    private static String readJson(ByteBuffer in) {
        // The length is checked before allocating; every failure throws BufferUnderflowException,
        // so callers treat it like any short packet.
        int length = in.getInt();
        if (length < 0 || length > MAX_JSON_BYTES || length > in.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] bytes = new byte[length];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Throws BufferUnderflowException on malformed input, which decodeServer turns into null. */
    private static Layer readLayer(ByteBuffer in) {
        int session = in.getInt();
        long barHigh = in.getLong();
        long barLow = in.getLong();
        int count = in.getInt();
        // An out-of-range count returns null instead of throwing, which caps the list capacity
        // below at 4096.
        if (count < 0 || count > MAX_HITBOXES) {
            return null;
        }
        List<Hitbox> hitboxes = new ArrayList<>(count);
        // Each hitbox reads 25 bytes in record-field order; a short buffer throws partway through
        // the loop.
        for (int i = 0; i < count; i++) {
            hitboxes.add(new Hitbox(
                    in.getFloat(), in.getFloat(), in.getFloat(), in.getFloat(), in.getFloat(), in.getInt(), in.get() != 0));
        }
        int variantCount = in.getInt();
        if (variantCount < 0 || variantCount > MAX_VARIANTS) {
            return null;
        }
        List<String> variants = new ArrayList<>(variantCount);
        for (int v = 0; v < variantCount; v++) {
            variants.add(readJson(in));
        }
        // The copies make both decoded lists unmodifiable.
        return new Layer(session, barHigh, barLow, List.copyOf(hitboxes), List.copyOf(variants));
    }

    /**
     * Returns {@code null} for unknown kinds, short packets, or oversized layer sections.
     */
    public static ServerMessage decodeServer(byte[] data) {
        try {
            ByteBuffer in = ByteBuffer.wrap(data);
            // The first byte selects the kind. Nothing checks remaining() at the end, so bytes
            // after the last field are ignored.
            return switch (in.get()) {
                case WELCOME -> new Welcome(in.getInt());
                case OPEN -> new Open(
                        in.getInt(), in.getFloat(), in.getFloat(), in.getFloat(), in.getFloat());
                case CLOSE -> new Close(in.getInt());
                case HOVER -> new Hover(in.getInt(), in.get() != 0);
                // readLayer's null for a bad count passes straight through as the result.
                case LAYER -> readLayer(in);
                case VARIANT -> new Variant(in.getInt(), in.getInt(), readJson(in));
                default -> null;
            };
        } catch (BufferUnderflowException e) {
            return null;
        }
    }

    // --- Client messages ---

    public static byte[] encode(ClientMessage message) {
        // Sizes are exact here, just as in the server-side encoder.
        return switch (message) {
            case Hello m -> {
                byte[] version = truncate(m.modVersion());
                // Allocates 7 header bytes plus the truncated version, 71 bytes at most.
                yield ByteBuffer.allocate(1 + 4 + 2 + version.length)
                        .put(HELLO)
                        .putInt(m.protocol())
                        .putShort((short) version.length)
                        .put(version)
                        .array();
            }
            case Move m -> ByteBuffer.allocate(1 + 4 + 4 + 4)
                    .put(MOVE)
                    .putInt(m.session())
                    .putFloat(m.x())
                    .putFloat(m.y())
                    .array();
            case Click m -> ByteBuffer.allocate(1 + 4 + 1 + 4 + 4)
                    .put(CLICK)
                    .putInt(m.session())
                    .put(m.button())
                    .putFloat(m.x())
                    .putFloat(m.y())
                    .array();
            case Scroll m ->
                ByteBuffer.allocate(1 + 4 + 1)
                        .put(SCROLL)
                        .putInt(m.session())
                        .put(m.delta())
                        .array();
        };
    }

    /** Returns {@code null} for unknown kinds or short packets. */
    public static ClientMessage decodeClient(byte[] data) {
        try {
            ByteBuffer in = ByteBuffer.wrap(data);
            switch (in.get()) {
                case HELLO -> {
                    int protocol = in.getInt();
                    // getShort is signed, so a declared length above 32767 comes back negative and
                    // is refused along with anything over 64.
                    int length = in.getShort();
                    if (length < 0 || length > MAX_STRING_BYTES) {
                        return null;
                    }
                    byte[] version = new byte[length];
                    // A declared length longer than the remaining bytes throws here and ends as
                    // null.
                    in.get(version);
                    return new Hello(protocol, new String(version, StandardCharsets.UTF_8));
                }
                case MOVE -> {
                    return new Move(in.getInt(), in.getFloat(), in.getFloat());
                }
                case CLICK -> {
                    return new Click(in.getInt(), in.get(), in.getFloat(), in.getFloat());
                }
                case SCROLL -> {
                    return new Scroll(in.getInt(), in.get());
                }
                default -> {
                    return null;
                }
            }
        } catch (BufferUnderflowException e) {
            return null;
        }
    }

    private static byte[] truncate(String text) {
        // A null version becomes an empty string.
        byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= MAX_STRING_BYTES) {
            return bytes;
        }
        // Keep only the first MAX_STRING_BYTES bytes.
        byte[] cut = new byte[MAX_STRING_BYTES];
        // The cut counts bytes, not characters, so the result is always exactly 64 bytes.
        System.arraycopy(bytes, 0, cut, 0, MAX_STRING_BYTES);
        return cut;
    }
}
