package app.engine.core.processing;

/** Options of the processing that prepares an item for upload. */
public class UploadConfig {
    public boolean highQuality;
}
