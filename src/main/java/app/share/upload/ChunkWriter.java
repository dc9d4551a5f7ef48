/*
 * Streams the owner's input into an HTTP request body. It shares the owning PutFileTask's offset,
 * bytesSent and sizeKnown, so writing stops at the total length, or at one chunk when the size is
 * not known. Each write is reported to the owner's UploadTask and its listener.
 */
package app.share.upload;

import app.network.HttpStack;
import app.network.OutputStreamSink;

import java.io.BufferedInputStream;
import java.io.IOException;

class ChunkWriter implements HttpStack.StreamBody<HttpStack.StreamSink> {

    final PutFileTask owner;
    final long limit;

    ChunkWriter(PutFileTask owner, long limit) {
        this.owner = owner;
        this.limit = limit;
    }

    @Override
    public void writeTo(HttpStack.StreamSink outStream) throws IOException {
        final BufferedInputStream inStream = new BufferedInputStream(owner.stream);
        // The buffer holds at most 16 KiB, or fewer bytes if available() reports less.
        byte[] buf = new byte[Math.min(16384, inStream.available())];
        boolean writeMore = true;
        while ((owner.sizeKnown || owner.bytesSent < UploadRepository.getInstance().getChunkSize()) &&
                writeMore) {
            final int r = inStream.read(buf);
            if (r <= 0) {
                break;
            }
            int toWrite = r;

            // offset counts the bytes before this request, so the write is cut to what remains of
            // limit; e.g. limit 1000, offset 600, bytesSent 300 and a 200-byte read write 100
            // bytes and end the loop.
            if ((owner.bytesSent + owner.offset + r) > limit) {
                toWrite = (int) (limit - owner.bytesSent - owner.offset);
                writeMore = false; // we should stop here
            }
            // Without a known size the write is also clamped to what is left of the chunk size.
            if (!owner.sizeKnown) toWrite = Math.min(toWrite, UploadRepository.getInstance().getChunkSize() - owner.bytesSent);


            ((OutputStreamSink) outStream).stream.write(buf, 0, toWrite);
            ((OutputStreamSink) outStream).stream.flush();
            owner.bytesSent += toWrite;
            // owner.callback must be an UploadTask and its listener an UploadTask2, or these casts
            // throw.
            final UploadTask task = (UploadTask) owner.callback;
            task.bytesUploaded += toWrite;

            UploadCallback progressListener = task.listener;
            if (progressListener != null) {
                ((UploadTask2) progressListener).updateProgress();
            }
        }
    }
}
