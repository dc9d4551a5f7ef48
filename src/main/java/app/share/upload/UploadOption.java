package app.share.upload;

import java.util.EnumSet;

/** How UploadTask2 treats one queued file. */
public enum UploadOption {
    ESSENTIAL, OPTIONAL, MAGIC, SLICE, DO_NOT_COUNT;

    public static final EnumSet<UploadOption> DEFAULT = EnumSet.of(ESSENTIAL);
}
