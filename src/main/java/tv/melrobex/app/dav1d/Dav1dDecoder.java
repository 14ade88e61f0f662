package tv.melrobex.app.dav1d;

import android.util.Log;
import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.decoder.DecoderException;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.SimpleDecoder;
import androidx.media3.decoder.VideoDecoderOutputBuffer;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * dav1d AV1 decoder.
 *
 * <p>A media3 {@link SimpleDecoder} wrapping libdav1d via {@code libdav1dJNI.so}, used by
 * {@link Dav1dVideoRenderer}. Decoded pictures stay native and are rendered to a Surface.
 * The decoder can be switched off with {@code adb shell setprop debug.melrobex.nodav1d 1}.
 */
public final class Dav1dDecoder
        extends SimpleDecoder<DecoderInputBuffer, VideoDecoderOutputBuffer, DecoderException> {

    private static final String TAG = "MELROBEX_DAV1D";
    private static final Object LOAD_LOCK = new Object();
    /**
     * Null until the first isAvailable() call; after that the load result is fixed for the process
     * and the load is never retried. LOAD_LOCK guards both the read and the write.
     */
    @Nullable private static Boolean loaded;

    /**
     * Native context handle. The constructor throws when dav1dInit returns 0, so a constructed
     * decoder always holds a nonzero ctx.
     */
    private final long ctx;
    // {pts_us, w, h, evictedTotal, queued} filled by dav1dDequeue. evictedTotal is the native
    // side's running count of evicted pictures; queued is the native queue depth.
    private final long[] meta = new long[5];
    // Evicted pictures not yet reported to the renderer.
    private final AtomicInteger evictedPending = new AtomicInteger();
    // Evicted total already counted into evictedPending.
    private long evictedSeen;

    // Telemetry ledger: one JSON line per LEDGER_CALLS dequeues.
    private static final int LEDGER_CALLS = 240;
    /**
     * Evicted total at the last ledger line, so each line reports only the evictions since the
     * previous one.
     */
    private long evictedAtLedger;
    private int calls, out, empty, early, maxQueued;

    Dav1dDecoder(int numInputBuffers, int numOutputBuffers, int initialInputBufferSize,
            int numThreads) throws DecoderException {
        super(new DecoderInputBuffer[numInputBuffers], new VideoDecoderOutputBuffer[numOutputBuffers]);
        if (!isAvailable()) {
            // The base constructor started the decode thread; it is stopped before each throw.
            super.release();
            throw new DecoderException("libdav1dJNI.so is not available");
        }
        ctx = dav1dInit(numThreads, 0);
        if (ctx == 0L) {
            super.release();
            throw new DecoderException("dav1d_open failed");
        }
        setInitialInputBufferSize(initialInputBufferSize);
    }

    @Override
    public String getName() {
        return "libdav1d";
    }

    @Override
    protected DecoderInputBuffer createInputBuffer() {
        return new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT);
    }

    @Override
    protected VideoDecoderOutputBuffer createOutputBuffer() {
        return new VideoDecoderOutputBuffer(this::releaseOutputBuffer);
    }

    @Override
    protected DecoderException createUnexpectedDecodeException(Throwable error) {
        return new DecoderException("dav1d: unexpected decode error", error);
    }

    @Override
    protected DecoderException decode(DecoderInputBuffer inputBuffer,
            VideoDecoderOutputBuffer outputBuffer, boolean reset) {
        if (reset) {
            // Flush before decoding the new input so pictures from before the reset are never
            // dequeued with it.
            dav1dFlush(ctx);
        }

        // Input without data only drains pending pictures.
        @Nullable ByteBuffer data = inputBuffer.data;
        if (data != null) {
            int ret = dav1dDecode(ctx, data, data.limit(), inputBuffer.timeUs);
            if (ret < 0) {
                return new DecoderException("dav1d decode error " + ret);
            }
        }

        long handle = dav1dDequeue(ctx, meta);
        // The ledger runs before the empty check, so evictions are also picked up on calls that
        // return no picture.
        ledger(handle != 0L);

        if (handle == 0L) {
            // The base class discards skipped buffers instead of queuing them as output.
            outputBuffer.shouldBeSkipped = true;
            return null;
        }

        // Until the renderer calls setOutputMode, outputMode stays VIDEO_OUTPUT_MODE_NONE, so
        // every picture is dropped here.
        if (!isAtLeastOutputStartTimeUs(meta[0])
                || outputMode != C.VIDEO_OUTPUT_MODE_SURFACE_YUV) {
            // Picture before the output start time or without surface output: drop it.
            dav1dRelease(handle);
            early++;
            // decoderPrivate is left 0 because the handle was already released, so
            // releaseOutputBuffer won't free it a second time.
            outputBuffer.shouldBeSkipped = true;
            return null;
        }

        // The picture stays native; decoderPrivate holds its handle until
        // releaseOutputBuffer() frees it.
        outputBuffer.shouldBeSkipped = false;
        outputBuffer.init(meta[0], outputMode, null);
        outputBuffer.initForPrivateFrame((int) meta[1], (int) meta[2]);
        outputBuffer.decoderPrivate = handle;
        outputBuffer.format = inputBuffer.format;
        return null;
    }

    /** Newly evicted pictures since the last call, atomically reset to 0. */
    int takeEvicted() {
        // Runs on the renderer's thread while ledger() adds on the decode thread. getAndSet keeps
        // evictions added between the read and the reset from being lost.
        return evictedPending.getAndSet(0);
    }

    private void ledger(boolean outPicture) {
        // Latch newly evicted pictures from the running total first.
        long evictedTotal = meta[3];
        // Only growth of the native total is latched; a total at or below evictedSeen adds
        // nothing. Example: seen 10 and total 13 adds 3 pending.
        if (evictedTotal > evictedSeen) {
            evictedPending.addAndGet((int) (evictedTotal - evictedSeen));
            evictedSeen = evictedTotal;
        }
        calls++;
        if (outPicture) out++; else empty++;
        maxQueued = Math.max(maxQueued, (int) meta[4]);
        // One log line per 240 dequeue calls, after which all window counters start again from 0.
        if (calls < LEDGER_CALLS) return;
        Log.i(TAG, "{\"ledger\":{"
                + "\"calls\":" + calls
                + ",\"pictures\":" + out
                + ",\"empty\":" + empty
                + ",\"early\":" + early
                + ",\"evicted\":" + (evictedTotal - evictedAtLedger)
                + ",\"queued\":" + meta[4]
                + ",\"maxQueued\":" + maxQueued
                + "}}");
        evictedAtLedger = evictedTotal;
        calls = out = empty = early = maxQueued = 0;
    }

    @Override
    protected void releaseOutputBuffer(VideoDecoderOutputBuffer outputBuffer) {
        // The zero check means buffers that never got a handle, or were already freed, skip the
        // native release.
        if (outputBuffer.decoderPrivate != 0L) {
            dav1dRelease(outputBuffer.decoderPrivate);
            outputBuffer.decoderPrivate = 0L;
        }
        super.releaseOutputBuffer(outputBuffer);
    }

    @Override
    public void release() {
        // super.release() stops the decode thread first, so no decode call can use ctx after
        // dav1dClose frees it.
        super.release();
        dav1dClose(ctx);
    }

    /** The renderer's configured output mode (C.VIDEO_OUTPUT_MODE_*). */
    private volatile int outputMode = C.VIDEO_OUTPUT_MODE_NONE;

    void setOutputMode(int outputMode) {
        this.outputMode = outputMode;
    }

    /** Renders the picture held in decoderPrivate to the Surface (called by the renderer). */
    void renderToSurface(VideoDecoderOutputBuffer outputBuffer, Surface surface)
            throws DecoderException {
        if (outputBuffer.mode != C.VIDEO_OUTPUT_MODE_SURFACE_YUV
                || outputBuffer.decoderPrivate == 0L) {
            throw new DecoderException("dav1d: nothing to render");
        }
        int ret = dav1dRender(ctx, surface, outputBuffer.decoderPrivate);
        if (ret < 0) {
            throw new DecoderException("dav1d render error " + ret);
        }
    }

    /** Is libdav1dJNI.so loadable on this device? */
    public static boolean isAvailable() {
        synchronized (LOAD_LOCK) {
            if (loaded == null) {
                try {
                    System.loadLibrary("dav1dJNI");
                    loaded = true;
                } catch (UnsatisfiedLinkError e) {
                    Log.w(TAG, "libdav1dJNI.so did not load: " + e.getMessage());
                    loaded = false;
                }
            }
            return loaded;
        }
    }

    /** Kill switch: is the system property {@code debug.melrobex.nodav1d} set to "1"? */
    public static boolean abOff() {
        try {
            // SystemProperties is not public API, so it is reached by reflection. Any failure
            // reads as "not set", which leaves dav1d enabled.
            return "1".equals(Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class)
                    .invoke(null, "debug.melrobex.nodav1d", ""));
        } catch (Exception e) {
            return false;
        }
    }

    /** The native library's version, or "unavailable" if the library can't load. */
    public static String version() {
        return isAvailable() ? dav1dVersion() : "unavailable";
    }

    private native long dav1dInit(int numThreads, int maxOutputFrames);

    private native int dav1dDecode(long ctx, ByteBuffer data, int length, long inputTimeUs);

    private native long dav1dDequeue(long ctx, long[] meta);

    private native void dav1dRelease(long handle);

    private native void dav1dFlush(long ctx);

    private native void dav1dClose(long ctx);

    private static native String dav1dVersion();

    private native int dav1dRender(long ctx, Surface surface, long handle);
}
