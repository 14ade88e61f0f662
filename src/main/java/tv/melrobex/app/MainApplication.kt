/*
 * Builds the app's React Native host and runs start-up set-up when the process starts. The host is
 * created on first use and combines the autolinked packages with fourteen packages from this
 * module. onCreate installs several app-wide helpers, registers an AV1 capability check with the
 * player, loads React Native, and then overrides two new-architecture feature flags.
 */
package tv.melrobex.app

import android.app.Application
import com.brentvatne.exoplayer.DecoderRank
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactNativeHost
import com.facebook.react.config.ReactFeatureFlags
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags
import com.facebook.react.internal.featureflags.ReactNativeNewArchitectureFeatureFlagsDefaults
import com.facebook.react.shell.MainPackageConfig
import tv.melrobex.app.dav1d.Dav1dDecoder

class MainApplication : Application(), ReactApplication {

    /**
     * Created once, on first read, and the same host is returned on every later access.
     */
    override val reactHost: ReactHost by lazy {
        // The autolinked list gets a MainPackageConfig built from ArtCache.config, and this
        // module's packages are then added to that same mutable list.
        getDefaultReactHost(
            context = applicationContext,
            // Packages from this module are added after the autolinked ones.
            packageList = PackageList(this, MainPackageConfig(ArtCache.config(this))).packages.also {
                it.add(CrashPackage())
                it.add(ProgrammeStripPackage())
                it.add(KeystorePackage())
                it.add(DecoderPackage())
                it.add(VoicePackage())
                it.add(ConnectivityPackage())
                it.add(SinkPackage())
                it.add(IntentPackage())
                it.add(FramePackage())
                it.add(HoldPackage())
                it.add(FileMovePackage())
                it.add(XmltvSpoolPackage())
                it.add(BillingPackage())
                it.add(UpdatePackage())
            },
        )
    }
    /**
     * Returns the interface's default, not a host of its own; the host built here is exposed only
     * through reactHost.
     */
    override val reactNativeHost: ReactNativeHost
        get() = super.reactNativeHost

    override fun onCreate() {
        super.onCreate()
        // Crash capture is installed before everything else.
        CrashGuard.install(this)
        // This flag is set before loadReactNative runs.
        ReactFeatureFlags.enableKeyDownEvents = true
        AppFont.install(this)
        LoginRedirectGuard.install()
        LiveReconnect.install()
        // AV1 support is a runtime capability probe of the native dav1d decoder.
        DecoderRank.setAv1Extension { Dav1dDecoder.isAvailable() }
        loadReactNative(this)
        // Applied after loadReactNative. The anonymous object keeps the new-architecture defaults
        // and makes only these two flags return true, which disables mount item reordering and
        // view preallocation on Android.
        ReactNativeFeatureFlags.dangerouslyForceOverride(object : ReactNativeNewArchitectureFeatureFlagsDefaults() {
            override fun disableMountItemReorderingAndroid(): Boolean = true

            override fun disableViewPreallocationAndroid(): Boolean = true
        })
    }
}
