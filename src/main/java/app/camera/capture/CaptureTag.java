package app.camera.capture;

/**
 * Class whose simple name serves as the capture tag
 */
public final class CaptureTag {}
