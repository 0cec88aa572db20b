// Stand-in for React Native's JNI maps: Arguments.createMap/createArray build WritableNativeMap and
// WritableNativeArray, which load libreactnativejni, and a JVM can't. This Robolectric shadow returns
// React Native's own JavaOnlyMap and JavaOnlyArray instead.
package com.cylero.stubs

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
  }
}
