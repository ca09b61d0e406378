// Stand-in for ExoPlayer 1.x's Uri data source: MediaPlayer reads the Uri itself.
package com.google.android.exoplayer.upstream;

import android.content.Context;

public class DefaultUriDataSource implements DataSource {

    /** The one three-argument constructor, so that a null listener is not ambiguous. */
    public DefaultUriDataSource(Context context, Object listener, String userAgent) {
    }
}
