package com.brentvatne.exoplayer;

import android.util.Log;

import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

// Decoder ranking: default or software-first, plus debug hooks read from system properties.
public final class DecoderRank {

  /**
   * Read only when selector() or logger() is called, so a change affects only selectors and
   * loggers created afterwards.
   */
  private static volatile boolean softwareFirst = false;

  public static void setSoftwareFirst(boolean enabled) {
    softwareFirst = enabled;
  }

  public static boolean softwareFirst() {
    return softwareFirst;
  }

  // Reports whether the AV1 extension decoder is available.
  private static volatile java.util.function.BooleanSupplier av1Extension = null;

  /**
   * Null means the extension is treated as unavailable.
   */
  public static void setAv1Extension(java.util.function.BooleanSupplier available) {
    av1Extension = available;
  }

  public static MediaCodecSelector selector() {
    // Ranking and hooks are captured once when the selector is created.
    boolean softFirst = softwareFirst;
    // The failure hook is ignored when software-first ranking is on.
    boolean failHw = !softFirst && hookOn("debug.melrobex.failhw");
    boolean noDav1d = hookOn("debug.melrobex.nodav1d");
    return (mimeType, requiresSecureDecoder, requiresTunnelingDecoder) -> {
      java.util.List<MediaCodecInfo> infos =
          (softFirst
                  ? MediaCodecSelector.PREFER_SOFTWARE
                  : MediaCodecSelector.DEFAULT)
              .getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
      // An empty list offers no MediaCodec decoder for AV1, leaving playback to the extension.
      if (MimeTypes.VIDEO_AV1.equals(mimeType) && !noDav1d && av1ToExtension(infos)) {
        return java.util.Collections.emptyList();
      }
      // Applies only to video types, and only when a real decoder exists to copy.
      if (failHw && mimeType != null && mimeType.startsWith("video/")
          && !infos.isEmpty()) {
        // Debug hook: offer only a renamed copy of the first decoder, flagged as hardware,
        // so that decoder initialization fails.
        java.util.List<MediaCodecInfo> doomed = new java.util.ArrayList<>();
        MediaCodecInfo head = infos.get(0);
        doomed.add(
          MediaCodecInfo.newInstance(
              "melrobex.failhw." + head.name,
              head.mimeType,
              head.codecMimeType,
              head.capabilities,
              true,
              false,
              true,
              false,
              head.secure));
        // The list contains only the renamed copy, so no working decoder remains to fall back to.
        return java.util.Collections.unmodifiableList(doomed);
      }
      return infos;
    };
  }

  // No hardware AV1 decoder at all → yield to the extension, if it is available.
  static boolean av1ToExtension(java.util.List<MediaCodecInfo> infos) {
    for (MediaCodecInfo info : infos) {
      if (info.hardwareAccelerated) {
        return false;
      }
    }
    // Read once so the null check and the call use the same supplier. An empty list also reaches
    // this point, because no hardware decoder was found.
    java.util.function.BooleanSupplier available = av1Extension;
    return available != null && available.getAsBoolean();
  }

  public static AnalyticsListener logger() {
    // The ranking is captured when the logger is created, so it may differ from a later setting.
    final String rank = softwareFirst ? "software" : "default";
    return new AnalyticsListener() {
      @Override
      public void onVideoDecoderInitialized(
          EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        Log.i(
            "MELROBEX_DECODER",
            "{\"rank\":\""
                + rank
                + "\",\"decoder\":\""
                + decoderName
                + "\",\"ms\":"
                + initializationDurationMs
                + "}");
      }
    };
  }

  // True only when the system property is set to "1".
  private static boolean hookOn(String key) {
    try {
      // Reached through reflection because SystemProperties is not public SDK API. Any failure
      // counts as off.
      Class<?> sp = Class.forName("android.os.SystemProperties");
      Object v = sp.getMethod("get", String.class, String.class).invoke(null, key, "");
      return "1".equals(v);
    } catch (Exception e) {
      return false;
    }
  }
}
