/*
 * Drives the mod end to end: each test writes a script, runs standin.host.Launch in a new JVM on
 * it with a loader name, and compares what the host prints. The host works in a fresh temporary
 * game directory, so config files and script live there. Lines starting "->" are messages the mod
 * sent, "mouse" lines are grab changes, "game" lines are events that reached the game's handlers,
 * and "blit" and "bossbar" lines are drawing. Most tests keep only the lines of one kind through
 * starting, so other output doesn't break them.
 */
package com.zenbetia.cursor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The jobs, each through the stand-in host started as README.md starts it: one fresh JVM a run. */
class HostTest {
    /**
     * A UUID whose high 64 bits are 1 and low 64 bits are 2, matching the barHigh 1 and barLow 2
     * that Layer messages name.
     */
    private static final String BAR = "00000000-0000-0001-0000-000000000002";
    private static final String ARROW = "blit zenbetia_cursor:textures/gui/cursor_default.png 15x24 at ";
    /**
     * The hand sprite is 17 by 24, the arrow 15 by 24; the hand alone is drawn offset from the
     * point.
     */
    private static final String HAND = "blit zenbetia_cursor:textures/gui/cursor_pointer.png 17x24 at ";
    private static final String WELCOME = "server Welcome {\"protocol\":1}";
    private static final String HELLO = "-> Hello[protocol=1, modVersion=fabric-1.0.0]";
    /**
     * A 960 by 540 page for session 7, with the cursor at its centre.
     */
    private static final String OPEN = "server Open {\"session\":7,\"pageWidth\":960,\"pageHeight\":540,\"x\":480,\"y\":270}";

    @TempDir
    Path gameDir;

    /**
     * Needs target/classpath.txt from the build; the classes directory is put ahead of the listed
     * jars.
     */
    private List<String> run(String loader, Path script) throws IOException, InterruptedException {
        String classPath = Path.of("target/classes").toAbsolutePath() + File.pathSeparator
                + Files.readString(Path.of("target/classpath.txt")).strip();
        Path errors = gameDir.resolve("stderr.txt");
        Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, "standin.host.Launch", loader, script.toAbsolutePath().toString())
                .directory(gameDir.toFile()).redirectError(errors.toFile()).start();
        // All output is read before waitFor, so a full stdout pipe can't block the host while the
        // test waits.
        List<String> lines = new String(host.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().toList();
        if (host.waitFor() != 0) {
            fail("The host failed:\n" + Files.readString(errors));
        }
        return lines;
    }

    private List<String> run(String loader, String... script) throws IOException, InterruptedException {
        return run(loader, Files.write(gameDir.resolve("script.txt"), List.of(script)));
    }

    /**
     * Keeps, in order, each line starting with any of the prefixes.
     */
    private static List<String> starting(List<String> lines, String... prefixes) {
        return lines.stream().filter(line -> List.of(prefixes).stream().anyMatch(line::startsWith)).toList();
    }

    @ParameterizedTest
    @ValueSource(strings = {"fabric", "neoforge"})
    void eachLoaderStartsTheModAndPlaysTheExample(String loader) throws Exception {
        List<String> lines = run(loader, Path.of("examples/page-session.txt"));
        String bar = "bossbar " + BAR + " ";
        // Each frame draws the bar before the sprite. A Move is sent only when the position
        // changes: the hand at 495 follows the Move to 500, shifted 5 left for its hotspot at
        // scale 1. The last frame draws no sprite after the page ends.
        assertEquals(List.of(
                "-> Hello[protocol=1, modVersion=" + loader + "-1.0.0]",
                "mouse released",
                bar + "Lobby", "-> Move[session=7, x=480.0, y=270.0]", ARROW + "480.00,270.00 scale 1.00",
                bar + "Lobby", "-> Move[session=7, x=500.0, y=280.0]", ARROW + "500.00,280.00 scale 1.00",
                bar + "Lobby", HAND + "495.00,280.00 scale 1.00",
                bar + "Play", HAND + "495.00,280.00 scale 1.00",
                bar + "Play now", HAND + "495.00,280.00 scale 1.00",
                bar + "Lobby", "-> Move[session=7, x=100.0, y=50.0]", ARROW + "100.00,50.00 scale 1.00",
                "mouse grabbed",
                bar + "Lobby"), lines);
    }

