package dev.hyo.openiap.listener

import dev.hyo.openiap.Purchase

/**
 * Subscription Billing Issue Listener
 * Used to monitor subscription payment issues
 */
interface OpenIapSubscriptionBillingIssueListener {
    /**
     * Called when a subscription billing issue occurs
     * @param purchase Purchase object for the subscription with payment issue
     */
    fun onSubscriptionBillingIssue(purchase: Purchase)
}
