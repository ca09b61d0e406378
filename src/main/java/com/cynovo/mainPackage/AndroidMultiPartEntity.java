/*
 * Wraps another OkHttp request body so that writing it reports upload progress in percent. writeTo
 * sends the delegate's bytes through a forwarding sink that counts them and calls the listener. It
 * stays silent when the length is unknown.
 */
package com.cynovo.mainPackage;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Wraps an OkHttp request body and reports the upload progress, in percent, as it is written.
 */
public class AndroidMultiPartEntity extends RequestBody {

    public interface Listener {
        void onProgress(int progress);
    }

    private final RequestBody delegate;
    private final Listener listener;

    public AndroidMultiPartEntity(RequestBody delegate, Listener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        final long total = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            long written = 0;
            int lastReported = -1;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                written += byteCount;
                if (total > 0) {
                    // Multiplying before dividing keeps small fractions from truncating to 0, e.g.
                    // 500 of 2000 bytes gives 50000 / 2000 = 25.
                    int percent = (int) (100 * written / total);
                    // Many small writes share one percent value, so the listener hears each value
                    // once.
                    if (percent != lastReported) {
                        lastReported = percent;
                        listener.onProgress(percent);
                    }
                }
            }
        });
        delegate.writeTo(counting);
        // Okio.buffer holds the last bytes, and without this flush they would never reach the real
        // sink.
        counting.flush();
    }
}
