// Stand-in for ExoPlayer 1.x's extractor source: holds the Uri the player plays.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

public class ExtractorSampleSource {
    private final Uri uri;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize) {
        // Only the Uri is kept; the real source loads through dataSource and allocator.
        this.uri = uri;
    }

    /** Stand-in glue: read by the player. */
    public Uri getUri() {
        return uri;
    }
}
