/*
 * Encodes frames drawn onto a codec input surface as H.264 and writes them to an MPEG-4 file. The
 * constructor configures and starts the codec and creates the muxer, but the muxer only gets its
 * track and starts when the codec first reports its output format inside drainEncoder. Each
 * drainEncoder call writes whatever encoded output is ready and stamps it with the caller's
 * timestamp. With endOfStream set, it signals the end of input and keeps polling until the
 * end-of-stream buffer comes out.
 */
package garteto.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

@TargetApi(18)
public class VideoEncoder {

    private MediaRecorder recorder;
    /**
     * Timestamp of the last sample written; because it starts at 0, a first frame stamped 0 is
     * written at ptsOffsetUs instead.
     */
    long lastPresentationTimeUs;
    private MediaCodec.BufferInfo bufferInfo;
    private MediaCodec encoder;
    private MediaMuxer muxer;
    private Surface inputSurface;
    private int trackIndex;
    private boolean muxerStarted;
    private long ptsOffsetUs;
    private long ptsBaseUs;
    private long durationUs;

    VideoEncoder(int width, int height, int bitRate, File output, long durationUs) throws IOException {
        this.durationUs = durationUs;
        bufferInfo = new MediaCodec.BufferInfo();
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // The surface colour format lets createInputSurface supply the codec's input, so frames
        // arrive through that surface rather than as filled buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // Frame rate and key-frame interval are only configuration hints; the real timing comes
        // from the timestamps set in drainEncoder.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
        format.setInteger(MediaFormat.KEY_WIDTH, width);
        format.setInteger(MediaFormat.KEY_HEIGHT, height);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);

        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires the input surface to be created after configure and before start.
        inputSurface = encoder.createInputSurface();
        encoder.start();

        muxer = new MediaMuxer(output.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // The track index stays unknown until the codec reports its output format, so -1 marks it
        // as unset.
        trackIndex = -1;
        muxerStarted = false;
    }

    void setPtsOffset(long preTime) {
        this.ptsOffsetUs = preTime;
    }

    void setPtsBase(long recordTime) {
        this.ptsBaseUs = recordTime;
    }

    Surface getInputSurface() {
        return inputSurface;
    }

    public void release() {
        if (encoder != null && muxer != null) {
            // MediaMuxer.stop throws if the muxer never started, which is the case when no output
            // format was ever reported.
            if (muxerStarted) {
                muxer.stop();
            }
            muxer.release();
            muxer = null;
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
    }

    public void drainEncoder(boolean endOfStream, long ptsUsec) {
        if (endOfStream) {
            // After this signal the codec takes no more input from the surface, and the loop below
            // keeps polling until the end-of-stream buffer arrives.
            encoder.signalEndOfInputStream();
        }

        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        while (true) {
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 0);
            // With a zero timeout the dequeue returns at once. A normal drain stops here, while
            // the final drain keeps spinning until it sees the end-of-stream flag.
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // The codec can replace its output buffer array, and later indexes refer to the
                // new array.
                encoderOutputBuffers = encoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A muxer can only take a track before it starts, so a second format change cannot
                // be handled.
                if (muxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = encoder.getOutputFormat();
                Log.d("ArtBoard", "encoder output format changed: " + newFormat);
                trackIndex = muxer.addTrack(newFormat);
                muxer.start();
                muxerStarted = true;

            } else if (encoderStatus < 0) {
                Log.w("ArtBoard", "unexpected result from encoder.dequeueOutputBuffer: " +
                        encoderStatus);

            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0) {
                    if (!muxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }
                    ((Buffer) encodedData).position(bufferInfo.offset);
                    ((Buffer) encodedData).limit(bufferInfo.offset + bufferInfo.size);
                    // The caller's timestamp replaces the codec's own. If it is not after the
                    // previously written timestamp, ptsOffsetUs is added to that one so the muxer
                    // never gets a repeat. For
                    // example, 100000 with an offset of 20000 is written as 120000.
                    bufferInfo.presentationTimeUs = ptsUsec;
                    if (ptsUsec <= lastPresentationTimeUs) {
                        bufferInfo.presentationTimeUs = lastPresentationTimeUs + ptsOffsetUs;
                    }
                    muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                    lastPresentationTimeUs = bufferInfo.presentationTimeUs;
                }
                // Each dequeued buffer, including skipped config data, is handed back so the codec
                // can reuse it.
                encoder.releaseOutputBuffer(encoderStatus, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.w("ArtBoard", "reached end of stream unexpectedly");
                    }
                    break;
                }
            }
        }
    }
}
