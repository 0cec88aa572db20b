/*
 * Hosts React Native for the app. Its host loads the JS entry module "index" from the core package
 * plus CyleroPackage, with developer support off, and application start installs TlsTrust.
 */
package com.cylero

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), CyleroPackage())

      override fun getJSMainModuleName(): String = "index"

      override fun getUseDeveloperSupport(): Boolean = false
    }

  override fun onCreate() {
    super.onCreate()
    // This runs after super.onCreate. TlsTrustTest calls onCreate again to make install run a
    // second time, as at a new launch.
    TlsTrust.install(this)
  }
}
