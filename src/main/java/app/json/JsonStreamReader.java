package app.json;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The whole stream is read as UTF-8 text. Closing the reader also closes inputStream.
 */
public class JsonStreamReader {
    /**
     * Returns Object representing JSON.
     *
     * @param inputStream
     *     a stream of text containing a valid JSON object
     * @return Object converted from inputStream, or null if the text is not a valid JSON object
     * @throws IOException
     *     for issues while reading from stream
     */
    public Object readJsonObject(InputStream inputStream) throws IOException {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            StringBuilder json = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                // readLine drops line breaks. Valid JSON has them only between tokens, so the
                // parsed result is unchanged.
                json.append(line);
            }
            try {
                // Only a top-level object parses. A top-level array or malformed text returns
                // null.
                return new JSONObject(json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
