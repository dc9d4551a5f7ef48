/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served by the registry): only the
 * members the app calls (app.player.PlayerSetup, SimplePlayerActivity). It decodes nothing: the player
 * loads the media through the data source and runs the playback states from the duration it names.
 */
package com.google.android.exoplayer.extractor;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/** The samples of a media file read through a data source, with a buffer of the requested size. */
public final class ExtractorSampleSource implements SampleSource {
    private static final int MOOV = 0x6d6f6f76;
    private static final int MVHD = 0x6d766864;

    public final Uri uri;
    public final DataSource dataSource;
    public final Allocator allocator;
    public final int requestedBufferSize;
    public final Handler eventHandler;
    public final int eventSourceId;
    private long durationUs = -1;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize,
            Handler eventHandler, int eventSourceId) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.allocator = allocator;
        this.requestedBufferSize = requestedBufferSize;
        this.eventHandler = eventHandler;
        this.eventSourceId = eventSourceId;
    }

    /** Reads the media in allocations of the allocator's size, up to the requested buffer size. */
    @Override
    public synchronized long prepare() throws IOException {
        if (durationUs < 0) {
            ByteArrayOutputStream media = new ByteArrayOutputStream();
            byte[] allocation = new byte[allocator.getIndividualAllocationLength()];
            dataSource.open(new DataSpec(uri));
            try {
                for (int n; media.size() < requestedBufferSize && (n = dataSource.read(allocation, 0, allocation.length)) != -1; ) {
                    media.write(allocation, 0, n);
                }
            } finally {
                dataSource.close();
            }
            durationUs = movieDurationUs(ByteBuffer.wrap(media.toByteArray()), 0, media.size());
        }
        return durationUs;
    }

    /** The duration in the MP4 movie header (moov/mvhd) among the boxes in [from, to), in microseconds; 0 if none. */
    private static long movieDurationUs(ByteBuffer media, int from, int to) {
        for (int at = from; at + 8 <= to; ) {
            int size = media.getInt(at);
            int type = media.getInt(at + 4);
            if (size < 8 || size > to - at) {
                return 0;
            }
            if (type == MOOV) {
                return movieDurationUs(media, at + 8, at + size);
            }
            boolean version1 = size > 8 && media.get(at + 8) == 1;
            if (type == MVHD) {
                if (size < (version1 ? 40 : 28)) {
                    return 0;
                }
                long timescale = media.getInt(at + (version1 ? 28 : 20)) & 0xffffffffL;
                long duration = version1 ? media.getLong(at + 32) : media.getInt(at + 24) & 0xffffffffL;
                return timescale == 0 ? 0 : duration * 1000000 / timescale;
            }
            at += size;
        }
        return 0;
    }
}
