/*
 * Holds one webhook event and converts it to and from a string-keyed map. toJson writes every
 * field under a fixed key and turns each enum into its string form through that type's toJson.
 * fromJson reads the same keys back through each type's fromJson. Missing or mistyped required
 * fields get defaults instead of failing, and missing optional fields stay null.
 */
package dev.hyo.openiap

/**
 * A webhook event with its store, environment and subscription details.
 */
data class WebhookEvent(
    val cancellationReason: WebhookCancellationReason? = null,
    val currency: String? = null,
    val environment: WebhookEventEnvironment,
    val expiresAt: Double? = null,
    val id: String,
    val occurredAt: Double,
    val platform: IapPlatform,
    val priceAmountMicros: Double? = null,
    val productId: String? = null,
    val projectId: String,
    val purchaseToken: String? = null,
    val rawSignedPayload: String? = null,
    val receivedAt: Double,
    val renewsAt: Double? = null,
    val source: WebhookEventSource,
    val subscriptionState: SubscriptionState? = null,
    val type: WebhookEventType
) {
    fun toJson(): Map<String, Any?> {
        return buildMap {
            // Adds a type tag that fromJson never reads, so it is dropped when the map is read
            // back.
            put("__typename", "WebhookEvent")
            // Optional fields that are null are still written as keys with null values, not left
            // out.
            this["cancellationReason"] = cancellationReason?.toJson()
            this["currency"] = currency
            this["environment"] = environment.toJson()
            this["expiresAt"] = expiresAt
            this["id"] = id
            this["occurredAt"] = occurredAt
            this["platform"] = platform.toJson()
            this["priceAmountMicros"] = priceAmountMicros
            this["productId"] = productId
            this["projectId"] = projectId
            this["purchaseToken"] = purchaseToken
            this["rawSignedPayload"] = rawSignedPayload
            this["receivedAt"] = receivedAt
            this["renewsAt"] = renewsAt
            this["source"] = source.toJson()
            this["subscriptionState"] = subscriptionState?.toJson()
            this["type"] = type.toJson()
        }
    }

    companion object {
        fun fromJson(json: Map<String, Any?>): WebhookEvent {
            // A value that is absent or is not a String counts as missing. A string that is
            // present is passed on to the enum's fromJson.
            val cancellationReason = (json["cancellationReason"] as? String)?.let { WebhookCancellationReason.fromJson(it) }
            val currency = json["currency"] as? String
            // Only an absent or non-string value falls back to Production. An unknown string still
            // throws inside WebhookEventEnvironment.fromJson.
            val environment = (json["environment"] as? String)?.let { WebhookEventEnvironment.fromJson(it) } ?: WebhookEventEnvironment.Production
            // Any Number is accepted and widened, so an Int 1700000000 becomes 1700000000.0.
            val expiresAt = (json["expiresAt"] as? Number)?.toDouble()
            // A missing id, like a missing projectId, becomes an empty string instead of raising
            // an error.
            val id = (json["id"] as? String) ?: ""
            val occurredAt = (json["occurredAt"] as? Number)?.toDouble() ?: 0.0
            val platform = (json["platform"] as? String)?.let { IapPlatform.fromJson(it) } ?: IapPlatform.Ios
            val priceAmountMicros = (json["priceAmountMicros"] as? Number)?.toDouble()
            val productId = json["productId"] as? String
            val projectId = (json["projectId"] as? String) ?: ""
            val purchaseToken = json["purchaseToken"] as? String
            val rawSignedPayload = json["rawSignedPayload"] as? String
            val receivedAt = (json["receivedAt"] as? Number)?.toDouble() ?: 0.0
            val renewsAt = (json["renewsAt"] as? Number)?.toDouble()
            // An unrecognized source string throws, as with environment. An absent one defaults to
            // the Apple notification source.
            val source = (json["source"] as? String)?.let { WebhookEventSource.fromJson(it) } ?: WebhookEventSource.AppleAppStoreServerNotificationsV2
            val subscriptionState = (json["subscriptionState"] as? String)?.let { SubscriptionState.fromJson(it) }
            val type = (json["type"] as? String)?.let { WebhookEventType.fromJson(it) } ?: WebhookEventType.SubscriptionStarted
            // The arguments are positional, so their order must match the constructor's parameters
            // exactly. Adding or reordering a property needs the same change here.
            return WebhookEvent(
                cancellationReason,
                currency,
                environment,
                expiresAt,
                id,
                occurredAt,
                platform,
                priceAmountMicros,
                productId,
                projectId,
                purchaseToken,
                rawSignedPayload,
                receivedAt,
                renewsAt,
                source,
                subscriptionState,
                type,
            )
        }
    }
}
