/*
 * Declares an empty interface, so implementers supply no methods.
 */
package app.camera2;

public interface CameraCallback {

}
