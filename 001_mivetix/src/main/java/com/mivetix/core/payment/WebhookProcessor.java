package com.mivetix.core.payment;

/**
 * The payment part that takes a provider's webhook calls. PaymentManager holds it; no code calls
 * it yet, so it has no members (webhooks are handled by BillingServiceManager.processWebhook).
 */
public class WebhookProcessor {
}
