/*
 * Command states that the image processing thread's worker loop switches between.
 */
package app.image.processing;

public enum Command {
    CMD_IDLE, CMD_INIT, CMD_WAIT_FOR_IMAGE;

}
