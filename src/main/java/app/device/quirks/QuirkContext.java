package app.device.quirks;

// Parameter type of the Pixel quirk constructors.
public abstract class QuirkContext {
}
