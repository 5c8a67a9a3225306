/*
 * The mod's settings, read once at startup from zenbetia-cursor.json in the loader's config
 * directory. A missing file gives the defaults; so does one that can't be read or parsed, with a
 * warning.
 */
package com.zenbetia.cursor;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

public final class CursorConfig {

    /** When false, no Welcome is answered, so no page session can start. */
    public boolean enabled = true;

    public static CursorConfig load(Path file) {
        if (Files.notExists(file)) {
            return new CursorConfig();
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            CursorConfig config = new Gson().fromJson(reader, CursorConfig.class);
            // An empty file parses to null.
            return config != null ? config : new CursorConfig();
        } catch (IOException | JsonParseException e) {
            CursorClient.LOGGER.warn("[Zenbetia Cursor] Could not read {}, using the defaults: {}", file, e.toString());
            return new CursorConfig();
        }
    }
}
