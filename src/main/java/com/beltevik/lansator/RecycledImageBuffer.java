/*
 * Gives a view of one slot in a shared pool ByteBuffer.
 */
package com.beltevik.lansator;

import java.nio.ByteBuffer;

// Buffer that "knows its place" inside a RecycledImageBufferPool

public class RecycledImageBuffer
{
	private final String TAG = "RecycledImageBuffer";
	
	private int index;
	private ByteBuffer buffer;
	private int position;
	private int sizeBytes;
	String tag;

	RecycledImageBuffer(ByteBuffer bb, int position, int sizeBytes, String tag) {
		this.index = position;
		// The slot index times 3110400 gives the byte start, so index 2 starts at 6220800.
		this.position = (int) (position * 3110400L);
		this.sizeBytes = sizeBytes;
		this.tag = tag;
		// The limit is set before the position, so the slice covers exactly sizeBytes bytes from
		// the slot start. This changes the shared buffer's limit and position.
		bb.limit(this.position + this.sizeBytes);
		bb.position(this.position);
		buffer = bb.slice();
		buffer.rewind();

	}

	public ByteBuffer buffer() {
		return buffer;
	}

	public int index() {
		return index;
	}

	public int position() {
		return position;
	}

	public int sizeBytes() {
		return sizeBytes;
	}

	public String tag() {
		return tag;
	}
	
	@Override
	public String toString()
	{
		return tag + "," + position + "," + sizeBytes + "," + buffer.arrayOffset();
	}
}
