package com.beltevik.lansator.MJPEGUtils;

import com.beltevik.lansator.DLog;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Mjpeg specific utility. Foundation for parsing the custom format file
 *
 */
public class MJPEGUtility {

  private static boolean VERBOSE = false;
  private static int timesLoaded = 0;
  private static boolean loadedTable = false;
  int frameNumber = 0;
  MJPEGIndexTable indexTable = null;

  // Constructor
  public MJPEGUtility(MJPEGIndexTable indexTable) {

    // A null argument gets a fresh, empty table, so the instance methods always start with a
    // non-null indexTable.
    if (indexTable == null) {
      if (this.indexTable == null) {
        this.indexTable = new MJPEGIndexTable();
      }
    } else {
      this.indexTable = indexTable;
    }
  }

  /**
   * 2^64, added to a negative long to read its bits as unsigned.
   */
  private static final BigInteger TWO_64 = BigInteger.ONE.shiftLeft(64);

  /**
   * Helper method that interprets a long as unsigned and returns its value as a BigInteger
   *
   * @param x long value
   * @return the unsigned value of x
   */
  public static BigInteger asUnsignedDecimalString(long x) {
    BigInteger b = BigInteger.valueOf(x);
    // Negative inputs have the top bit set. For example, -1 becomes 18446744073709551615, and
    // non-negative values pass through unchanged.
    return b.signum() < 0 ? b.add(TWO_64) : b;
  }

  /**
   * Scans the whole file in 32768-byte chunks for 0xFFD8 (start) and 0xFFD9 (end) marker pairs and
   * records each start..end span as an entry. I/O errors are logged, and whatever was found so far
   * is still returned.
   */
  public static MJPEGIndexTable buildIndexTable(String file) {

    MJPEGIndexTable indexTable = new MJPEGIndexTable();
    File lansator = new File(file);

    byte buffer[] = new byte[32768];

    int totalBytes = 0;
    int currByte = 0;
    int nextByte; // two-byte marker candidate
    int localOffset = 0;
    boolean jpegStarded = false;
    boolean skipedPreviousByte = false;

    RandomAccessFile in = null;
    try {

      if (VERBOSE) {
        DLog.d("buildIndexTable", "Trying to open: " + lansator.toString());
      }

      in = new RandomAccessFile(lansator, "r");

      int readCount = in.read(buffer);
      JPEGEntry entry = new JPEGEntry();

      while (readCount > 0) {
        // Did we skip the previous last byte?
        if (skipedPreviousByte) {
          // Overlap detection: the previous buffer ended with 0xff
          nextByte = (0xff << 8) | (buffer[0] & 0xff);
          // The char cast keeps the low 16 bits unsigned, so the comparison with 0xffd8 or 0xffd9
          // works despite Java's signed bytes.
          char tmp = (char)nextByte;

          if (tmp == 0xffd8) {
            if (entry == null)
              entry = new JPEGEntry();

            // The 0xff half of the marker was the last byte of the previous chunk. For example,
            // after one full chunk it sits at 32767, which is totalBytes - 1.
            entry.offset = totalBytes - 1;
            jpegStarded = true;
          } else if (tmp == 0xffd9 && jpegStarded) {
            // This is the same length rule as inside a chunk: the span runs from the start marker
            // through the 0xff of the end marker.
            entry.size = (totalBytes - entry.offset);
            indexTable.entries.add(entry);

            // Clearing entry makes the next start marker allocate a new object, so an entry
            // already in the list is never overwritten.
            entry = null;

            jpegStarded = false;
          }
          skipedPreviousByte = false;
        }

        // This stops one byte short so buffer[localOffset + 1] stays in bounds. The chunk's last
        // byte is paired with the next chunk's first byte through skipedPreviousByte.
        for (localOffset = 0; localOffset < readCount - 1; localOffset++) {

          nextByte = ((buffer[localOffset] & 0xff) << 8) | (buffer[localOffset + 1] & 0xff);
          currByte = nextByte;

          char tmp = (char)currByte;

          if (tmp == 0xffd8) {
            // A second start marker with no end in between only moves the offset of the open
            // entry.
            if (entry == null)
              entry = new JPEGEntry();

            entry.offset = totalBytes + localOffset;
            jpegStarded = true;
          } else if (tmp == 0xffd9 && jpegStarded) {
            entry.size = (totalBytes + localOffset - entry.offset + 1);
            indexTable.entries.add(entry);

            entry = null;

            jpegStarded = false;
          }
      }
      // Only a trailing 0xff can begin a marker that straddles two chunks.
      if (buffer[readCount - 1] == ((byte)0xff)) {
        skipedPreviousByte = true;
      }

      totalBytes += readCount;
      // This keeps the file position in step with the bytes counted in totalBytes.
      in.seek(totalBytes);
      readCount = in.read(buffer, 0, 32768);
    }

    in.close();

  }
  catch (Exception e)
  {
    DLog.printErrorWithStackTrace(e);
  }
  finally
  {
    if (in != null) {
      try {
        in.close();
      } catch (Exception e) {
        DLog.printErrorWithStackTrace(e);
      }
    }
  }

      // The frame count is derived from the entries found, including after an error part way
      // through.
      indexTable.numberOfFrames = indexTable.entries.size();

      if (VERBOSE) {
    DLog.d("buildIndexTable", "Number of entries: " + indexTable.entries.size() );
  }

  return indexTable;
  }

