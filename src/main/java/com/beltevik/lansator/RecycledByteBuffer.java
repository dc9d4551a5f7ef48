package com.beltevik.lansator;

import java.nio.ByteBuffer;

/**
 * Knows how to create buffers out of other buffers and manages the position and size,
 * together with a tag, in the underlying buffer.
 */
public class RecycledByteBuffer {

  private final String TAG = "RecycledByteBuffer";

  /**
   * Both are in bytes, relative to the start of the parent buffer.
   */
  private int position, sizeBytes;

  private String tag;

  // the user-visible buffer with the data
  private ByteBuffer buffer;

  /**
   * Allocates a new buffer as a subset of an existing one
   * 
   * @param parentBuffer the buffer the new one is sliced from
   * @param pos location in bytes where the data begins
   * @param sizeBytes number of bytes in the buffer
   * @param tag the tag for this buffer, has no particular meaning but can be useful for debugging
   */
  RecycledByteBuffer(ByteBuffer parentBuffer, int pos, int sizeBytes, String tag) {
    this.position = pos;
    this.sizeBytes = sizeBytes;
    this.tag = tag;

    // limit and position the parent buffer to the correct part, and
    // slice a new buffer from there
    parentBuffer.limit(pos + sizeBytes);
    // Limit is set before position because position() throws when the new position exceeds the
    // current limit.
    parentBuffer.position(pos);

    // The slice shares the parent's content: index 0 here is byte pos in the parent, and its
    // capacity is sizeBytes. The parent keeps the changed limit and position.
    buffer = parentBuffer.slice();
    buffer.rewind();

  }

  /**
   * The pool parses this text: position must stay the first comma-separated field and sizeBytes
   * the second. The whole string also identifies the buffer in deallocate.
   */
  @Override
  public String toString() {
    return position + "," + sizeBytes + "," + tag + "," + buffer + ", "
        + buffer.arrayOffset();
  }

  /**
   * Returns begin location in bytes within the underlying buffer
   * 
   * @return position
   */
  public int position() {
    return position;
  }

  /**
   * Returns the size of this buffer
   * 
   * @return size in bytes
   */
  public int sizeBytes() {
    return sizeBytes;
  }

  /**
   * Returns the tag for this buffer
   * 
   * @return the tag
   */
  public String tag() {
    return tag;
  }

  public ByteBuffer buffer() {
    return buffer;
  }

}
