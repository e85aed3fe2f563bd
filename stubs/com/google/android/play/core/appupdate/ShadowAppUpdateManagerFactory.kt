/*
 * Stand-in for the Play Store, which Robolectric has not got: without it the app-update library
 * answers ERROR_PLAY_STORE_NOT_FOUND. This Robolectric shadow, switched on in
 * robolectric.properties, hands out the library's own FakeAppUpdateManager, one per application,
 * which answers "no update" until a caller tells it otherwise.
 */
package com.google.android.play.core.appupdate

import android.content.Context
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(AppUpdateManagerFactory::class)
class ShadowAppUpdateManagerFactory {
  companion object {
    private val managers = HashMap<Context, FakeAppUpdateManager>()

    @JvmStatic
    @Implementation
    fun create(context: Context): AppUpdateManager = synchronized(managers) {
      managers.getOrPut(context.applicationContext) { FakeAppUpdateManager(context.applicationContext) }
    }
  }
}