  /**
   * Load in memory the index table
   *
   * @param file
   * @return JpegInternalIndexTable if the file exists, null otherwise
   */
  public static MJPEGIndexTable loadIndexTable(String file) {

    // The file layout is three little-endian 8-byte values (frames, width, height), then an offset
    // and a size per frame. That makes 24 + 16n bytes, for example 184 bytes for 10 frames.
    MJPEGIndexTable returnTable = new MJPEGIndexTable();
    returnTable.entries = new ArrayList<JPEGEntry>();
    DataInputStream inStream = null;
    File indexTableFile = new File(file);

    if (!indexTableFile.exists()) // If the index file doesn't exist then an exception will be
                                  // thrown.
    {
      // we don't want a parsed mjpeg object here!
      returnTable = null;
    } else {
      if (VERBOSE) {
        DLog.d("loadIndexTable",
            "IndexTableFile: " + indexTableFile + " indexTableFile.length: " +
                indexTableFile.length());
      }

      try {
        inStream = new DataInputStream(new FileInputStream(indexTableFile));
      } catch (Exception e) {
        DLog.printErrorWithStackTrace(e);
        return null;
      }

      try {
        // ToDo : Revisit this to optimize the file access.
        byte[] messageLengthBuffer = new byte[8];

        inStream.read(messageLengthBuffer, 0, Long.SIZE / 8); // Read
        // number
        // of
        // frames
        returnTable.numberOfFrames = readUnsignedLong(messageLengthBuffer, 8);

        inStream.read(messageLengthBuffer, 0, Long.SIZE / 8); // Read
        // width
        returnTable.width = readUnsignedLong(messageLengthBuffer, 8);

        inStream.read(messageLengthBuffer, 0, Long.SIZE / 8); // Read
        // height
        returnTable.height = readUnsignedLong(messageLengthBuffer, 8);

      } catch (Exception e) {
        DLog.printErrorWithStackTrace(e);
      }

      // A zero frame count still returns a non-null table with no entries.
      if (returnTable.numberOfFrames == 0) {
        try {
          inStream.close();
        } catch (Exception e) {
          DLog.printErrorWithStackTrace(e);
        }
        DLog.d("loadIndexTable", "Empty index table!");
      } else {

        for (long i = 0; i < returnTable.numberOfFrames; i++) {
          long entryOffset = 0;
          long entrySize = 0;
          // ToDo : Revisit this to optimize the file access.
          try {
            byte[] messageLengthBuffer = new byte[8];
            inStream.readFully(messageLengthBuffer, 0, Long.SIZE / 8); // Read offset
            entryOffset = readUnsignedLong(messageLengthBuffer, 8);

            inStream.readFully(messageLengthBuffer, 0, Long.SIZE / 8); // Read size
            entrySize = readUnsignedLong(messageLengthBuffer, 8);

          } catch (Exception e) {
            DLog.printErrorWithStackTrace(e);
            returnTable.numberOfFrames = i;
            break;
          }

          JPEGEntry entry = new JPEGEntry();
          entry.offset = entryOffset;
          entry.size = entrySize;
          returnTable.entries.add(entry);
          // This is the end of the last entry read, so a later addImage appends right after it.
          returnTable.lastFrameOffset = entry.offset + entry.size;
          if (VERBOSE) {
            DLog.e("TAG", "entry: " + i + " | offset: " + entry.offset + " size: " + entry.size);
          }
        }

        if (VERBOSE) {
          DLog.d("loadIndexTable",
              "Number of frames: " + returnTable.numberOfFrames + " width: " + returnTable.width
                  + " height: " + returnTable.height + " entries: " + returnTable.entries.size());
        }

        try {
          inStream.close();
        } catch (Exception e) {
          DLog.printErrorWithStackTrace(e);
        }

        // These flags change only when at least one frame was loaded.
        loadedTable = true;
        timesLoaded++;
      }
    }

    return returnTable;
  }

  // TODO : Move to ByteUtility class and share with MJPEGParser
  /**
   * Helper method that is used to read an unsigned long value stored in a byte array into it's
   * long
   * representation.
   *
   * @param array byte array
   * @param size byte count
   * @return the decoded value
   */
  public static long readUnsignedLong(byte[] array, int size) {
    long val = 0;
    for (int i = 0; i < array.length; i++) {
      // Byte i lands at bits 8*i..8*i+7 (little endian). For example, {0x01, 0x02, 0, 0, 0, 0, 0,
      // 0} gives 513. Eight bytes fill all 64 bits, so values above Long.MAX_VALUE come back
      // negative.
      val += (array[i] & 0xFFL) << (8 * i);
    }
    return val;
  }

