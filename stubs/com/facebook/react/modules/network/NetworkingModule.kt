/*
 * Stand-in for React Native's networking module (com.facebook.react:react-android), which is not
 * served here. It holds only the hook the app calls and the host's part: the client that sends
 * the app's requests is built through the installed builder.
 */
package com.facebook.react.modules.network

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class NetworkingModule {
  /**
   * The client that sends every request the app makes through React Native. As there, it has no
   * timeouts of its own: a timeout that JS gives a request cancels that call.
   */
  val client: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(0, TimeUnit.MILLISECONDS)
    .readTimeout(0, TimeUnit.MILLISECONDS)
    .writeTimeout(0, TimeUnit.MILLISECONDS)
    .also { customClientBuilder?.apply(it) }
    .build()

  fun interface CustomClientBuilder {
    fun apply(builder: OkHttpClient.Builder)
  }

  companion object {
    private var customClientBuilder: CustomClientBuilder? = null

    @JvmStatic
    fun setCustomClientBuilder(builder: CustomClientBuilder?) {
      customClientBuilder = builder
    }
  }
}
