/*
 * Converts webhook environment names to enum constants and back: toJson writes the lowercase raw
 * value, and fromJson also accepts the capitalized constant name.
 */
package dev.hyo.openiap

enum class WebhookEventEnvironment(val rawValue: String) {
    Production("production"),
    Sandbox("sandbox"),
    Xcode("xcode");

    fun toJson(): String = rawValue

    companion object {
        fun fromJson(value: String): WebhookEventEnvironment {
            // Matching is exact and case-sensitive, so "PRODUCTION" throws.
            return when (value) {
                "production" -> Production
                "sandbox" -> Sandbox
                "xcode" -> Xcode
                "Production" -> Production
                "Sandbox" -> Sandbox
                "Xcode" -> Xcode
                else -> throw IllegalArgumentException("Unknown WebhookEventEnvironment value: $value")
            }
        }
    }
}