    @Test
    void aDisabledConfigKeepsTheModSilent() throws Exception {
        // The host's config directory is config under the game directory, so this file is the one
        // load reads.
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/zenbetia-cursor.json"), "{\"enabled\": false}");
        // Not even a Hello is sent, and the frame draws nothing.
        assertEquals(List.of(), run("fabric", WELCOME, OPEN, "frame"));
    }

    @Test
    void anotherProtocolStaysOffAndBadFramesAreDropped() throws Exception {
        // Protocol 2 gets no Hello and its Open is ignored; the unknown tag ff and the short frame
        // 0100 are dropped without stopping the host, and a later protocol 1 Welcome still gets
        // its Hello.
        assertEquals(List.of(HELLO), run("fabric",
                "server Welcome {\"protocol\":2}", OPEN, "raw ff00000001", "raw 0100", "frame", WELCOME));
    }

    @Test
    void closeASecondOpenOrADisconnectEndsThePage() throws Exception {
        List<String> lines = run("fabric", WELCOME, OPEN,
                "server Close {\"session\":8}",
                "server Open {\"session\":9,\"pageWidth\":960,\"pageHeight\":540,\"x\":0,\"y\":0}",
                "server Close {\"session\":7}", "server Close {\"session\":9}", OPEN, "disconnect", "frame");
        // Three releases and three grabs, strictly alternating, so no page start or end was
        // doubled; the last grab follows the disconnect.
        assertEquals(List.of("mouse released", "mouse grabbed", "mouse released", "mouse grabbed",
                "mouse released", "mouse grabbed"), starting(lines, "mouse"));
    }

    @Test
    void motionIsSentOnceAPositionAndNotUnderAScreen() throws Exception {
        List<String> lines = run("fabric", WELCOME, "mouse 960 540", OPEN, "frame 2", "mouse 0 0", "frame",
                "screen open", "mouse 100 100", "frame");
        // Window point 960, 540 reaches the 960 by 540 page as 480, 270. The second of the two
        // frames sends no Move, since the position is unchanged, and the move under the screen
        // sends none.
        assertEquals(List.of(HELLO, "-> Move[session=7, x=480.0, y=270.0]", "-> Move[session=7, x=0.0, y=0.0]"),
                starting(lines, "->"));
        // Two frames before the screen and one after the move; the frame under the screen draws no
        // sprite.
        assertEquals(3, starting(lines, "blit").size());
    }

