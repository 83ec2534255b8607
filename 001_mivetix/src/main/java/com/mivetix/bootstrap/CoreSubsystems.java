package com.mivetix.bootstrap;

import com.mivetix.api.service.ServiceContainer;
import com.mivetix.core.admindashboard.AdminDashboardDiagnostics;
import com.mivetix.core.admindashboard.AdminDashboardManager;
import com.mivetix.core.admindashboard.BillingOverviewModule;
import com.mivetix.core.admindashboard.IncidentManagementModule;
import com.mivetix.core.admindashboard.MarketplaceOversightModule;
import com.mivetix.core.admindashboard.UserManagementModule;
import com.mivetix.core.config.MigrationEngine;
import com.mivetix.core.config.MigrationValidator;
import com.mivetix.core.extensionstore.ExtensionRegistry;
import com.mivetix.core.extensionstore.ExtensionStoreDiagnostics;
import com.mivetix.core.extensionstore.ExtensionStoreManager;
import com.mivetix.core.marketplaceservice.AssetCatalog;
import com.mivetix.core.marketplaceservice.CreatorRegistry;
import com.mivetix.core.marketplaceservice.MarketplaceServiceDiagnostics;
import com.mivetix.core.marketplaceservice.MarketplaceServiceManager;
import com.mivetix.core.marketplaceservice.OwnershipStore;
import com.mivetix.core.marketplaceservice.ReviewModerator;
import com.mivetix.core.module.ModuleLoader;
import com.mivetix.core.partner.CampaignManager;
import com.mivetix.core.partner.ContractManager;
import com.mivetix.core.partner.PartnerDiagnostics;
import com.mivetix.core.partner.PartnerProgramManager;
import com.mivetix.core.partner.PartnerRegistry;
import com.mivetix.core.pluginmarketplace.SecurityScanner;
import com.mivetix.core.supportcenter.KnowledgeBase;
import com.mivetix.core.supportcenter.SupportCenterManager;
import com.mivetix.core.supportcenter.SupportDiagnostics;
import com.mivetix.core.supportcenter.TicketManager;
import com.mivetix.core.webdashboard.AccountManager;
import com.mivetix.core.webdashboard.DashboardManager;
import com.mivetix.core.webdashboard.DiagnosticsViewer;
import com.mivetix.core.webdashboard.MarketplaceLibrary;
import com.mivetix.core.webdashboard.ProjectHub;
import com.mivetix.core.webdashboard.WebDiagnostics;
import com.mivetix.core.website.DownloadCenter;
import com.mivetix.core.website.PageManager;
import com.mivetix.core.website.StatusPage;
import com.mivetix.core.website.WebsiteDiagnostics;
import com.mivetix.core.website.WebsiteManager;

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
        services.register(PartnerProgramManager.class, new PartnerProgramManager(new PartnerRegistry(),
                new ContractManager(), new CampaignManager(), new PartnerDiagnostics()));
        services.register(MarketplaceServiceManager.class, new MarketplaceServiceManager(new AssetCatalog(),
                new CreatorRegistry(), new OwnershipStore(), new ReviewModerator()));
        services.register(MarketplaceServiceDiagnostics.class, new MarketplaceServiceDiagnostics());
        // Simple names shared with other core packages are written in full.
        services.register(SecurityScanner.class, new SecurityScanner());
        services.register(com.mivetix.core.pluginmarketplace.DownloadManager.class,
                new com.mivetix.core.pluginmarketplace.DownloadManager(
                        new com.mivetix.core.pluginmarketplace.CatalogManager()));
        services.register(com.mivetix.core.pluginmarketplace.LicenseManager.class,
                new com.mivetix.core.pluginmarketplace.LicenseManager());
        services.register(com.mivetix.core.pluginmarketplace.ReviewManager.class,
                new com.mivetix.core.pluginmarketplace.ReviewManager());
        // The installs and the update checker share the registry, and the checker the installs.
        ExtensionRegistry extensions = new ExtensionRegistry();
        com.mivetix.core.extensionstore.InstallationManager extensionInstalls =
                new com.mivetix.core.extensionstore.InstallationManager(extensions);
        services.register(ExtensionStoreManager.class, new ExtensionStoreManager(extensions,
                extensionInstalls,
                new com.mivetix.core.extensionstore.UpdateChecker(extensions, extensionInstalls),
                new ExtensionStoreDiagnostics()));
        services.register(AdminDashboardManager.class, new AdminDashboardManager(new UserManagementModule(),
                new MarketplaceOversightModule(), new BillingOverviewModule(), new IncidentManagementModule(),
                new AdminDashboardDiagnostics()));
        services.register(DashboardManager.class, new DashboardManager(new AccountManager(),
                new com.mivetix.core.webdashboard.DeviceManager(),
                new com.mivetix.core.webdashboard.SyncManager(), new MarketplaceLibrary(), new ProjectHub(),
                new com.mivetix.core.webdashboard.NotificationCenter(),
                new com.mivetix.core.webdashboard.SecurityManager(), new DiagnosticsViewer(),
                new WebDiagnostics()));
        services.register(WebsiteManager.class, new WebsiteManager(new PageManager(), new DownloadCenter(),
                new StatusPage(), new WebsiteDiagnostics()));
        services.register(SupportCenterManager.class, new SupportCenterManager(new TicketManager(),
                new KnowledgeBase(), new com.mivetix.core.supportcenter.DiagnosticsCollector(),
                new SupportDiagnostics()));
    }
}
