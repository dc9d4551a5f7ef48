package com.beltevik.lansator;

import app.model2.LansatorRecord;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Starts the stand-in server (stubs/server) once for the test run, on the port that
 * R.string.api_base_url names, unless one is already listening there.
 */
public final class TestServer {
    public static final int PORT = 8089;
    public static final String API = "http://127.0.0.1:" + PORT + "/api/1.4/";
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

    /** Signs a user up (or in again) at the server through its social sign-up; returns the access token. */
    public static String signIn(String name) throws Exception {
        JSONObject answer = new JSONObject(post(API + "auth/signup/google", "glid=" + name + "&token=t&email="));
        return answer.optString("access_token", answer.optString("a"));
    }

    /** Uploads an item through the upload endpoints (session, files, done); returns its id. */
    public static String upload(String token, String description) throws Exception {
        return upload(token, description, new String[][]{{"magic", "x"}, {"tween", "x"}, {"data", "x"}});
    }

    /** The same with the given {name, content} files (thumb.jpg has no slice); returns the item's id. */
    public static String upload(String token, String description, String[][] files) throws Exception {
        String session = new JSONObject(post(API + "uploads/session?access_token=" + token,
                "description=" + URLEncoder.encode(description, "UTF-8"))).getString("msg");
        for (String[] file : files) {
            post(API + "uploads/" + file[0] + "?access_token=" + token + "&id=" + session
                    + (file[0].equals("thumb.jpg") ? "" : "&slice=0&main=1"), file[1]);
        }
        return new JSONObject(post(API + "uploads/done?access_token=" + token + "&id=" + session, "")).getString("a");
    }

    /** The item as data/details gives it to this user. */
    public static LansatorRecord details(String token, String id) throws Exception {
        return new LansatorRecord(new JSONObject(get(API + "data/details/" + id + "?access_token=" + token)));
    }

    /** The user's follower count at the server. */
    public static int followers(String user) {
        try {
            return new JSONObject(get(API + "user/profile?user=" + user)).getInt("c");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
