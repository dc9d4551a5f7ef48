package app.device.quirks;

// Parameter type of the Huawei quirk constructors.
public abstract class HuaweiQuirkContext {
}
