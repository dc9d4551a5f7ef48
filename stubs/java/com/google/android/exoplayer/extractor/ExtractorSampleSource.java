/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served by the registry): only the
 * members the app calls (app.player.PlayerSetup). It holds what it is given; it decodes nothing.
 */
package com.google.android.exoplayer.extractor;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

/** The samples of a media file read through a data source, with a buffer of the requested size. */
public final class ExtractorSampleSource implements SampleSource {
    public final Uri uri;
    public final DataSource dataSource;
    public final Allocator allocator;
    public final int requestedBufferSize;
    public final Handler eventHandler;
    public final int eventSourceId;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize,
            Handler eventHandler, int eventSourceId) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.allocator = allocator;
        this.requestedBufferSize = requestedBufferSize;
        this.eventHandler = eventHandler;
        this.eventSourceId = eventSourceId;
    }
}
