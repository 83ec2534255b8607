package com.mivetix.bootstrap;

import com.mivetix.api.service.ServiceContainer;
import com.mivetix.core.admindashboard.AdminDashboardDiagnostics;
import com.mivetix.core.admindashboard.AdminDashboardManager;
import com.mivetix.core.admindashboard.BillingOverviewModule;
import com.mivetix.core.admindashboard.IncidentManagementModule;
import com.mivetix.core.admindashboard.MarketplaceOversightModule;
import com.mivetix.core.admindashboard.UserManagementModule;
import com.mivetix.core.autoupdater.BinaryDiffer;
import com.mivetix.core.autoupdater.IntegrityValidator;
import com.mivetix.core.autoupdater.ManifestComparator;
import com.mivetix.core.autoupdater.NotificationService;
import com.mivetix.core.autoupdater.PatchDownloader;
import com.mivetix.core.autoupdater.ReleaseChannelManager;
import com.mivetix.core.autoupdater.RollbackController;
import com.mivetix.core.autoupdater.UpdateCoordinator;
import com.mivetix.core.autoupdater.UpdateHistory;
import com.mivetix.core.autoupdater.UpdaterDiagnostics;
import com.mivetix.core.cdn.CDNManager;
import com.mivetix.core.config.MigrationEngine;
import com.mivetix.core.config.MigrationValidator;
import com.mivetix.core.extensionstore.ExtensionRegistry;
import com.mivetix.core.extensionstore.ExtensionStoreDiagnostics;
import com.mivetix.core.extensionstore.ExtensionStoreManager;
import com.mivetix.core.installationmanager.AssetInstaller;
import com.mivetix.core.installationmanager.DependencyPlanner;
import com.mivetix.core.installationmanager.DownloadCoordinator;
import com.mivetix.core.installationmanager.InstallationController;
import com.mivetix.core.installationmanager.InstallationDiagnostics;
import com.mivetix.core.installationmanager.InstallationRegistry;
import com.mivetix.core.installationmanager.ManifestResolver;
import com.mivetix.core.installationmanager.PackageInstaller;
import com.mivetix.core.installationmanager.RollbackManager;
import com.mivetix.core.instancemanager.ConflictDetector;
import com.mivetix.core.instancemanager.ImportExportService;
import com.mivetix.core.instancemanager.InstanceDiagnostics;
import com.mivetix.core.instancemanager.InstanceRegistry;
import com.mivetix.core.instancemanager.LaunchPreparationService;
import com.mivetix.core.instancemanager.RepairService;
import com.mivetix.core.instancemanager.StorageAllocator;
import com.mivetix.core.javamanager.ChecksumVerifier;
import com.mivetix.core.javamanager.JavaDiscoveryService;
import com.mivetix.core.javamanager.JvmArgumentGenerator;
import com.mivetix.core.javamanager.LaunchConfigurationManager;
import com.mivetix.core.javamanager.RuntimeRegistry;
import com.mivetix.core.javamanager.RuntimeRepairService;
import com.mivetix.core.javamanager.VersionResolver;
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
import com.mivetix.core.update.DownloadPipeline;
import com.mivetix.core.update.InstallationEngine;
import com.mivetix.core.update.UpdateStore;
import com.mivetix.core.versionmanager.CompatibilityEngine;
import com.mivetix.core.versionmanager.InstallationVerifier;
import com.mivetix.core.versionmanager.ManifestDownloader;
import com.mivetix.core.versionmanager.ManifestParser;
import com.mivetix.core.versionmanager.MetadataCache;
import com.mivetix.core.versionmanager.MigrationAssistant;
import com.mivetix.core.versionmanager.MirrorSelector;
import com.mivetix.core.versionmanager.VersionCatalog;
import com.mivetix.core.versionmanager.VersionDiagnostics;
import com.mivetix.core.versionmanager.VersionRepairService;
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
        // The launch checks read the launcher's own profiles and settings.
        com.mivetix.core.launcher.RegistryManager launcherProfiles =
                new com.mivetix.core.launcher.RegistryManager();
        com.mivetix.core.launcher.ConfigurationManager launcherSettings =
                new com.mivetix.core.launcher.ConfigurationManager();
        services.register(com.mivetix.core.launcher.PrimaryManager.class,
                new com.mivetix.core.launcher.PrimaryManager(launcherProfiles, launcherSettings,
                        new com.mivetix.core.launcher.CacheManager(),
                        new com.mivetix.core.launcher.ValidationManager(launcherProfiles, launcherSettings),
                        new com.mivetix.core.launcher.EventManager(),
                        new com.mivetix.core.launcher.DiagnosticsManager(),
                        new com.mivetix.core.launcher.MetricsManager(),
                        new com.mivetix.core.launcher.MigrationManager(),
                        new com.mivetix.core.launcher.CompatibilityManager()));
        services.register(JavaDiscoveryService.class, new JavaDiscoveryService(new RuntimeRegistry(),
                new VersionResolver(), new com.mivetix.core.javamanager.DownloadEngine(), new ChecksumVerifier(),
                new LaunchConfigurationManager(), new JvmArgumentGenerator(), new RuntimeRepairService(),
                new com.mivetix.core.javamanager.DiagnosticsCollector()));
        services.register(InstanceRegistry.class, new InstanceRegistry(
                new com.mivetix.core.instancemanager.ProfileResolver(), new StorageAllocator(),
                new ImportExportService(), new com.mivetix.core.instancemanager.MigrationManager(),
                new RepairService(), new LaunchPreparationService(), new ConflictDetector(),
                new InstanceDiagnostics()));
        services.register(InstallationController.class, new InstallationController(new ManifestResolver(),
                new DependencyPlanner(), new DownloadCoordinator(),
                new com.mivetix.core.installationmanager.IntegrityVerifier(), new PackageInstaller(),
                new AssetInstaller(), new RollbackManager(), new InstallationRegistry(),
                new InstallationDiagnostics()));
        services.register(VersionCatalog.class, new VersionCatalog(new ManifestDownloader(), new ManifestParser(),
                new CompatibilityEngine(new VersionResolver()), new InstallationVerifier(),
                new VersionRepairService(), new MirrorSelector(), new MetadataCache(), new MigrationAssistant()));
        services.register(VersionDiagnostics.class, new VersionDiagnostics());
        services.register(UpdateCoordinator.class, new UpdateCoordinator(new ReleaseChannelManager(),
                new ManifestComparator(), new PatchDownloader(), new BinaryDiffer(), new IntegrityValidator(),
                new com.mivetix.core.autoupdater.Scheduler(), new RollbackController(), new NotificationService(),
                new UpdateHistory(), new UpdaterDiagnostics()));
        services.register(DownloadPipeline.class, new DownloadPipeline(new UpdateStore()));
        services.register(InstallationEngine.class, new InstallationEngine());
        services.register(CDNManager.class, new CDNManager());
    }
}
