/*
 * Runs on a thread as a Runnable. It marks the TagsJob finished first; then, when the job's target
 * is a File, it reads and parses the tags file. It calls the job's callback once with the parsed
 * set or null.
 */
package app.encode;

import app.tag2d.Tag2DParser;
import app.tag2d.Tag2DTrackerSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads tags.json stored beside a lansator file or inside a lansator directory.
 */
public class TagsFileLoader implements Runnable {
    public final TagsJob job;

    public TagsFileLoader(TagsJob job) {
        this.job = job;
    }

    @Override
    public void run() {
        Tag2DTrackerSet tagSet = null;
        // finish is called before any reading, so the job counts as finished while the file is
        // still being read and parsed.
        this.job.finish();

        TagsJob.TagsCallback callback = this.job.callback;
        Object src = this.job.target;
        // A target that is not a File skips the lookup, and the callback gets null.
        if (src instanceof File) {
            File tagsFile;
            File lansator = (File) src;
            if (lansator.isFile()) {
                tagsFile = new File(lansator.getParentFile(), "tags.json");
            } else {
                tagsFile = new File(lansator, "tags.json");
            }

            if (tagsFile.exists()) {
                try (InputStream fis = new FileInputStream(tagsFile)) {
                    byte[] tagsData = new byte[fis.available()];
                    fis.read(tagsData);
                    tagSet = Tag2DParser.parse(new String(tagsData, StandardCharsets.UTF_8));
                } catch (IOException e) {
                    e.printStackTrace();
                    tagSet = null;
                }
            }
        }
        // Reached on every path that does not throw, with null for a missing file, a non-File
        // target or a read error.
        callback.onTagsLoaded(tagSet);
    }
}
