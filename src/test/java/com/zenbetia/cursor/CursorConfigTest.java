/*
 * Walks load through its three outcomes on one file: missing, valid, and cut-off JSON.
 */
package com.zenbetia.cursor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CursorConfigTest {

    @Test
    void readsTheFileAndFallsBackToEnabled(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("zenbetia-cursor.json");
        // No file exists yet, so load gives the default true.
        assertTrue(CursorConfig.load(file).enabled);
        Files.writeString(file, "{\"enabled\": false}");
        assertFalse(CursorConfig.load(file).enabled);
        Files.writeString(file, "{\"enabled\": ");
        // The cut-off JSON fails to parse, and load falls back to the defaults, so enabled is true
        // again.
        assertTrue(CursorConfig.load(file).enabled);
    }
}
