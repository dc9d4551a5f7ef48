package com.beltevik.lansator;

import java.io.IOException;
import java.net.Socket;

/**
 * Starts the stand-in server (stubs/server) once for the test run, on the port that
 * R.string.api_base_url names, unless one is already listening there.
 */
public final class TestServer {
    public static final int PORT = 8089;
    private static Process process;

    public static synchronized void start() throws Exception {
        if (process != null || isUp()) {
            return;
        }
        process = new ProcessBuilder("java", "stubs/server/StandInServer.java", String.valueOf(PORT))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 300 && !isUp(); i++) {
            Thread.sleep(100);
        }
        if (!isUp()) {
            throw new IllegalStateException("the stand-in server did not start on port " + PORT);
        }
    }

    private static boolean isUp() {
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
