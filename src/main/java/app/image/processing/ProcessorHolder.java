package app.image.processing;

/**
 * Holds one LansatorProcessor; the reference is fixed at construction.
 */
public class ProcessorHolder {
    public final LansatorProcessor processor;

    public ProcessorHolder(LansatorProcessor processor) {
        this.processor = processor;
    }
}
