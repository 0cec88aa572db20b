// Stand-in for the app's JavaScript side: a ReactApplicationContext whose JS modules record the device
// events sent to JavaScript (there is no CatalystInstance on a JVM), and a Promise that records how a
// native method answered (React Native's PromiseImpl builds JNI maps on reject).
package com.cylero.stubs

import android.content.Context
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class RecordingReactContext(context: Context) : ReactApplicationContext(context) {
  private val events = mutableListOf<Pair<String, Any?>>()

  /** Payloads of the events of that name, in the order they were sent. */
  fun events(name: String): List<Any?> = synchronized(events) { events.filter { it.first == name }.map { it.second } }

  /** Waits until at least [count] events of that name have been sent, and returns them. */
  fun await(name: String, count: Int, timeoutMs: Long = 10_000): List<Any?> {
    val until = System.currentTimeMillis() + timeoutMs
    while (events(name).size < count && System.currentTimeMillis() < until) Thread.sleep(10)
    return events(name)
  }

  /**
   * Always true here. React Native's ReactContext answers from whether a React instance is
   * actually running.
   */
  override fun hasActiveReactInstance(): Boolean = true

  /**
   * Nothing reaches JavaScript. The proxy records only emit calls, with the event name and first
   * argument, and every method returns null.
   */
  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
      if (method.name == "emit") synchronized(events) { events += (args[0] as String) to args.getOrNull(1) }
      null
    } as T
}

class RecordingPromise : Promise {
  private val done = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null

  /** Waits for the answer; true when it was resolved. */
  fun await(timeoutMs: Long = 20_000): Boolean {
    check(done.await(timeoutMs, TimeUnit.MILLISECONDS)) { "promise not settled" }
    return code == null
  }

  override fun resolve(value: Any?) { this.value = value; done.countDown() }
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
    this.code = code ?: "UNSPECIFIED"; this.value = message; done.countDown()
  }
  override fun reject(code: String?, message: String?) = reject(code, message, null, null)
  override fun reject(code: String?, throwable: Throwable?) = reject(code, throwable?.message, throwable, null)
  override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
  override fun reject(throwable: Throwable) = reject(null, throwable.message, throwable, null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, throwable.message, throwable, userInfo)
  override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
  override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) = reject(code, throwable?.message, throwable, userInfo)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
  @Deprecated("React Native's own deprecation") override fun reject(message: String) = reject(null, message, null, null)
}
