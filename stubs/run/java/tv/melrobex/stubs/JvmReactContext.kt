/*
 * Stand-in for the React context of React Native's engine on the JVM (see JvmReactHost): native
 * modules come from the app's packages, as the engine would create them for a JS call; every
 * event or JS module call the app makes is recorded in `events`, standing in for the JS app.
 */
package tv.melrobex.stubs

import android.content.Context
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.uimanager.ViewManager
import java.lang.reflect.Proxy
import java.util.Collections

class JvmReactContext(app: Context, private val packages: List<ReactPackage>) : BridgeReactContext(app) {
  private val modules = mutableMapOf<String, NativeModule>()

  /** What the app sent to JS, in order: event (or JS method) name and its data. */
  val events: MutableList<Pair<String, Any?>> = Collections.synchronizedList(mutableListOf())

  fun record(name: String, data: Any?) {
    events.add(name to data)
    android.util.Log.i("JS", "$name ${data ?: ""}")
  }

  /** As React Native's engine does at start: the modules their packages mark for eager init. */
  fun initEager() = packages.filterIsInstance<BaseReactPackage>()
    .flatMap { it.getReactModuleInfoProvider().getReactModuleInfos().values }
    .filter { it.needsEagerInit }
    .forEach { module<NativeModule>(it.name).initialize() }

  /** The data of each event sent under [name]. */
  fun sent(name: String): List<Any?> = synchronized(events) { events.filter { it.first == name }.map { it.second } }

  /** The native module JS calls as [name], created once through the package that provides it. */
  @Suppress("UNCHECKED_CAST")
  fun <T : NativeModule> module(name: String): T = synchronized(modules) {
    modules.getOrPut(name) {
      packages.firstNotNullOfOrNull { p ->
        if (p is BaseReactPackage) p.getModule(name, this)
        else p.createNativeModules(this).firstOrNull { it.name == name }
      } ?: error("no package provides $name")
    } as T
  }

  /** The view manager JS renders as [name]. */
  fun viewManager(name: String): ViewManager<*, *> =
    packages.flatMap { it.createViewManagers(this) }.first { it.name == name }

  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    jsInterface.cast(Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
      when {
        method.declaringClass == Any::class.java -> if (method.name == "hashCode") 0 else method.name
        method.name == "emit" -> record(args[0] as String, args.getOrNull(1))
        else -> record("${jsInterface.simpleName}.${method.name}", args?.toList())
      }
      null
    })

  override fun getNativeModule(moduleName: String): NativeModule? = runCatching { module<NativeModule>(moduleName) }.getOrNull()

  override fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T? =
    synchronized(modules) { modules.values.firstOrNull { nativeModuleInterface.isInstance(it) } }?.let(nativeModuleInterface::cast)

  override fun hasActiveReactInstance() = true
  override fun hasActiveCatalystInstance() = true
  override fun hasReactInstance() = true
  override fun isBridgeless() = true
}
