// Stand-in for ExoPlayer 1.x's buffer allocator type: MediaPlayer buffers for itself.
package com.google.android.exoplayer.upstream;

public interface Allocator {
}
