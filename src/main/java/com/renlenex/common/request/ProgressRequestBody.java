/*
 * Wraps another RequestBody so that each chunk written toward the network reports the running byte
 * count and the total length to a listener. writeTo wraps the given sink in a CountingSink,
 * buffers it, lets the wrapped body write into that buffer and flushes it, so counts arrive as
 * buffered data is pushed down. contentType and contentLength delegate to the wrapped body.
 */
package com.renlenex.common.request;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {

    protected RequestBody body;
    protected ProgressListener listener;
    protected CountingSink sink;


    public interface ProgressListener {
        void onProgress(long progress, long max);

    }

    public ProgressRequestBody(RequestBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    protected final class CountingSink extends ForwardingSink
    {

        private long bytesWritten = 0;

        public CountingSink(Sink delegate )
        {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException
        {
            super.write(source, byteCount);
            bytesWritten += byteCount;
            // Example: writes of 8192 and then 4096 bytes for a 12288-byte body report (8192,
            // 12288) and then (12288, 12288).
            listener.onProgress(bytesWritten, contentLength());

        }
    }

    @Override
    public MediaType contentType()
    {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException
    {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException
    {
        // A fresh CountingSink is made on each writeTo, so the count starts again at zero whenever
        // the body is written again.
        this.sink = new CountingSink(sink);

        BufferedSink bufferedSink = Okio.buffer(this.sink);
        body.writeTo( bufferedSink );
        bufferedSink.flush();
    }
}
