/*
 * Reaches the native modules the way React Native does: from the Robolectric application's
 * ReactNativeHost, through each package, by module name. Tests take a recording context from js(),
 * look modules up with module(), and drive promise-based methods through call(), which blocks
 * until the promise settles.
 */
package com.cylero

import com.cylero.stubs.RecordingPromise
import com.cylero.stubs.RecordingReactContext
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import org.robolectric.RuntimeEnvironment

/**
 * The app as React Native joins it: Robolectric has created MainApplication from the manifest, React
 * Native takes the packages from its ReactNativeHost and asks them for the modules by name.
 */
object AppHarness {
  fun app(): MainApplication = RuntimeEnvironment.getApplication() as MainApplication

  /**
   * Each call wraps a fresh context, so one context never sees events recorded by another.
   */
  fun js(): RecordingReactContext = RecordingReactContext(app())

  /** ReactNativeHost.getPackages() is protected: React Native calls it from inside, and so does this. */
  @Suppress("UNCHECKED_CAST")
  fun packages(): List<ReactPackage> = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
    .apply { isAccessible = true }.invoke(app().reactNativeHost) as List<ReactPackage>

  /**
   * Asks the packages in order and returns the first non-null answer, so a name no package
   * provides throws NoSuchElementException. A BaseReactPackage answers by name, while other
   * packages build all their modules and one is picked. The cast to T is unchecked, so a wrong
   * type fails only where the caller uses the result.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T : NativeModule> module(js: RecordingReactContext, name: String): T =
    packages().firstNotNullOf { pkg ->
      if (pkg is BaseReactPackage) pkg.getModule(name, js)
      else pkg.createNativeModules(js).firstOrNull { it.name == name }
    } as T

  /** Calls a module method the way the bridge does, with a promise, and waits for its answer. */
  fun call(block: (RecordingPromise) -> Unit): RecordingPromise = RecordingPromise().also { block(it); it.await() }
}
