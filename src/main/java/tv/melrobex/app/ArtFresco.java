/*
 * Builds React Native's OkHttp-backed Fresco network fetcher and its systrace request listener
 * through package-private static factories.
 */
package tv.melrobex.app;

import com.facebook.imagepipeline.listener.RequestListener;
import com.facebook.imagepipeline.producers.NetworkFetcher;
import com.facebook.react.modules.fresco.ReactOkHttpNetworkFetcher;
import com.facebook.react.modules.fresco.SystraceRequestListener;

import okhttp3.OkHttpClient;

// Factories for React Native's Fresco network fetcher and systrace request listener.
final class ArtFresco {
  /**
   * Holds only static factories, so it has no instances.
   */
  private ArtFresco() {}

  /**
   * Image downloads go through the supplied client.
   */
  static NetworkFetcher<?> reactFetcher(OkHttpClient client) {
    return new ReactOkHttpNetworkFetcher(client);
  }

  static RequestListener systrace() {
    return new SystraceRequestListener();
  }
}
