/*
 * Provides a media3 video renderer that decodes AV1 through Dav1dDecoder and draws each picture on
 * a Surface. supportsFormat gates use on the MIME type, library loading, the debug kill switch and
 * the absence of encryption. createDecoder stores the decoder it builds in a field, which the
 * output-mode, render and eviction hooks then read. Decoded pictures stay native:
 * renderOutputBufferToSurface hands the buffer's handle to the decoder, then releases the buffer.
 * After each processed buffer, native evictions are added to the dropped-buffer counters.
 */
package tv.melrobex.app.dav1d;

import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.decoder.DecoderException;
import androidx.media3.decoder.VideoDecoderOutputBuffer;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.video.DecoderVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

/**
 * Video renderer backed by {@link Dav1dDecoder} (libdav1d) for AV1 playback on a Surface.
 *
 * <p>The DecoderVideoRenderer base class owns the render loop; this subclass supplies the
 * decoder ({@link #createDecoder}) and the Surface handoff ({@link #renderOutputBufferToSurface}).
 * Setting {@code debug.melrobex.nodav1d=1} withholds the AV1 supportsFormat claim.
 */
public class Dav1dVideoRenderer extends DecoderVideoRenderer {

    /**
     * Fallback initial input buffer size, used only when the format gives no maxInputSize.
     */
    private static final int DEFAULT_INPUT_BUFFER_SIZE = 1618944;
    private static final int INPUT_BUFFERS = 4;
    private static final int OUTPUT_BUFFERS = 4;

    @Nullable private Dav1dDecoder decoder;

    public Dav1dVideoRenderer(
            long allowedJoiningTimeMs,
            @Nullable Handler eventHandler,
            @Nullable VideoRendererEventListener eventListener,
            int maxDroppedFramesToNotify) {
        super(allowedJoiningTimeMs, eventHandler, eventListener, maxDroppedFramesToNotify);
    }

    @Override
    public String getName() {
        return "Dav1dVideoRenderer";
    }

    @Override
    @Capabilities
    public final int supportsFormat(Format format) {
        // isAvailable loads the library on first use and caches the result, so later calls cost
        // only a lock.
        if (MimeTypes.VIDEO_AV1.equalsIgnoreCase(format.sampleMimeType)
                && Dav1dDecoder.isAvailable()) {
            boolean switchedOff = Dav1dDecoder.abOff();
            Log.i("MELROBEX_DAV1D", "{\"supportsFormat\":\"" + (switchedOff ? "off" : "handled") + "\"}");
            // The kill switch is checked before the DRM test, so a switched-off device reports an
            // unsupported type even for encrypted AV1.
            if (switchedOff) return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
            // No decryption support.
            if (format.cryptoType != C.CRYPTO_TYPE_NONE) {
                return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_DRM);
            }
            return RendererCapabilities.create(
                    C.FORMAT_HANDLED,
                    ADAPTIVE_SEAMLESS,
                    TUNNELING_NOT_SUPPORTED);
        }
        return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
    }

    @Override
    protected final Dav1dDecoder createDecoder(Format format, @Nullable CryptoConfig cryptoConfig)
            throws DecoderException {
        int initialInputBufferSize =
                format.maxInputSize != Format.NO_VALUE ? format.maxInputSize : DEFAULT_INPUT_BUFFER_SIZE;
        // Uses one decode thread per available processor, with a floor of 1.
        int threads = Math.max(1, Runtime.getRuntime().availableProcessors());
        decoder = new Dav1dDecoder(INPUT_BUFFERS, OUTPUT_BUFFERS, initialInputBufferSize, threads);
        return decoder;
    }

    @Override
    protected void renderOutputBufferToSurface(VideoDecoderOutputBuffer outputBuffer, Surface surface)
            throws DecoderException {
        // The field is set only by createDecoder, so it is null until a decoder has been built.
        Dav1dDecoder d = decoder;
        if (d == null) {
            throw new DecoderException("dav1d: no decoder to render with");
        }
        d.renderToSurface(outputBuffer, surface); // throws DecoderException on failure
        // Releasing the buffer runs Dav1dDecoder.releaseOutputBuffer, which frees the native
        // picture and zeroes decoderPrivate.
        outputBuffer.release(); // return the buffer to the decoder
    }

    @Override
    protected void onProcessedOutputBuffer(long presentationTimeUs) {
        super.onProcessedOutputBuffer(presentationTimeUs);
        Dav1dDecoder d = decoder;
        // takeEvicted resets the pending count to 0, so each eviction is reported once.
        int evicted = d != null ? d.takeEvicted() : 0;
        if (evicted > 0) {
            // Pictures evicted natively count as dropped output buffers.
            updateDroppedBufferCounters(/* droppedInputBufferCount= */ 0, evicted);
        }
    }

    @Override
    protected void setDecoderOutputMode(int outputMode) {
        // The decoder drops every picture unless this mode is SURFACE_YUV.
        if (decoder != null) {
            decoder.setOutputMode(outputMode);
        }
    }

    @Override
    protected DecoderReuseEvaluation canReuseDecoder(
            String decoderName, Format oldFormat, Format newFormat) {
        // Always reuses the decoder without reconfiguration, so a format change keeps the same
        // native context.
        return new DecoderReuseEvaluation(
                decoderName,
                oldFormat,
                newFormat,
                DecoderReuseEvaluation.REUSE_RESULT_YES_WITHOUT_RECONFIGURATION,
                0);
    }
}
