package com.zenbetia.cursor;

/** What the platform entrypoints give the common client. */
public interface CursorPlatform {

    /** Send one encoded frame to the server on the {@code zenbetia:customui} channel. */
    void send(byte[] data);

    /** The mod's version string, for {@code Hello}. */
    String modVersion();
}
