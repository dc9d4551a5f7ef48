package app.device.quirks;

// Parameter type of the OnePlus quirk constructors.
public abstract class OnePlusQuirkContext {
}
