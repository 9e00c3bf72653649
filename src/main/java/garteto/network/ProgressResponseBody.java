/*
 * Wraps an OkHttp response body so that reading it also fills in a NetRequest for PAanalytics. The
 * constructor records what is known up front. The source wrapper counts bytes as they pass, and
 * log adds the elapsed time and size before sending the record. log acts only once, on whichever
 * comes first: end of stream or close.
 */
package garteto.network;

import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.data.NetRequest;
import com.renlenex.analytics.data.NetRequestDebug;

import java.io.IOException;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Passes a response body through and, once it is read to its end or closed, logs the request with
 * PAanalytics: its time from start to the last byte, its size, status, type and HTTP version (and
 * headers and bodies in debug mode).
 */
public class ProgressResponseBody extends ResponseBody {
    private final ResponseBody body;
    private final NetRequest netRequest;
    private final long start;
    /**
     * Built on the first call to source and reused afterwards, so every read goes through the same
     * counting wrapper.
     */
    private BufferedSource source;
    private long bytesRead;
    private boolean logged;

    public ProgressResponseBody(ResponseBody body, String url, int status, String type, float httpVersion,
                                long start, UUID uuid, boolean debug, NetRequestDebug request, NetRequestDebug response) {
        this.body = body;
        this.start = start;
        // Size and time start at zero here and are set by log.
        netRequest = new NetRequest(uuid, type, 0, 0L, status, url, httpVersion);
        netRequest.setDebug(debug);
        netRequest.setRequest(request);
        netRequest.setResponse(response);
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (source == null) {
            source = Okio.buffer(new ForwardingSource(body.source()) {
                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    // -1 marks the end of the stream and is never added to the count.
                    if (read == -1) {
                        log();
                    } else {
                        bytesRead += read;
                    }
                    return read;
                }

                @Override
                public void close() throws IOException {
                    // Closing before the end logs the bytes read so far; for example, 4096 bytes
                    // of a 20000-byte body logs 4096.
                    log();
                    super.close();
                }
            });
        }
        return source;
    }

    /**
     * Being synchronized alongside the logged flag keeps a close and an end-of-stream read on
     * different threads from logging twice.
     */
    private synchronized void log() {
        if (!logged) {
            logged = true;
            // start must come from System.currentTimeMillis, since the difference is taken against
            // that clock in milliseconds.
            netRequest.setResponseTime(System.currentTimeMillis() - start);
            netRequest.setResponseSize(bytesRead);
            PAanalytics.INSTANCE.logRequest(netRequest);
        }
    }
}
