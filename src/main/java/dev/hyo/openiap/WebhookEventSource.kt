/*
 * Converts webhook source identifiers to enum constants and back. toJson writes the hyphenated raw
 * value, and fromJson accepts either that value or the constant's own name, so both spellings give
 * the same constant.
 */
package dev.hyo.openiap

enum class WebhookEventSource(val rawValue: String) {
    AppleAppStoreServerNotificationsV2("apple-app-store-server-notifications-v2"),
    GooglePlayRealTimeDeveloperNotifications("google-play-real-time-developer-notifications"),
    MetaHorizonReconciler("meta-horizon-reconciler");

    fun toJson(): String = rawValue

    companion object {
        fun fromJson(value: String): WebhookEventSource {
            // Any other string throws IllegalArgumentException instead of returning a default,
            // including a known name in different casing such as "SANDBOX".
            return when (value) {
                "apple-app-store-server-notifications-v2" -> AppleAppStoreServerNotificationsV2
                "google-play-real-time-developer-notifications" -> GooglePlayRealTimeDeveloperNotifications
                "meta-horizon-reconciler" -> MetaHorizonReconciler
                "AppleAppStoreServerNotificationsV2" -> AppleAppStoreServerNotificationsV2
                "GooglePlayRealTimeDeveloperNotifications" -> GooglePlayRealTimeDeveloperNotifications
                "MetaHorizonReconciler" -> MetaHorizonReconciler
                else -> throw IllegalArgumentException("Unknown WebhookEventSource value: $value")
            }
        }
    }
}
