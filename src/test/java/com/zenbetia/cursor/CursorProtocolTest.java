/*
 * Checks the wire format of every message type in both directions, that malformed or oversized
 * frames decode to null instead of throwing, and that the payload codec passes a frame's bytes
 * through untouched. Round trips rely on record equality, so each decoded field must match the
 * encoded one exactly.
 */
package com.zenbetia.cursor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zenbetia.cursor.CursorProtocol.ClientMessage;
import com.zenbetia.cursor.CursorProtocol.Hello;
import com.zenbetia.cursor.CursorProtocol.Hitbox;
import com.zenbetia.cursor.CursorProtocol.ServerMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.jupiter.api.Test;

class CursorProtocolTest {

    @Test
    void everyMessageRoundTrips() {
        for (ServerMessage message : List.of(
                new CursorProtocol.Welcome(1),
                new CursorProtocol.Open(7, 960, 540, 480, 270),
                new CursorProtocol.Close(7),
                new CursorProtocol.Hover(7, true),
                new CursorProtocol.Layer(7, 1, 2,
                        List.of(new Hitbox(1, 2, 3, 4, 45, 0, true), new Hitbox(5, 6, 7, 8, 0, 1, false)),
                        List.of("\"Idle\"", "{\"text\":\"é\"}")),
                new CursorProtocol.Variant(7, 1, "\"Hover\""))) {
            // Each server message must come back equal after encode then decodeServer; the two
            // hitboxes differ in every field so that swapped fields would show.
            assertEquals(message, CursorProtocol.decodeServer(CursorProtocol.encode(message)));
        }
        for (ClientMessage message : List.of(
                new Hello(1, "fabric-1.0.0"),
                new CursorProtocol.Move(7, 480.5f, 270),
                new CursorProtocol.Click(7, CursorProtocol.BUTTON_RIGHT, 10, 20),
                new CursorProtocol.Scroll(7, (byte) -1))) {
            // The same round trip for the client direction through decodeClient.
            assertEquals(message, CursorProtocol.decodeClient(CursorProtocol.encode(message)));
        }
    }

    @Test
    void shortUnknownAndOverBoundInputDecodesToNull() {
        assertNull(CursorProtocol.decodeServer(new byte[0]));
        // 0x06 is not a tag decodeServer takes, though four bytes follow.
        assertNull(CursorProtocol.decodeServer(new byte[] {0x06, 0, 0, 0, 1}));
        // OPEN with its session and one byte, where more fields must follow.
        assertNull(CursorProtocol.decodeServer(new byte[] {CursorProtocol.OPEN, 0, 0, 0, 7, 0}));
        assertNull(CursorProtocol.decodeClient(new byte[] {0x04, 0, 0, 0, 7, 1}));
        // MOVE with two bytes, too few for its session.
        assertNull(CursorProtocol.decodeClient(new byte[] {CursorProtocol.MOVE, 0, 0}));
        // A declared length past the bytes that follow.
        assertNull(CursorProtocol.decodeServer(ByteBuffer.allocate(13).put(CursorProtocol.VARIANT)
                .putInt(7).putInt(0).putInt(5).array()));
        // With 600 000 zero bytes after the header, the refusal of 4097 hitboxes comes from the
        // count bound, not from running out of input.
        assertNull(CursorProtocol.decodeServer(layerHeader(4097).array()));
        assertNull(CursorProtocol.decodeServer(layerHeader(0).putInt(4098).array()));
        // One variant of 512 × 1024 + 1 = 524 289 bytes: header 1 + 4 + 8 + 8 + 4 = 25, plus two
        // ints, plus the field is 524 322, which fits the 600 000-byte buffer.
        assertNull(CursorProtocol.decodeServer(layerHeader(0).putInt(1).putInt(512 * 1024 + 1).array()));
        // 1 + 4 + 2 + 65 = 72 bytes, so all 65 declared version bytes are present and only the
        // 64-byte bound refuses them.
        assertNull(CursorProtocol.decodeClient(ByteBuffer.allocate(72).put(CursorProtocol.HELLO)
                .putInt(1).putShort((short) 65).array()));
    }

    private static ByteBuffer layerHeader(int hitboxCount) {
        // Room for a JSON field just over its bound, so that only the bound refuses it.
        return ByteBuffer.allocate(600_000).put(CursorProtocol.LAYER).putInt(7).putLong(1).putLong(2).putInt(hitboxCount);
    }

    @Test
    void helloVersionIsCutTo64Bytes() {
        // Since decode refuses a declared length of 65, this passing means encode itself cuts the
        // 100-character version to 64.
        Hello hello = (Hello) CursorProtocol.decodeClient(CursorProtocol.encode(new Hello(1, "v".repeat(100))));
        assertEquals("v".repeat(64), hello.modVersion());
    }

    @Test
    void payloadCodecPassesBytesUnchangedAndRefusesOver1MiB() {
        byte[] frame = CursorProtocol.encode(new CursorProtocol.Close(7));
        ByteBuf buffer = Unpooled.buffer();
        CursorPayload.CODEC.encode(buffer, new CursorPayload(frame));
        // The codec writes the frame and reads back the same bytes.
        assertArrayEquals(frame, CursorPayload.CODEC.decode(buffer).data());

        ByteBuf tooLarge = Unpooled.wrappedBuffer(new byte[1024 * 1024 + 1]);
        // 1 MiB + 1 bytes makes decode throw IllegalArgumentException rather than return a
        // payload.
        assertThrows(IllegalArgumentException.class, () -> CursorPayload.CODEC.decode(tooLarge));
    }
}
