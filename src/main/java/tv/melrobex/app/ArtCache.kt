package tv.melrobex.app

import android.content.Context
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.react.modules.network.OkHttpClientProvider

/** Fresco pipeline for art images: fetched through React Native's OkHttp client, traced. */
internal object ArtCache {
  fun config(context: Context): ImagePipelineConfig =
    ImagePipelineConfig.newBuilder(context)
      .setNetworkFetcher(ArtFresco.reactFetcher(OkHttpClientProvider.createClient(context)))
      .setRequestListeners(setOf(ArtFresco.systrace()))
      .build()
}
