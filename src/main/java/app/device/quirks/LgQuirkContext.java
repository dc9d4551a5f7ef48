package app.device.quirks;

// Parameter type of the LG quirk constructors.
public abstract class LgQuirkContext {
}
