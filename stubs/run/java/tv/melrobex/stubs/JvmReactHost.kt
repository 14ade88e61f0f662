/*
 * Stand-in for React Native's engine on the JVM, used only by the runs on this machine (tests and
 * bin/start): Hermes, Fabric and native maps cannot load here. It is the ReactHost that
 * MainApplication's getDefaultReactHost call yields under Robolectric (ShadowDefaultReactHost):
 * its context hands out the app's native modules through their packages and records what the app
 * sends to JS, and its surface keeps the launch options the activity hands over.
 */
package tv.melrobex.stubs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import com.facebook.react.ReactRootView
import com.facebook.react.MemoryPressureRouter
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.common.LifecycleState
import com.facebook.react.devsupport.interfaces.DevSupportManager
import com.facebook.react.interfaces.TaskInterface
import com.facebook.react.interfaces.fabric.ReactSurface
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.runtime.internal.bolts.Task

class JvmReactHost(app: Context, packages: List<ReactPackage>) : ReactHost {
  val context = JvmReactContext(app, packages)

  /** The surfaces the app's activities started, newest last. */
  val surfaces = mutableListOf<Surface>()

  override val lifecycleState: LifecycleState get() = context.lifecycleState
  override val currentReactContext: ReactContext get() = context
  override val devSupportManager: DevSupportManager? get() = null
  override val reactQueueConfiguration: ReactQueueConfiguration? get() = null
  override val memoryPressureRouter: MemoryPressureRouter by lazy { MemoryPressureRouter(context) }

  override fun onBackPressed(): Boolean {
    context.record("hardwareBackPress", null)
    return true
  }

  override fun onHostResume(activity: Activity?, defaultBackButtonImpl: DefaultHardwareBackBtnHandler?) =
    context.onHostResume(activity)

  override fun onHostResume(activity: Activity?) = context.onHostResume(activity)
  override fun onHostLeaveHint(activity: Activity?) = Unit
  override fun onHostPause(activity: Activity?) = context.onHostPause()
  override fun onHostPause() = context.onHostPause()
  override fun onHostDestroy() = context.onHostDestroy()
  override fun onHostDestroy(activity: Activity?) = context.onHostDestroy()

  override fun createSurface(context: Context, moduleName: String, initialProps: Bundle?): ReactSurface =
    Surface(context, moduleName, initialProps).also { surfaces.add(it) }

  override fun start(): TaskInterface<Void> = Task.forResult(null)

  init {
    context.initEager()
  }
  override fun reload(reason: String): TaskInterface<Void> = Task.forResult(null)
  override fun destroy(reason: String, ex: Exception?): TaskInterface<Void> = Task.forResult(null)
  override fun destroy(reason: String, ex: Exception?, onDestroyFinished: (Boolean) -> Unit): TaskInterface<Void> =
    Task.forResult(null)

  override fun invalidate() = Unit

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    context.onActivityResult(activity, requestCode, resultCode, data)

  override fun onWindowFocusChange(hasFocus: Boolean) = context.onWindowFocusChange(hasFocus)
  override fun onNewIntent(intent: Intent) = context.onNewIntent(context.currentActivity, intent)
  override fun onConfigurationChanged(context: Context) = Unit
  override fun addBeforeDestroyListener(onBeforeDestroy: () -> Unit) = Unit
  override fun removeBeforeDestroyListener(onBeforeDestroy: () -> Unit) = Unit
  override fun addReactInstanceEventListener(listener: ReactInstanceEventListener) = Unit
  override fun removeReactInstanceEventListener(listener: ReactInstanceEventListener) = Unit

  /** The root the JS app would render into: a plain view, and the launch options it got. */
  class Surface(private val ctx: Context, override val moduleName: String, val launchOptions: Bundle?) : ReactSurface {
    override val surfaceID: Int = 1
    override var isRunning: Boolean = false
    override val view: ViewGroup = ReactRootView(ctx)
    override val context: Context get() = ctx
    override fun prerender(): TaskInterface<Void> = Task.forResult(null)
    override fun start(): TaskInterface<Void> = Task.forResult<Void>(null).also { isRunning = true }
    override fun stop(): TaskInterface<Void> = Task.forResult<Void>(null).also { isRunning = false }
    override fun clear() = Unit
    override fun detach() = Unit
  }
}
