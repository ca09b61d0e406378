// Stand-in for ExoPlayer 1.x's default allocator: MediaPlayer buffers for itself.
package com.google.android.exoplayer.upstream;

public class DefaultAllocator implements Allocator {

    public DefaultAllocator(int individualAllocationSize) {
    }
}
