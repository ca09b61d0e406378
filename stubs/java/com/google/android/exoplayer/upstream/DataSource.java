// Stand-in for ExoPlayer 1.x's data source type: MediaPlayer reads the Uri itself.
package com.google.android.exoplayer.upstream;

public interface DataSource {
}
