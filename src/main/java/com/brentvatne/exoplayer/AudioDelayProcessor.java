package com.brentvatne.exoplayer;

import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;

// Audio-only playout delay in the Media3 pipeline. Inserts silence (positive ms) or drops
// leading frames (negative ms) until the applied delay matches the target.
public final class AudioDelayProcessor extends BaseAudioProcessor {

  /**
   * Shared by every instance and volatile, so a target set from another thread is picked up at the
   * start of the next chunk.
   */
  private static volatile int targetMs = 0;

  private long appliedFrames = 0;
  private int loggedMs = Integer.MIN_VALUE;

  public static void setTargetMs(int ms) {
    targetMs = ms;
  }

  public static int targetMs() {
    return targetMs;
  }

  @Override
  protected AudioFormat onConfigure(AudioFormat inputAudioFormat) {
    switch (inputAudioFormat.encoding) {
      case C.ENCODING_PCM_16BIT:
      case C.ENCODING_PCM_FLOAT:
      case C.ENCODING_PCM_24BIT:
      case C.ENCODING_PCM_32BIT:
        return inputAudioFormat;
      default:
        // Returning NOT_SET for non-PCM encodings leaves this processor inactive, so such audio
        // passes through without delay.
        return AudioFormat.NOT_SET;
    }
  }

  @Override
  public void queueInput(ByteBuffer inputBuffer) {
    int bytes = inputBuffer.remaining();
    if (bytes == 0) return;

    int bpf = inputAudioFormat.bytesPerFrame;
    int rate = inputAudioFormat.sampleRate;
    // Read the volatile target once so the whole chunk works against one value.
    int ms = targetMs;
    // Target delay in frames, for example 250 ms at 48000 Hz gives 12000 frames.
    long target = (long) ms * rate / 1000L;
    // Compared with what has already been applied since the last flush, so changing the target
    // only adds or removes the difference.
    long delta = target - appliedFrames;
    if (delta > 0) {
      // Behind target: insert silence covering the deficit ahead of this chunk.
      int pad = (int) delta * bpf;
      ByteBuffer out = replaceOutputBuffer(bytes + pad);
      for (int i = 0; i < pad; i++) out.put((byte) 0);
      out.put(inputBuffer);
      ((Buffer) out).flip();
      appliedFrames += delta;
    } else if (delta < 0) {
      // Ahead of target: drop leading samples of this chunk to pull back in line.
      long drop = Math.min(-delta, bytes / bpf);
      ((Buffer) inputBuffer).position(inputBuffer.position() + (int) drop * bpf);
      // Only frames actually dropped are counted, so a deficit larger than this chunk carries into
      // later chunks.
      appliedFrames -= drop;
      bytes = inputBuffer.remaining();
      ByteBuffer out = replaceOutputBuffer(bytes);
      out.put(inputBuffer);
      ((Buffer) out).flip();
    } else {
      ByteBuffer out = replaceOutputBuffer(bytes);
      out.put(inputBuffer);
      ((Buffer) out).flip();
    }

    // Integer division truncates, for example 12000 * 1000 / 48000 gives 250.
    long appliedMs = appliedFrames * 1000L / rate;
    // Logs once per target value, and only when the applied delay reaches it in whole
    // milliseconds.
    if (ms != loggedMs && appliedMs == ms) {
      loggedMs = ms;
      Log.i("MELROBEX_AUDIO_DELAY",
          "{\"ms\":" + ms + ",\"applied\":" + appliedMs + ",\"rate\":" + rate + "}");
    }
  }

  @Override
  protected void onFlush() {
    // Seek/reset: start tracking the leg again from zero applied delay.
    appliedFrames = 0;
    // Cleared so the same target is logged again once it is reached after the flush.
    loggedMs = Integer.MIN_VALUE;
  }

  @Override
  protected void onReset() {
    appliedFrames = 0;
    loggedMs = Integer.MIN_VALUE;
  }
}
