package com.mivetix.bootstrap;

import com.mivetix.api.service.ServiceContainer;
import com.mivetix.core.config.MigrationEngine;
import com.mivetix.core.config.MigrationValidator;
import com.mivetix.core.module.ModuleLoader;

/**
 * The one place where each core subsystem's top class is built with its parts and registered in
 * the service container under its class.
 */
final class CoreSubsystems {

    private CoreSubsystems() {
    }

    static void register(MiveTix core) {
        ServiceContainer services = core.services();
        services.register(ModuleLoader.class,
                new ModuleLoader(services, core.eventBus(), core.moduleManager(), core.configManager()));
        services.register(MigrationEngine.class, new MigrationEngine());
        services.register(MigrationValidator.class, new MigrationValidator());
        // Issue 11: billing and revenue. Parts are named in full, as several share a simple name.
        // Billing's renewals work on the subscriptions billing holds, so both get the same one.
        com.mivetix.core.billing.SubscriptionManager billingSubscriptions =
                new com.mivetix.core.billing.SubscriptionManager();
        services.register(com.mivetix.core.billing.BillingManager.class,
                new com.mivetix.core.billing.BillingManager(billingSubscriptions,
                        new com.mivetix.core.billing.PlanRegistry(),
                        new com.mivetix.core.billing.InvoiceManager(),
                        new com.mivetix.core.billing.EntitlementManager(),
                        new com.mivetix.core.billing.RenewalManager(billingSubscriptions),
                        new com.mivetix.core.billing.PromotionManager(),
                        new com.mivetix.core.billing.ReceiptValidator(),
                        new com.mivetix.core.billing.BillingCache(),
                        new com.mivetix.core.billing.BillingDiagnostics()));
        services.register(com.mivetix.core.billingservice.BillingServiceManager.class,
                new com.mivetix.core.billingservice.BillingServiceManager());
        services.register(com.mivetix.core.payment.PaymentManager.class,
                new com.mivetix.core.payment.PaymentManager(
                        new com.mivetix.core.payment.ProviderRegistry(
                                new com.mivetix.core.payment.StandInPaymentProvider("card")),
                        new com.mivetix.core.billingservice.TransactionStore(),
                        new com.mivetix.core.payment.RefundManager(),
                        new com.mivetix.core.billing.ReceiptValidator(),
                        new com.mivetix.core.payment.CurrencyManager(),
                        new com.mivetix.core.payment.FraudDetectionManager(),
                        new com.mivetix.core.payment.WebhookProcessor(),
                        new com.mivetix.core.payment.PaymentDiagnostics()));
        services.register(com.mivetix.core.ads.AdsManager.class,
                new com.mivetix.core.ads.AdsManager(
                        new com.mivetix.core.ads.CampaignManager(),
                        new com.mivetix.core.ads.SponsorManager(),
                        new com.mivetix.core.ads.PlacementManager(),
                        new com.mivetix.core.ads.TargetingManager(),
                        new com.mivetix.core.ads.FrequencyManager(),
                        new com.mivetix.core.ads.RewardManager(),
                        new com.mivetix.core.ads.AnalyticsManager(),
                        new com.mivetix.core.ads.ConsentBridge(),
                        new com.mivetix.core.ads.AdsDiagnostics()));
        services.register(com.mivetix.core.advertising.AdvertisingConsoleManager.class,
                new com.mivetix.core.advertising.AdvertisingConsoleManager(
                        new com.mivetix.core.advertising.CampaignService(),
                        new com.mivetix.core.advertising.TargetingEngine(),
                        new com.mivetix.core.advertising.SchedulingService(),
                        new com.mivetix.core.advertising.AdvertisingDiagnostics()));
        services.register(com.mivetix.core.affiliate.AffiliateManager.class,
                new com.mivetix.core.affiliate.AffiliateManager(
                        new com.mivetix.core.affiliate.ReferralService(),
                        new com.mivetix.core.affiliate.CommissionEngine(),
                        new com.mivetix.core.affiliate.ConversionTracker(),
                        new com.mivetix.core.affiliate.FraudDetection(),
                        new com.mivetix.core.affiliate.AffiliateDiagnostics()));
        services.register(com.mivetix.core.donations.DonationManager.class,
                new com.mivetix.core.donations.DonationManager(
                        new com.mivetix.core.donations.DonationService(),
                        new com.mivetix.core.donations.SubscriptionManager(),
                        new com.mivetix.core.donations.ReceiptService(),
                        new com.mivetix.core.donations.DonationDiagnostics()));
        services.register(com.mivetix.core.merchstore.MerchStoreManager.class,
                new com.mivetix.core.merchstore.MerchStoreManager(
                        new com.mivetix.core.merchstore.ProductCatalogService(),
                        new com.mivetix.core.merchstore.InventoryService(),
                        new com.mivetix.core.merchstore.OrderService(),
                        new com.mivetix.core.merchstore.DiscountEngine(),
                        new com.mivetix.core.merchstore.MerchStoreDiagnostics()));
    }
}