  /**
   * Helper method that is used to save an unsigned long value as little endian byte array.
   *
   * @param uvalue long value
   * @return a byte array containing the value
   */
  public static byte[] writeUnsignedLong(long uvalue) {
    // NB: 0xffffffffffffffff cannot be represented as a signed long but we want to be able to parse
    // such a case
    byte[] value = new byte[8];
    for (int i = 0; i < value.length; i++) {
      // Masking with 0xFF makes the sign-extending shift harmless. This is the inverse of
      // readUnsignedLong: 513 gives {0x01, 0x02, 0, 0, 0, 0, 0, 0}.
      value[i] = (byte)((uvalue >> 8 * i) & 0xFF);
    }
    return value;
  }

  /**
   * Save a complete index table
   *
   * @param file
   * @param table
   */
  public static void saveIndexTable(String file, MJPEGIndexTable table, boolean previewFuse) {

    File indexTableFile = new File(file);

    if (VERBOSE) {
      DLog.d("saveIndexTable", "Starting saveIndexTable()!");
    }

    if (VERBOSE) {
      DLog.d("saveIndexTable", "Saving index table to: " + indexTableFile.toString());
    }

    if (VERBOSE) {
      DLog.d("saveIndexTable",
          "Number of frames: " + table.numberOfFrames + " width: " + table.width + " height: "
              + table.height
              + " entries: " + table.entries.size());
    }

    long offset = 0;
    long size = 0;
    BufferedOutputStream os = null;
    try {
      os = new BufferedOutputStream(new FileOutputStream(indexTableFile));

      // This writes the layout loadIndexTable reads. The header frame count comes from
      // numberOfFrames, not from entries.size(), so the two must agree for a reload to read every
      // entry.
      os.write(writeUnsignedLong(table.numberOfFrames));
      os.write(writeUnsignedLong(table.width));
      os.write(writeUnsignedLong(table.height));

      for (int i = 0; i < table.entries.size(); i++) {
        JPEGEntry entry = table.entries.get(i);

        offset = entry.offset;
        size = entry.size;
        if (VERBOSE) {
          DLog.e("TAG", "entry: " + i + " | offset: " + entry.offset + " size: " + entry.size);
        }
        os.write(writeUnsignedLong(offset));
        os.write(writeUnsignedLong(size));
      }
      os.flush();
      os.close();
    } catch (Exception e) {
      DLog.printErrorWithStackTrace(e);
    } finally {
      if (os != null) {
        try {
          os.close();
        } catch (Exception e) {
          DLog.printErrorWithStackTrace(e);
        }
      }
    }

    if (VERBOSE) {
      DLog.d("saveIndexTable", "finished saveIndexTable()!");
    }
  }

  /**
   * Appends an entry for an image of the given size after the last frame.
   *
   * @param fileSize
   * @param isFirstFrame
   */

  public void addImage(int fileSize, boolean isFirstFrame) {

    JPEGEntry entry = new JPEGEntry();
    // The frame is placed right after the previous one. For example, with lastFrameOffset 1000 and
    // fileSize 500 the entry gets offset 1000, and lastFrameOffset becomes 1500.
    entry.offset = indexTable.lastFrameOffset;
    entry.size = fileSize;

    indexTable.entries.add(entry);

    // calculate last frame offset
    if (VERBOSE) {
      DLog.e("TAG", "addImage: " + frameNumber);
    }
    frameNumber++;
    indexTable.lastFrameOffset += fileSize;
    indexTable.numberOfFrames = indexTable.numberOfFrames + 1;
  }

  /**
   * Setter for the image dimensions
   *
   * @param width image width
   * @param height image height
   */
  public void setImageDimensions(int width, int height) {
    indexTable.width = width;
    indexTable.height = height;
  }

  /**
   * Getter for the index table object
   */
  public MJPEGIndexTable getIndexTable() {
    return indexTable;
  }

  /**
   * Destroys the index table
   */
  public void destroyIndexTable() {
    // After this call, addImage, setImageDimensions and getIndexTable see a null table.
    indexTable = null;
  }

  /**
   *
   * Description of the metadata structure for a JPEG frame
   *
   */
  public static class JPEGEntry {

    long offset; // offset of the frame in the mjpeg object
    long size; // size of the jpeg frame
  }

  /**
   *
   * Metadata table about the individual embedded jpeg frames.
   *
   */
  public static class MJPEGIndexTable {
    long numberOfFrames = 0; // number of frames in the mjpeg lansator
    long width = 0; // lansator width
    long height = 0; // lansator height
    long lastFrameOffset = 0; // end offset of the last frame
    List<JPEGEntry> entries = new ArrayList<JPEGEntry>(); // entries that hold metadata for every
                                                          // frame in the mjpeg
  }

}
