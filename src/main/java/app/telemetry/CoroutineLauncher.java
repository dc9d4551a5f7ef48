package app.telemetry;

import java.util.Objects;

/**
 * Helper statics merged under one name by the minifier. readInto is the argument check the item
 * parser runs before it fills a record and its Magic from the JSON.
 */
public final class CoroutineLauncher {

    private CoroutineLauncher() {
    }

    public static void readInto(Object record, Object magic, Object json) {
        Objects.requireNonNull(record, "record");
        Objects.requireNonNull(magic, "magic");
        Objects.requireNonNull(json, "json");
    }
}