    @Test
    void theSpriteIsDrawnLastScaledToThePageAndWindowWithTheHandOnItsHotspot() throws Exception {
        List<String> lines = run("fabric", WELCOME, "bossbar " + BAR + " \"Lobby\"", "mouse 960 540",
                "server Open {\"session\":7,\"pageWidth\":1920,\"pageHeight\":1080,\"x\":960,\"y\":540}", "frame",
                "server Hover {\"session\":7,\"clickable\":true}", "frame", "window 3840 2160 2", "frame");
        // The 1920-wide page halves the scale, then the larger window restores it to 1. The hand
        // sits 2.5 left at scale 0.5 and 5 left at scale 1, so its hotspot is 5 sprite pixels in
        // from the left.
        assertEquals(List.of("bossbar " + BAR + " Lobby", ARROW + "480.00,270.00 scale 0.50",
                "bossbar " + BAR + " Lobby", HAND + "477.50,270.00 scale 0.50",
                "bossbar " + BAR + " Lobby", HAND + "475.00,270.00 scale 1.00"), starting(lines, "bossbar", "blit"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"fabric", "neoforge"})
    void clicksOnThePageGoToItAndUnderAScreenToTheGame(String loader) throws Exception {
        List<String> lines = run(loader, WELCOME, OPEN, "mouse 960 540", "press 1", "release 1", "press 3",
                "press 2", "mouse 1950 540", "press 1", "screen open", "press 1");
        // SDL button 1 goes out as 0 and 3 as BUTTON_RIGHT. The release, the middle button and the
        // press beyond the page's edge are neither sent nor passed to the game; only the press
        // under the screen reaches the game.
        assertEquals(List.of(
                "-> Click[session=7, button=0, x=480.0, y=270.0]",
                "-> Click[session=7, button=1, x=480.0, y=270.0]",
                "game click 1 1"), starting(lines, "-> Click", "game"));
    }

    @Test
    void eachWheelEventIsOneNotchAndUnderAScreenGoesToTheGame() throws Exception {
        List<String> lines = run("fabric", WELCOME, OPEN, "scroll 1", "scroll -0.3", "screen open", "scroll 1");
        // The sign is flipped, and a fraction such as −0.3 still counts as one full notch.
        assertEquals(List.of("-> Scroll[session=7, delta=-1]", "-> Scroll[session=7, delta=1]", "game scroll 1.0"),
                starting(lines, "-> Scroll", "game"));
    }

    @Test
    void theLayerSwapsTheBarNameUnderTheCursorUntilABadVariantDropsIt() throws Exception {
        List<String> lines = run("fabric", WELCOME, "bossbar " + BAR + " \"Idle\"", "mouse 960 540", OPEN,
                "server Layer {\"session\":7,\"barHigh\":1,\"barLow\":2,\"hitboxes\":["
                        + "{\"x\":400,\"y\":200,\"width\":200,\"height\":100,\"rotation\":0,\"target\":0,\"clickable\":true},"
                        + "{\"x\":0,\"y\":0,\"width\":100,\"height\":100,\"rotation\":0,\"target\":1,\"clickable\":false}],"
                        + "\"variants\":[\"\\\"Idle\\\"\",\"\\\"Over\\\"\",\"{\\\"text\\\":\\\"Corner\\\"}\"]}", "frame",
                "server Variant {\"session\":7,\"index\":1,\"json\":\"\\\"Over 2\\\"\"}", "frame",
                "mouse 20 20", "frame", "mouse 1900 1000", "frame",
                "server Variant {\"session\":7,\"index\":0,\"json\":\"42\"}", "mouse 960 540", "frame");
        // Window 960, 540 is page 480, 270, inside hitbox 0, so variant 1 shows; window 20, 20 is
        // page 10, 10, inside hitbox 1, so variant 2 shows; outside any hitbox variant 0 shows.
        // The bare number 42 drops the layer, so the bar keeps its own name.
        assertEquals(List.of("Over", "Over 2", "Corner", "Idle", "Idle"),
                starting(lines, "bossbar").stream().map(line -> line.substring(("bossbar " + BAR + " ").length())).toList());
        // The hand shows only over the clickable hitbox; once the layer is dropped, the arrow
        // shows even there.
        assertEquals(List.of(HAND, HAND, ARROW, ARROW, ARROW),
                starting(lines, "blit").stream().map(line -> line.substring(0, line.indexOf(" at ") + 4)).toList());
    }

    @Test
    void aMouseGrabbedDuringAPageIsTakenBackNextFrame() throws Exception {
        // The two frames after the grab give one release and one draw, and no second Move, since
        // the position stays 0, 0.
        assertEquals(List.of(HELLO, "mouse released", "-> Move[session=7, x=0.0, y=0.0]", ARROW + "0.00,0.00 scale 1.00",
                "mouse grabbed", "mouse released", ARROW + "0.00,0.00 scale 1.00"),
                run("fabric", WELCOME, OPEN, "frame", "grab", "frame 2"));
    }
}
