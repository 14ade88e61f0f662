/*
 * Turns the minutes segment of a timeshift path into a duration and builds an extractor factory
 * that wraps each TsExtractor in Ts. The duration from durationUs is meant to be passed to
 * factory. Ts records the real input length on each read, gives the inner extractor a NoLength
 * view, and catches the seek map it emits through a wrapped ExtractorOutput. When that map is
 * unseekable and both the length and the duration are positive, a ByteSeekMap replaces it and maps
 * time linearly onto packet-aligned byte offsets.
 */
package com.brentvatne.exoplayer

import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.SeekPoint
import androidx.media3.extractor.text.SubtitleParser
import androidx.media3.extractor.ts.TsExtractor

/**
 * Timeshift archive TS streams: the archive length comes from the minutes segment of
 * the path, and TsExtractor gets a byte-based seek map when the stream itself is not
 * seekable.
 */
@OptIn(UnstableApi::class)
object OneOpenTs {
  // Group 1 is the archive length in minutes.
  private val ARCHIVE =
    Regex("""/timeshift/[^/]+/[^/]+/(\d{1,4})/[^/]+/[^/]+$""")
  // MPEG-TS packet size in bytes.
  private const val TS_PACKET = 188L

  /** Archive length in microseconds (whole minutes from the path) or C.TIME_UNSET. */
  @JvmStatic
  fun durationUs(uri: Uri?): Long {
    // A path ending "/timeshift/a/b/90/c/d" gives 90 minutes, while 0, a null uri or a
    // non-matching path yields C.TIME_UNSET.
    val minutes =
      ARCHIVE.find(uri?.path ?: "")
        ?.groupValues
        ?.get(1)
        ?.toLongOrNull()
        ?.takeIf { it > 0 }
        ?: return C.TIME_UNSET
    // For 90 minutes this is 90 * 60_000_000 = 5_400_000_000 µs; at most four digits keeps the
    // product far inside Long.
    return minutes * 60_000_000
  }

  /**
   * Default extractors with TsExtractor wrapped so an unseekable stream gets a byte
   * seek map on the TS packet grid.
   */
  @JvmStatic
  fun factory(durationUs: Long): ExtractorsFactory =
    object : ExtractorsFactory {
      private val inner = DefaultExtractorsFactory()

      // Only TsExtractor instances are replaced, and every other extractor is returned unchanged
      // in the same order.
      private fun wrap(all: Array<Extractor>) =
        all.map { if (it is TsExtractor) Ts(it, durationUs) else it }.toTypedArray()

      override fun createExtractors(): Array<Extractor> = wrap(inner.createExtractors())

      override fun createExtractors(uri: Uri, responseHeaders: Map<String, List<String>>): Array<Extractor> =
        wrap(inner.createExtractors(uri, responseHeaders))

      // Settings are forwarded to the inner factory, and this wrapper is returned so chained calls
      // keep wrapping.
      override fun setSubtitleParserFactory(subtitleParserFactory: SubtitleParser.Factory): ExtractorsFactory {
        inner.setSubtitleParserFactory(subtitleParserFactory)
        return this
      }

      override fun experimentalSetTextTrackTranscodingEnabled(textTrackTranscodingEnabled: Boolean): ExtractorsFactory {
        inner.experimentalSetTextTrackTranscodingEnabled(textTrackTranscodingEnabled)
        return this
      }
    }

  /** A seekable map from byte length and duration, aligned to TS packets. */
  private class ByteSeekMap(private val length: Long, private val durationUs: Long) : SeekMap {
    override fun isSeekable() = true

    override fun getDurationUs() = durationUs

    override fun getSeekPoints(timeUs: Long): SeekMap.SeekPoints {
      // durationUs is positive here because Ts creates this map only when durationUs > 0, so the
      // division cannot be by zero.
      val t = timeUs.coerceIn(0L, durationUs)
      // With length 1_880_000, duration 100_000_000 and t 33_333_333, the proportional 626_666
      // rounds down to 3333 packets, giving 626_604. The clamp stops at the last full packet's
      // start, or at 0 when the stream is shorter than one packet.
      val target = ((length.toDouble() * t / durationUs).toLong() / TS_PACKET * TS_PACKET)
        .coerceIn(0L, maxOf(0L, length - TS_PACKET))
      return SeekMap.SeekPoints(SeekPoint(t, target))
    }
  }

  /** Passes everything through but hides the input length from the wrapped extractor. */
  private class NoLength(private val input: ExtractorInput) : ExtractorInput {
    override fun read(target: ByteArray, offset: Int, length: Int) = input.read(target, offset, length)

    override fun peek(target: ByteArray, offset: Int, length: Int) = input.peek(target, offset, length)

    override fun resetPeekPosition() = input.resetPeekPosition()

    override fun getPeekPosition() = input.peekPosition

    override fun getPosition() = input.position

    /**
     * The wrapped extractor always sees an unknown length.
     */
    override fun getLength() = C.LENGTH_UNSET.toLong()

    override fun <E : Throwable?> setRetryPosition(position: Long, e: E & Any) = input.setRetryPosition(position, e)

    override fun skip(length: Int) = input.skip(length)

    override fun peekFully(target: ByteArray, offset: Int, length: Int, allowEof: Boolean) = input.peekFully(target, offset, length, allowEof)

    override fun skipFully(length: Int, allowEof: Boolean) = input.skipFully(length, allowEof)

    override fun peekFully(target: ByteArray, offset: Int, length: Int) = input.peekFully(target, offset, length)

    override fun readFully(target: ByteArray, offset: Int, length: Int, allowEof: Boolean) = input.readFully(target, offset, length, allowEof)

    override fun advancePeekPosition(length: Int) = input.advancePeekPosition(length)

    override fun readFully(target: ByteArray, offset: Int, length: Int) = input.readFully(target, offset, length)

    override fun skipFully(length: Int) = input.skipFully(length)

    override fun advancePeekPosition(length: Int, allowEof: Boolean) = input.advancePeekPosition(length, allowEof)

  }

  /**
   * Every Extractor call not overridden here, such as seek and release, goes straight to the inner
   * TsExtractor.
   */
  private class Ts(private val inner: TsExtractor, private val durationUs: Long) : Extractor by inner {
    /**
     * Holds the first positive length seen on any input. It stays LENGTH_UNSET until then.
     */
    private var length = C.LENGTH_UNSET.toLong()

    override fun init(output: ExtractorOutput) {
      inner.init(
        object : ExtractorOutput by output {
          // The length is read when the map arrives. If no read has reported a length yet, the
          // original map passes through.
          override fun seekMap(seekMap: SeekMap) {
            output.seekMap(
              if (!seekMap.isSeekable && length > 0 && durationUs > 0) {
                ByteSeekMap(length, durationUs)
              } else {
                seekMap
              },
            )
          }
        },
      )
    }

    override fun read(input: ExtractorInput, seekPosition: PositionHolder): Int {
      // Once a positive length is stored, later inputs no longer change it.
      if (length <= 0) input.length.takeIf { it > 0 }?.let { length = it }
      // The inner extractor gets NoLength, so its reads report an unknown length while the real
      // one stays in this wrapper.
      return inner.read(NoLength(input), seekPosition)
    }

    /**
     * Returning inner lets code that unwraps extractors reach the TsExtractor instead of this
     * wrapper.
     */
    override fun getUnderlyingImplementation(): Extractor = inner
  }
}
