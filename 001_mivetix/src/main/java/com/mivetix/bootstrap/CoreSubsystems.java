/*
 * Builds the program's core subsystems and records each one in the service container of the given
 * MiveTix instance, keyed by a class literal. A single static method does all the work in one
 * pass. Most objects are created inline and handed straight to register. A few parts are kept in
 * locals so that two or more consumers get the very same instance and share its state. Order
 * matters in places: one registration reads an earlier one back from the container, and several
 * file locations are derived from the configuration directory.
 */
package com.mivetix.bootstrap;

import com.mivetix.api.plugin.PluginManager;
import com.mivetix.api.render.RenderBackend;
import com.mivetix.api.service.ServiceContainer;
import com.mivetix.core.accounts.DeviceManager;
import com.mivetix.core.accounts.IdentityManager;
import com.mivetix.core.accounts.PreferenceManager;
import com.mivetix.core.accounts.SessionManager;
import com.mivetix.core.accounts.SyncManager;
import com.mivetix.core.admindashboard.AdminDashboardDiagnostics;
import com.mivetix.core.admindashboard.AdminDashboardManager;
import com.mivetix.core.admindashboard.BillingOverviewModule;
import com.mivetix.core.admindashboard.IncidentManagementModule;
import com.mivetix.core.admindashboard.MarketplaceOversightModule;
import com.mivetix.core.admindashboard.UserManagementModule;
import com.mivetix.core.airedstone.BlueprintExporter;
import com.mivetix.core.airedstone.CircuitManager;
import com.mivetix.core.airedstone.CircuitValidator;
import com.mivetix.core.airedstone.KnowledgeManager;
import com.mivetix.core.airedstone.LogicAnalyzer;
import com.mivetix.core.airedstone.Optimizer;
import com.mivetix.core.airedstone.RedstoneEngineerManager;
import com.mivetix.core.airedstone.SimulationManager;
import com.mivetix.core.antitamper.AntiTamperDiagnostics;
import com.mivetix.core.antitamper.AntiTamperManager;
import com.mivetix.core.antitamper.ManifestValidator;
import com.mivetix.core.antitamper.ResponseHandler;
import com.mivetix.core.antitamper.RuntimeGuard;
import com.mivetix.core.authentication.AuthenticationDiagnostics;
import com.mivetix.core.authentication.AuthenticationManager;
import com.mivetix.core.authentication.AuthenticationMetrics;
import com.mivetix.core.authentication.CredentialManager;
import com.mivetix.core.authentication.IdentityProviderManager;
import com.mivetix.core.authentication.SecurityPolicyManager;
import com.mivetix.core.authservice.AuditLogger;
import com.mivetix.core.authservice.EmailVerifier;
import com.mivetix.core.authservice.LoginHandler;
import com.mivetix.core.authservice.MfaManager;
import com.mivetix.core.authservice.PasswordResetHandler;
import com.mivetix.core.authservice.TokenHandler;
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
import com.mivetix.core.building.BlueprintManager;
import com.mivetix.core.building.BlueprintRenderer;
import com.mivetix.core.building.BuildProgressTracker;
import com.mivetix.core.building.BuildingToolkitManager;
import com.mivetix.core.building.MaterialManager;
import com.mivetix.core.building.PlacementAssistManager;
import com.mivetix.core.building.SelectionManager;
import com.mivetix.core.cache.CacheDiagnostics;
import com.mivetix.core.cache.DistributedCache;
import com.mivetix.core.cache.ExpirationPolicy;
import com.mivetix.core.cache.InMemoryCache;
import com.mivetix.core.cache.InvalidationBus;
import com.mivetix.core.capes.CapeAnimationManager;
import com.mivetix.core.capes.CapeDiagnostics;
import com.mivetix.core.capes.CapeRegistry;
import com.mivetix.core.capes.CapeRenderer;
import com.mivetix.core.cdn.CDNManager;
import com.mivetix.core.cicd.ArtifactSigner;
import com.mivetix.core.cicd.BuildRunner;
import com.mivetix.core.cicd.CICDDiagnostics;
import com.mivetix.core.cicd.CICDManager;
import com.mivetix.core.cicd.EnvironmentPromoter;
import com.mivetix.core.cicd.PipelineExecutor;
import com.mivetix.core.command.CommandExecutor;
import com.mivetix.core.command.CommandRegistry;
import com.mivetix.core.command.CommandShortcuts;
import com.mivetix.core.command.CommandUndoManager;
import com.mivetix.core.config.MigrationEngine;
import com.mivetix.core.config.MigrationValidator;
import com.mivetix.core.copyright.CopyrightClaimManager;
import com.mivetix.core.copyright.CopyrightDiagnostics;
import com.mivetix.core.copyright.LicenseRegistry;
import com.mivetix.core.copyright.SBOMGenerator;
import com.mivetix.core.crash.CrashReporterImpl;
import com.mivetix.core.crash.WatchdogService;
import com.mivetix.core.creatorportal.AssetManager;
import com.mivetix.core.creatorportal.CreatorAnalytics;
import com.mivetix.core.creatorportal.CreatorDiagnostics;
import com.mivetix.core.creatorportal.CreatorPortalManager;
import com.mivetix.core.creatorportal.ReleaseManager;
import com.mivetix.core.creatortoolkit.AutomationService;
import com.mivetix.core.creatortoolkit.CreatorManager;
import com.mivetix.core.creatortoolkit.CreatorStore;
import com.mivetix.core.developer.DevToolkit;
import com.mivetix.core.developer.DocGenerator;
import com.mivetix.core.developer.ProfilerService;
import com.mivetix.core.developer.SandboxEnvironment;
import com.mivetix.core.developer.SdkManager;
import com.mivetix.core.developer.ValidationService;
import com.mivetix.core.di.ServiceCollection;
import com.mivetix.core.di.ServiceProvider;
import com.mivetix.core.diagnostics.HealthMonitor;
import com.mivetix.core.diagnostics.Tracer;
import com.mivetix.core.documentation.DocumentRepository;
import com.mivetix.core.documentation.DocumentationDiagnostics;
import com.mivetix.core.documentation.DocumentationManager;
import com.mivetix.core.documentation.PublishingPipeline;
import com.mivetix.core.documentation.ReviewWorkflow;
import com.mivetix.core.education.AssignmentService;
import com.mivetix.core.education.ClassroomService;
import com.mivetix.core.education.EducationDiagnostics;
import com.mivetix.core.education.EducationManager;
import com.mivetix.core.education.ProgressTracker;
import com.mivetix.core.expansion.ExpansionManager;
import com.mivetix.core.experimentallab.ExperimentRegistry;
import com.mivetix.core.experimentallab.ExperimentalLabManager;
import com.mivetix.core.experimentallab.FeatureFlagService;
import com.mivetix.core.experimentallab.FeedbackCollector;
import com.mivetix.core.experimentallab.LabDiagnostics;
import com.mivetix.core.experimentallab.MetricsCollector;
import com.mivetix.core.extensionstore.ExtensionRegistry;
import com.mivetix.core.extensionstore.ExtensionStoreDiagnostics;
import com.mivetix.core.extensionstore.ExtensionStoreManager;
import com.mivetix.core.friendsservice.BlockManager;
import com.mivetix.core.friendsservice.FavoriteManager;
import com.mivetix.core.friendsservice.FriendDiagnostics;
import com.mivetix.core.friendsservice.FriendGraph;
import com.mivetix.core.friendsservice.FriendsServiceManager;
import com.mivetix.core.friendsservice.RequestManager;
import com.mivetix.core.governance.GovernanceManager;
import com.mivetix.core.input.ActionRegistry;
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
import com.mivetix.core.ioscompanion.AccountController;
import com.mivetix.core.ioscompanion.AnalyticsBridge;
import com.mivetix.core.ioscompanion.AppStore;
import com.mivetix.core.ioscompanion.CompanionManager;
import com.mivetix.core.ioscompanion.MarketplaceClient;
import com.mivetix.core.ioscompanion.NotificationManager;
import com.mivetix.core.ioscompanion.OfflineCache;
import com.mivetix.core.ioscompanion.ProjectSyncManager;
import com.mivetix.core.ioscompanion.RemoteActionManager;
import com.mivetix.core.ioscompanion.iOSDiagnostics;
import com.mivetix.core.javamanager.ChecksumVerifier;
import com.mivetix.core.javamanager.JavaDiscoveryService;
import com.mivetix.core.javamanager.JvmArgumentGenerator;
import com.mivetix.core.javamanager.LaunchConfigurationManager;
import com.mivetix.core.javamanager.RuntimeRegistry;
import com.mivetix.core.javamanager.RuntimeRepairService;
import com.mivetix.core.javamanager.VersionResolver;
import com.mivetix.core.logging.LogBuffer;
import com.mivetix.core.logging.LogDiagnostics;
import com.mivetix.core.logging.LogDispatcher;
import com.mivetix.core.logging.LogManager;
import com.mivetix.core.logging.SinkManager;
import com.mivetix.core.macro.MacroEngine;
import com.mivetix.core.macro.MacroRecorder;
import com.mivetix.core.macro.MacroStorage;
import com.mivetix.core.marketplaceservice.AssetCatalog;
import com.mivetix.core.marketplaceservice.CreatorRegistry;
import com.mivetix.core.marketplaceservice.MarketplaceServiceDiagnostics;
import com.mivetix.core.marketplaceservice.MarketplaceServiceManager;
import com.mivetix.core.marketplaceservice.OwnershipStore;
import com.mivetix.core.marketplaceservice.ReviewModerator;
import com.mivetix.core.migrationtools.CompatibilityAnalyzer;
import com.mivetix.core.migrationtools.DataTransformer;
import com.mivetix.core.migrationtools.MigrationDiagnostics;
import com.mivetix.core.migrationtools.VerificationEngine;
import com.mivetix.core.mod.ConflictAnalyzer;
import com.mivetix.core.mod.ModDiagnostics;
import com.mivetix.core.mod.ModRegistry;
import com.mivetix.core.modcompat.CompatManager;
import com.mivetix.core.modcompat.CompatStore;
import com.mivetix.core.moderation.CaseManager;
import com.mivetix.core.moderation.EnforcementManager;
import com.mivetix.core.moderation.ModerationDiagnostics;
import com.mivetix.core.moderation.ModerationManager;
import com.mivetix.core.moderation.ReportManager;
import com.mivetix.core.module.ModuleLoader;
import com.mivetix.core.network.NetworkManager;
import com.mivetix.core.notification.NotificationCenter;
import com.mivetix.core.partner.CampaignManager;
import com.mivetix.core.partner.ContractManager;
import com.mivetix.core.partner.PartnerDiagnostics;
import com.mivetix.core.partner.PartnerProgramManager;
import com.mivetix.core.partner.PartnerRegistry;
import com.mivetix.core.performance.ResourceMonitor;
import com.mivetix.core.permission.PermissionSystemImpl;
import com.mivetix.core.persistence.PersistenceManager;
import com.mivetix.core.persistence.RecoveryCoordinator;
import com.mivetix.core.persistence.TransactionCoordinator;
import com.mivetix.core.plugin.PluginManagerImpl;
import com.mivetix.core.plugin.runtime.PluginRuntime;
import com.mivetix.core.pluginmarketplace.SecurityScanner;
import com.mivetix.core.publicapi.PublicAPIManager;
import com.mivetix.core.repair.RollbackCoordinator;
import com.mivetix.core.repair.SafeModeLauncher;
import com.mivetix.core.repair.SnapshotManager;
import com.mivetix.core.research.ResearchManager;
import com.mivetix.core.resource.AssetValidator;
import com.mivetix.core.resource.DependencyGraph;
import com.mivetix.core.resource.DependencyResolver;
import com.mivetix.core.resource.FileResourceSource;
import com.mivetix.core.resource.ResourceCache;
import com.mivetix.core.resource.ResourceManagerImpl;
import com.mivetix.core.resourcepackstudio.ResourcePackStudioManager;
import com.mivetix.core.sampleprojects.BuildValidator;
import com.mivetix.core.sampleprojects.ProjectRepository;
import com.mivetix.core.sampleprojects.SampleProjectsDiagnostics;
import com.mivetix.core.sampleprojects.SampleProjectsManager;
import com.mivetix.core.scripting.ScriptingManager;
import com.mivetix.core.security.CoreSecurityProvider;
import com.mivetix.core.security.IntegrityChecker;
import com.mivetix.core.security.SecurityAuditLog;
import com.mivetix.core.securityservice.AccessController;
import com.mivetix.core.securityservice.SecretStore;
import com.mivetix.core.securityservice.SecurityDiagnostics;
import com.mivetix.core.securityservice.ThreatDetector;
import com.mivetix.core.serialization.CompressionManager;
import com.mivetix.core.serialization.EncryptionAdapter;
import com.mivetix.core.serialization.MigrationCoordinator;
import com.mivetix.core.serialization.SchemaManager;
import com.mivetix.core.serialization.SerializationManager;
import com.mivetix.core.serialization.SerializerResolver;
import com.mivetix.core.serialization.ValidationEngine;
import com.mivetix.core.shader.ShaderDiagnostics;
import com.mivetix.core.shader.ShaderPreviewManager;
import com.mivetix.core.shader.ShaderProfileManager;
import com.mivetix.core.sharedcore.AuthenticationClient;
import com.mivetix.core.sharedcore.CloudSyncClient;
import com.mivetix.core.sharedcore.ConfigurationFramework;
import com.mivetix.core.sharedcore.FeatureFlagSystem;
import com.mivetix.core.sharedcore.LocalizationEngine;
import com.mivetix.core.sharedcore.LoggingFramework;
import com.mivetix.core.sharedcore.NetworkingLayer;
import com.mivetix.core.sharedcore.SerializationLibrary;
import com.mivetix.core.sharedcore.Telemetry;
import com.mivetix.core.supportcenter.KnowledgeBase;
import com.mivetix.core.supportcenter.SupportCenterManager;
import com.mivetix.core.supportcenter.SupportDiagnostics;
import com.mivetix.core.supportcenter.TicketManager;
import com.mivetix.core.telemetry.MetricAggregator;
import com.mivetix.core.telemetry.PrivacyFilter;
import com.mivetix.core.telemetry.TelemetryConfig;
import com.mivetix.core.telemetry.TelemetryManager;
import com.mivetix.core.telemetry.TelemetryStore;
import com.mivetix.core.trust.ReputationManager;
import com.mivetix.core.trust.RiskAnalysisManager;
import com.mivetix.core.trust.TrustDiagnostics;
import com.mivetix.core.trust.TrustManager;
import com.mivetix.core.trust.VerificationManager;
import com.mivetix.core.update.DownloadPipeline;
import com.mivetix.core.update.InstallationEngine;
import com.mivetix.core.update.UpdateStore;
import com.mivetix.core.userservice.PreferenceStore;
import com.mivetix.core.userservice.ProfileStore;
import com.mivetix.core.userservice.UserDiagnostics;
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
import com.mivetix.core.workflow.WorkflowEngine;
import com.mivetix.core.workflow.WorkflowStore;
import com.mivetix.core.workspace.WorkspaceManager;
import com.mivetix.core.worldintelligence.WorldIntelligenceManager;
import com.mivetix.render.api.RenderContextImpl;
import com.mivetix.render.api.RenderSystemImpl;
import com.mivetix.render.batch.BatchDrawingContext;
import com.mivetix.render.batch.GpuBatcherImpl;
import com.mivetix.render.lighting.LightingEngineImpl;
import com.mivetix.render.particle.ParticleSystemImpl;
import com.mivetix.render.pipeline.RenderPipelineImpl;
import com.mivetix.render.queue.RenderQueueImpl;
import com.mivetix.render.shader.ShaderManager;
import com.mivetix.render.texture.TextureManagerImpl;
import com.mivetix.ui.accessibility.FocusController;
import com.mivetix.ui.hud.ArmorHud;
import com.mivetix.ui.hud.CompassHud;
import com.mivetix.ui.hud.CoordinatesHud;
import com.mivetix.ui.hud.FpsHudElement;
import com.mivetix.ui.hud.KeystrokesHud;
import com.mivetix.ui.hud.PingHud;
import com.mivetix.ui.widget.WidgetRegistry;

import java.nio.file.Path;

/**
 * The one place where each core subsystem's top class is built with its parts and registered in
 * the service container under its class.
 */
final class CoreSubsystems {

    /**
     * Private and empty, so the class cannot be instantiated from outside; its one static method
     * is the way in.
     */
    private CoreSubsystems() {
    }

    /**
     * Reads the services, event bus, module manager and config manager from core and passes them
     * into constructors, so all four must already be available when this runs. Objects are built
     * and registered in source order. Anything that reads the container while being constructed
     * sees only what was registered above it. Nothing here guards against a second call; that
     * would build and register a fresh set of every object, and what the container does with a
     * repeated key is up to its register method.
     */
    static void register(MiveTix core) {
        // Fetched once and reused for every registration below, so every object goes into the same
        // container instance that core returned at this point.
        ServiceContainer services = core.services();
        // ModuleLoader is given the container itself, so once this method has finished it can
        // reach services registered further down. While its constructor runs, only what is already
        // registered at this point exists.
        services.register(ModuleLoader.class,
                new ModuleLoader(services, core.eventBus(), core.moduleManager(), core.configManager()));
        // This is the config package's MigrationEngine, imported by simple name. The
        // migrationtools engine built further down is a different class, so it gets its own key
        // and is written in full. Neither engine is given the validator on the next line.
        services.register(MigrationEngine.class, new MigrationEngine());
        services.register(MigrationValidator.class, new MigrationValidator());
        // The four partner parts are created inline and are not registered on their own in this
        // method, so the container can reach them only through the partner manager.
        services.register(PartnerProgramManager.class, new PartnerProgramManager(new PartnerRegistry(),
                new ContractManager(), new CampaignManager(), new PartnerDiagnostics()));
        // Kept in a local so that the manager below and the container's own entry point at the
        // same object.
        MarketplaceServiceDiagnostics marketplaceDiagnostics = new MarketplaceServiceDiagnostics();
        services.register(MarketplaceServiceManager.class, new MarketplaceServiceManager(new AssetCatalog(),
                new CreatorRegistry(), new OwnershipStore(), new ReviewModerator(), marketplaceDiagnostics));
        // Registered after the manager but created before it. A container lookup for the
        // diagnostics class therefore returns the exact object the marketplace manager was built
        // with, and both see one state.
        services.register(MarketplaceServiceDiagnostics.class, marketplaceDiagnostics);
        // Simple names shared with other core packages are written in full.
        services.register(SecurityScanner.class, new SecurityScanner());
        // The download manager wraps a catalog manager created inline. That catalog is not
        // registered separately, so it is reached only through the download manager.
        services.register(com.mivetix.core.pluginmarketplace.DownloadManager.class,
                new com.mivetix.core.pluginmarketplace.DownloadManager(
                        new com.mivetix.core.pluginmarketplace.CatalogManager()));
        // Keys here are the pluginmarketplace classes. A Class literal names a fully qualified
        // type, so a class with the same simple name in another package gets a separate key and
        // never replaces this entry.
        services.register(com.mivetix.core.pluginmarketplace.LicenseManager.class,
                new com.mivetix.core.pluginmarketplace.LicenseManager());
        // Created with no arguments, so it holds no reference to the scanner, downloads or
        // licences registered just above.
        services.register(com.mivetix.core.pluginmarketplace.ReviewManager.class,
                new com.mivetix.core.pluginmarketplace.ReviewManager());
        // The installs and the update checker share the registry, and the checker the installs.
        ExtensionRegistry extensions = new ExtensionRegistry();
        // Built over the extensions registry from the line above. The manager, the install tracker
        // and the update checker all end up holding that one registry object.
        com.mivetix.core.extensionstore.InstallationManager extensionInstalls =
                new com.mivetix.core.extensionstore.InstallationManager(extensions);
        // The manager gets the shared registry and the shared install tracker, and the update
        // checker is built over both. A change made through any of the three is therefore made on
        // the same objects the others hold. The diagnostics object is new and used only by the
        // manager.
        services.register(ExtensionStoreManager.class, new ExtensionStoreManager(extensions,
                extensionInstalls,
                new com.mivetix.core.extensionstore.UpdateChecker(extensions, extensionInstalls),
                new ExtensionStoreDiagnostics()));
        // All five admin parts are created inline and used only by this manager; none is
        // registered on its own here.
        services.register(AdminDashboardManager.class, new AdminDashboardManager(new UserManagementModule(),
                new MarketplaceOversightModule(), new BillingOverviewModule(), new IncidentManagementModule(),
                new AdminDashboardDiagnostics()));
        // The DeviceManager, SyncManager and NotificationCenter written in full here are the
        // webdashboard classes. They differ from the accounts and notification classes imported by
        // simple name and registered later, so those are separate objects under separate keys.
        // SecurityManager must be written in full as well, because without an import the bare name
        // would mean java.lang.SecurityManager.
        services.register(DashboardManager.class, new DashboardManager(new AccountManager(),
                new com.mivetix.core.webdashboard.DeviceManager(),
                new com.mivetix.core.webdashboard.SyncManager(), new MarketplaceLibrary(), new ProjectHub(),
                new com.mivetix.core.webdashboard.NotificationCenter(),
                new com.mivetix.core.webdashboard.SecurityManager(), new DiagnosticsViewer(),
                new WebDiagnostics()));
        // The four website parts are new instances reached only through the website manager.
        services.register(WebsiteManager.class, new WebsiteManager(new PageManager(), new DownloadCenter(),
                new StatusPage(), new WebsiteDiagnostics()));
        // This DiagnosticsCollector is the supportcenter class. The javamanager, ios and steamdeck
        // packages have their own classes of that name, each built separately below.
        services.register(SupportCenterManager.class, new SupportCenterManager(new TicketManager(),
                new KnowledgeBase(), new com.mivetix.core.supportcenter.DiagnosticsCollector(),
                new SupportDiagnostics()));
        // The creatorportal ProjectManager is written in full because the building package also
        // has a ProjectManager, used in the toolkit further down. The two never share an instance.
        services.register(CreatorPortalManager.class, new CreatorPortalManager(
                new com.mivetix.core.creatorportal.ProjectManager(), new ReleaseManager(), new AssetManager(),
                new CreatorAnalytics(), new CreatorDiagnostics()));
        // AutomationService and the creator manager below are built independently; neither is
        // handed the other.
        services.register(AutomationService.class, new AutomationService());
        services.register(CreatorManager.class, new CreatorManager(new CreatorStore()));
        // One repository serves both the sample projects manager and its build validator. The
        // validator is constructed over the same projects object the manager holds, not a copy.
        ProjectRepository sampleRepository = new ProjectRepository();
        services.register(SampleProjectsManager.class, new SampleProjectsManager(sampleRepository,
                new BuildValidator(sampleRepository), new SampleProjectsDiagnostics()));
        // The same assignment service goes to the education manager and to the progress tracker.
        // Both therefore work on one set of assignments, while the classroom service gets none.
        AssignmentService assignmentService = new AssignmentService();
        services.register(EducationManager.class, new EducationManager(new ClassroomService(), assignmentService,
                new ProgressTracker(assignmentService), new EducationDiagnostics()));
        // The document repository is shared by the documentation manager and the publishing
        // pipeline. The review workflow is built without it.
        DocumentRepository documentRepository = new DocumentRepository();
        services.register(DocumentationManager.class, new DocumentationManager(documentRepository,
                new ReviewWorkflow(), new PublishingPipeline(documentRepository), new DocumentationDiagnostics()));
        services.register(CopyrightDiagnostics.class, new CopyrightDiagnostics());
        services.register(LicenseRegistry.class, new LicenseRegistry());
        services.register(SBOMGenerator.class, new SBOMGenerator());
        services.register(CopyrightClaimManager.class, new CopyrightClaimManager());
        // Built with no arguments and not wired to any building or resource object in this method.
        services.register(ResourcePackStudioManager.class, new ResourcePackStudioManager());
        // The six building parts are created inline. The BlueprintManager inside the toolkit is a
        // different object from the BlueprintRenderer registered on the next line.
        services.register(BuildingToolkitManager.class, new BuildingToolkitManager(new BlueprintManager(),
                new com.mivetix.core.building.ProjectManager(), new MaterialManager(), new SelectionManager(),
                new PlacementAssistManager(), new BuildProgressTracker()));
        // Registered on its own and not passed to the toolkit, so it holds no reference to the
        // toolkit's blueprint manager.
        services.register(BlueprintRenderer.class, new BlueprintRenderer());
        // The circuit validator is standalone; the redstone manager below is not given it and
        // builds its six parts fresh.
        services.register(CircuitValidator.class, new CircuitValidator());
        // Circuit, logic, simulation, optimizer, knowledge and export parts are each new and
        // reachable only through this manager.
        services.register(RedstoneEngineerManager.class, new RedstoneEngineerManager(new CircuitManager(),
                new LogicAnalyzer(), new SimulationManager(), new Optimizer(), new KnowledgeManager(),
                new BlueprintExporter()));
        // The world intelligence, research and governance managers take no constructor arguments,
        // so this method wires nothing into them.
        services.register(WorldIntelligenceManager.class, new WorldIntelligenceManager());
        services.register(ResearchManager.class, new ResearchManager());
        // This lab FeatureFlagService is a separate class and object from the sharedcore
        // FeatureFlagSystem registered later. Flags set through one are not stored in the other by
        // anything done here.
        services.register(ExperimentalLabManager.class, new ExperimentalLabManager(new ExperimentRegistry(),
                new FeatureFlagService(), new MetricsCollector(), new FeedbackCollector(), new LabDiagnostics()));
        services.register(GovernanceManager.class, new GovernanceManager());
        // Its SessionManager is the authentication class written in full. The authservice,
        // accounts, crossdevice, lan and androidlauncher packages each have their own
        // SessionManager, and each is built separately.
        services.register(AuthenticationManager.class, new AuthenticationManager(new CredentialManager(),
                new com.mivetix.core.authentication.SessionManager(), new IdentityProviderManager(),
                new SecurityPolicyManager(), new AuthenticationDiagnostics(), new AuthenticationMetrics()));
        // The authservice parts from here down to EmailVerifier are registered individually with
        // no constructor arguments, so none of them is linked to another or to the
        // AuthenticationManager above.
        services.register(MfaManager.class, new MfaManager());
        services.register(LoginHandler.class, new LoginHandler());
        services.register(PasswordResetHandler.class, new PasswordResetHandler());
        services.register(AuditLogger.class, new AuditLogger());
        services.register(TokenHandler.class, new TokenHandler());
        // Written in full because SessionManager imported by simple name in this file is the
        // accounts class, registered later under its own key.
        services.register(com.mivetix.core.authservice.SessionManager.class,
                new com.mivetix.core.authservice.SessionManager());
        services.register(EmailVerifier.class, new EmailVerifier());
        // The userservice preference store is unrelated to the accounts PreferenceManager created
        // inside the sync manager further down.
        services.register(PreferenceStore.class, new PreferenceStore());
        // Written in full because the cloudsync and crossdevice packages also have a
        // DeviceRegistry. Those are built below as separate objects inside their managers.
        services.register(com.mivetix.core.userservice.DeviceRegistry.class,
                new com.mivetix.core.userservice.DeviceRegistry());
        services.register(UserDiagnostics.class, new UserDiagnostics());
        services.register(ProfileStore.class, new ProfileStore());
        // The friends manager takes the friendsservice PrivacyManager. The core.privacy
        // PrivacyManager registered a few lines down is a different class and object.
        services.register(FriendsServiceManager.class, new FriendsServiceManager(new FriendGraph(),
                new RequestManager(), new BlockManager(), new FavoriteManager(),
                new com.mivetix.core.friendsservice.PrivacyManager(), new FriendDiagnostics()));
        // The securityservice parts are registered individually, each with no arguments, so no
        // shared state is set up between them here.
        services.register(SecretStore.class, new SecretStore());
        services.register(AccessController.class, new AccessController());
        services.register(SecurityDiagnostics.class, new SecurityDiagnostics());
        services.register(ThreatDetector.class, new ThreatDetector());
        // Written in full because IdentityManager imported by simple name is the accounts class,
        // registered later as a separate key.
        services.register(com.mivetix.core.securityservice.IdentityManager.class,
                new com.mivetix.core.securityservice.IdentityManager());
        // This is the core.privacy class, distinct from the friendsservice PrivacyManager used
        // above.
        services.register(com.mivetix.core.privacy.PrivacyManager.class, new com.mivetix.core.privacy.PrivacyManager());
        // Kept in a local so the trust manager and its risk analysis are built over one reputation
        // object.
        ReputationManager reputation = new ReputationManager();
        services.register(TrustManager.class, new TrustManager(new VerificationManager(), reputation,
                new RiskAnalysisManager(reputation), new com.mivetix.core.trust.AppealManager()));
        // Registered on its own; the trust manager above was not given this diagnostics object.
        services.register(TrustDiagnostics.class, new TrustDiagnostics());
        // The moderation AppealManager is a different class from the trust AppealManager above.
        // Appeals handled by one are not held by the other through anything wired here.
        services.register(ModerationManager.class, new ModerationManager(new CaseManager(), new ReportManager(),
                new EnforcementManager(), new com.mivetix.core.moderation.AppealManager(),
                new ModerationDiagnostics()));
        // The antitamper IntegrityVerifier is written in full because the installationmanager
        // package has its own, built inside the installation controller further down.
        services.register(AntiTamperManager.class, new AntiTamperManager(
                new com.mivetix.core.antitamper.IntegrityVerifier(), new ManifestValidator(), new RuntimeGuard(),
                new ResponseHandler(), new AntiTamperDiagnostics()));
        // One licence registry is shared by the licensing manager and its validation manager, so
        // validation runs against the registry the manager holds.
        com.mivetix.core.licensing.RegistryManager licences = new com.mivetix.core.licensing.RegistryManager();
        // Nine parts in all. Only the registry is shared; the other seven are new and reachable
        // only through this manager. The launcher package below builds a PrimaryManager with the
        // same layout but from its own classes.
        services.register(com.mivetix.core.licensing.PrimaryManager.class,
                new com.mivetix.core.licensing.PrimaryManager(licences,
                new com.mivetix.core.licensing.ConfigurationManager(), new com.mivetix.core.licensing.CacheManager(),
                new com.mivetix.core.licensing.ValidationManager(licences),
                new com.mivetix.core.licensing.EventManager(), new com.mivetix.core.licensing.DiagnosticsManager(),
                new com.mivetix.core.licensing.MetricsManager(), new com.mivetix.core.licensing.MigrationManager(),
                new com.mivetix.core.licensing.CompatibilityManager()));
        // Billing and revenue. Parts are named in full, as several share a simple name.
        // Billing's renewals work on the subscriptions billing holds, so both get the same one.
        com.mivetix.core.billing.SubscriptionManager billingSubscriptions =
                new com.mivetix.core.billing.SubscriptionManager();
        // Besides the shared subscriptions and the renewals built over them, the seven other parts
        // are created inline and not registered separately. BillingManager is therefore the
        // container's only route to them.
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
        // Created with no arguments. The billingservice TransactionStore given to the payment
        // manager below is not connected to it here.
        services.register(com.mivetix.core.billingservice.BillingServiceManager.class,
                new com.mivetix.core.billingservice.BillingServiceManager());
        // The provider registry starts with one provider created from the string "card". The
        // ReceiptValidator here is a second billing.ReceiptValidator instance, separate from the
        // one inside BillingManager, so the two hold no common state. The TransactionStore comes
        // from the billingservice package and is also new.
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
        // Written in full because the partner package's CampaignManager is imported by simple
        // name. The ads CampaignManager and its eight sibling parts are new and reachable only
        // through AdsManager.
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
        // The advertising console builds its own campaign and targeting parts. It shares nothing
        // with AdsManager above.
        services.register(com.mivetix.core.advertising.AdvertisingConsoleManager.class,
                new com.mivetix.core.advertising.AdvertisingConsoleManager(
                        new com.mivetix.core.advertising.CampaignService(),
                        new com.mivetix.core.advertising.TargetingEngine(),
                        new com.mivetix.core.advertising.SchedulingService(),
                        new com.mivetix.core.advertising.AdvertisingDiagnostics()));
        // The affiliate FraudDetection is a separate object from the payment FraudDetectionManager
        // above; nothing links them.
        services.register(com.mivetix.core.affiliate.AffiliateManager.class,
                new com.mivetix.core.affiliate.AffiliateManager(
                        new com.mivetix.core.affiliate.ReferralService(),
                        new com.mivetix.core.affiliate.CommissionEngine(),
                        new com.mivetix.core.affiliate.ConversionTracker(),
                        new com.mivetix.core.affiliate.FraudDetection(),
                        new com.mivetix.core.affiliate.AffiliateDiagnostics()));
        // The donations SubscriptionManager is a different class and instance from the billing
        // subscriptions shared inside BillingManager.
        services.register(com.mivetix.core.donations.DonationManager.class,
                new com.mivetix.core.donations.DonationManager(
                        new com.mivetix.core.donations.DonationService(),
                        new com.mivetix.core.donations.SubscriptionManager(),
                        new com.mivetix.core.donations.ReceiptService(),
                        new com.mivetix.core.donations.DonationDiagnostics()));
        // All five merch store parts are new and used only by this manager.
        services.register(com.mivetix.core.merchstore.MerchStoreManager.class,
                new com.mivetix.core.merchstore.MerchStoreManager(
                        new com.mivetix.core.merchstore.ProductCatalogService(),
                        new com.mivetix.core.merchstore.InventoryService(),
                        new com.mivetix.core.merchstore.OrderService(),
                        new com.mivetix.core.merchstore.DiscountEngine(),
                        new com.mivetix.core.merchstore.MerchStoreDiagnostics()));
        // The accounts PreferenceManager is created inline for the sync manager and not registered
        // itself, so it is reached through the sync manager only.
        services.register(SyncManager.class, new SyncManager(new PreferenceManager()));
        // These accounts classes, imported by simple name, take no arguments and are keyed apart
        // from the same-named classes written in full elsewhere in this method.
        services.register(DeviceManager.class, new DeviceManager());
        services.register(SessionManager.class, new SessionManager());
        services.register(IdentityManager.class, new IdentityManager());
        // The four cape parts are registered one by one with no arguments; none is handed another
        // here.
        services.register(CapeRenderer.class, new CapeRenderer());
        services.register(CapeAnimationManager.class, new CapeAnimationManager());
        services.register(CapeRegistry.class, new CapeRegistry());
        services.register(CapeDiagnostics.class, new CapeDiagnostics());
        // The security provider, integrity checker and audit log are standalone. The audit log is
        // not the authservice AuditLogger registered earlier.
        services.register(CoreSecurityProvider.class, new CoreSecurityProvider());
        services.register(IntegrityChecker.class, new IntegrityChecker());
        services.register(SecurityAuditLog.class, new SecurityAuditLog());
        // The companion's MarketplaceClient is the imported ioscompanion class, built around a new
        // AppStore. The sharedcore MarketplaceClient registered later is written in full and is a
        // separate object.
        services.register(CompanionManager.class, new CompanionManager(new AccountController(),
                new ProjectSyncManager(), new NotificationManager(), new RemoteActionManager(),
                new MarketplaceClient(new AppStore()), new OfflineCache(), new AnalyticsBridge(),
                new iOSDiagnostics()));

        // Read once and used for every path below except the updates folder. For a configuration
        // directory D, persistence uses D/data, resources D/resources, the resource cache
        // D/resource-cache, workspaces D/workspaces and macros D/macros.
        Path dir = MiveTix.getConfigDir();
        // Must stay above the undo manager, because the command executor there fetches this
        // permission system back from the container.
        services.register(PermissionSystemImpl.class, new PermissionSystemImpl());
        services.register(CommandShortcuts.class, new CommandShortcuts());
        // The executor is built on a new command registry and on the permission system looked up
        // from the container. Neither the executor nor the registry is registered itself; both are
        // reached through the undo manager. Moving the registration above below this line would
        // make the lookup run before the permission system is in the container.
        services.register(CommandUndoManager.class, new CommandUndoManager(
                new CommandExecutor(new CommandRegistry(), services.require(PermissionSystemImpl.class))));
        // The watchdog and crash reporter are constructed independently; neither is given the
        // other.
        services.register(WatchdogService.class, new WatchdogService());
        services.register(CrashReporterImpl.class, new CrashReporterImpl());
        // Built over a new ServiceCollection. It is a separate object from the ServiceContainer
        // filled by this method, and nothing registered here is copied into it.
        services.register(ServiceProvider.class, new ServiceProvider(new ServiceCollection()));
        services.register(HealthMonitor.class, new HealthMonitor());
        services.register(Tracer.class, new Tracer());
        services.register(NetworkManager.class, new NetworkManager());
        services.register(NotificationCenter.class, new NotificationCenter());
        // The four telemetry parts are new. The sharedcore Telemetry and the telemetryservice
        // manager below are unrelated objects.
        services.register(TelemetryManager.class, new TelemetryManager(
                new TelemetryStore(), new TelemetryConfig(), new PrivacyFilter(), new MetricAggregator()));
        // The transaction and recovery coordinators are registered on their own and are not passed
        // to the persistence manager below.
        services.register(TransactionCoordinator.class, new TransactionCoordinator());
        services.register(RecoveryCoordinator.class, new RecoveryCoordinator());
        // Written in full because the serialization package has its own SerializerRegistry, built
        // further down under a different key.
        services.register(com.mivetix.core.persistence.SerializerRegistry.class,
                new com.mivetix.core.persistence.SerializerRegistry());
        // Given D/data, where D is the configuration directory read above.
        services.register(PersistenceManager.class, new PersistenceManager(dir.resolve("data")));
        // The sinks and the log diagnostics are kept in locals because each goes to both the log
        // manager and the dispatcher. Both therefore act on one set of sinks and record into one
        // diagnostics object.
        SinkManager sinks = new SinkManager();
        LogDiagnostics logDiagnostics = new LogDiagnostics();
        // The LogBuffer is created inline for the dispatcher only and is not registered, so it
        // cannot be fetched from the container.
        services.register(LogManager.class, new LogManager(sinks,
                new LogDispatcher(new LogBuffer(10_000), sinks, logDiagnostics), logDiagnostics));
        services.register(AssetValidator.class, new AssetValidator());
        // The source is constructed with the name "resources" and the folder D/resources.
        FileResourceSource resourceFiles = new FileResourceSource("resources", dir.resolve("resources"));
        // The resource manager gets D/resource-cache. It starts with no source from this method
        // until the next line adds one.
        ResourceManagerImpl resourceManager = new ResourceManagerImpl(dir.resolve("resource-cache"));
        // The source is added before the manager is registered, so the registered manager already
        // holds it. The key used is whatever name() on the source returns.
        resourceManager.addSource(resourceFiles.name(), resourceFiles);
        services.register(ResourceManagerImpl.class, resourceManager);
        // This is the resource DependencyResolver, imported by simple name. The mod package's
        // resolver further down is written in full and built over the mod registry instead.
        services.register(DependencyResolver.class, new DependencyResolver(new DependencyGraph()));
        // Written in full because the cache package also has a CacheManager, registered a few
        // lines down under its own key.
        services.register(com.mivetix.core.resource.CacheManager.class, new com.mivetix.core.resource.CacheManager());
        // The ResourceCache is standalone; the resource manager above is not given it.
        services.register(ResourceCache.class, new ResourceCache());
        // The same source object that the resource manager holds, so a lookup by
        // FileResourceSource returns the instance already added to the manager.
        services.register(FileResourceSource.class, resourceFiles);
        // Five cache parts are created inline and reachable only through the cache package's
        // manager.
        services.register(com.mivetix.core.cache.CacheManager.class, new com.mivetix.core.cache.CacheManager(
                new InMemoryCache(), new DistributedCache(), new ExpirationPolicy(), new InvalidationBus(),
                new CacheDiagnostics()));
        // The type is inferred as the serialization package's SerializerRegistry. It is kept in a
        // local so the manager and its resolver share one registry.
        var serializers = new com.mivetix.core.serialization.SerializerRegistry();
        // The resolver is built over the same registry the manager holds. The schema, validation,
        // migration, compression and encryption parts are new and not registered separately.
        services.register(SerializationManager.class, new SerializationManager(serializers,
                new SerializerResolver(serializers), new SchemaManager(), new ValidationEngine(),
                new MigrationCoordinator(), new CompressionManager(), new EncryptionAdapter()));
        // The sharedcore classes from here to FeatureFlagSystem each take no arguments and are
        // registered individually, so this method links none of them to another.
        services.register(NetworkingLayer.class, new NetworkingLayer());
        services.register(ConfigurationFramework.class, new ConfigurationFramework());
        // Written in full because MarketplaceClient imported by simple name is the ioscompanion
        // class used in the companion manager above.
        services.register(com.mivetix.core.sharedcore.MarketplaceClient.class,
                new com.mivetix.core.sharedcore.MarketplaceClient());
        services.register(LoggingFramework.class, new LoggingFramework());
        services.register(AuthenticationClient.class, new AuthenticationClient());
        services.register(LocalizationEngine.class, new LocalizationEngine());
        services.register(CloudSyncClient.class, new CloudSyncClient());
        services.register(Telemetry.class, new Telemetry());
        services.register(SerializationLibrary.class, new SerializationLibrary());
        services.register(FeatureFlagSystem.class, new FeatureFlagSystem());
        // The workflow store is created inline and reached only through the engine.
        services.register(WorkflowEngine.class, new WorkflowEngine(new WorkflowStore()));
        // Given D/workspaces, resolved from the configuration directory read above.
        services.register(WorkspaceManager.class, new WorkspaceManager(dir.resolve("workspaces")));
        services.register(ScriptingManager.class, new ScriptingManager());
        // Written in full because MigrationEngine imported by simple name is the config class
        // registered near the top. This migrationtools engine lives only inside the migration
        // manager.
        services.register(com.mivetix.core.migrationtools.MigrationManager.class,
                new com.mivetix.core.migrationtools.MigrationManager(
                        new com.mivetix.core.migrationtools.MigrationEngine(), new CompatibilityAnalyzer(),
                        new DataTransformer(), new VerificationEngine(), new MigrationDiagnostics()));
        // Rollbacks restore the snapshots the snapshot manager keeps.
        SnapshotManager snapshots = new SnapshotManager();
        // The same snapshot object goes into the container and into the rollback coordinator on
        // the next line.
        services.register(SnapshotManager.class, snapshots);
        services.register(RollbackCoordinator.class, new RollbackCoordinator(snapshots));
        // Receives the module manager from core, the same object ModuleLoader was given at the
        // start of this method.
        services.register(SafeModeLauncher.class, new SafeModeLauncher(core.moduleManager()));
        // Dependencies and updates read the installed mods from the registry; the registry and
        // the updates count in the mod diagnostics.
        ModDiagnostics modDiagnostics = new ModDiagnostics();
        // The registry records into the mod diagnostics created above. The update manager gets
        // both the registry and that diagnostics object, and the diagnostics are also registered
        // directly, so all three share one state.
        ModRegistry modRegistry = new ModRegistry(modDiagnostics);
        services.register(ModRegistry.class, modRegistry);
        // The conflict analyzer is built alone and is not given the mod registry.
        services.register(ConflictAnalyzer.class, new ConflictAnalyzer());
        services.register(com.mivetix.core.mod.UpdateManager.class,
                new com.mivetix.core.mod.UpdateManager(modRegistry, modDiagnostics));
        services.register(ModDiagnostics.class, modDiagnostics);
        // Written in full because DependencyResolver imported by simple name is the resource
        // class. This one is built over the shared mod registry.
        services.register(com.mivetix.core.mod.DependencyResolver.class,
                new com.mivetix.core.mod.DependencyResolver(modRegistry));
        // One of several CompatibilityManager classes in this method (mod, licensing, launcher,
        // shader). Each is a separate class with its own key.
        services.register(com.mivetix.core.mod.CompatibilityManager.class,
                new com.mivetix.core.mod.CompatibilityManager());
        // The compat store is created inline and reached only through CompatManager.
        services.register(CompatManager.class, new CompatManager(new CompatStore()));
        // The pipeline runs its stages on the same build runner as the manager.
        BuildRunner buildRunner = new BuildRunner();
        // The manager and its pipeline executor hold one build runner. The signer, promoter and
        // diagnostics are new and not registered separately.
        services.register(CICDManager.class, new CICDManager(new PipelineExecutor(buildRunner), buildRunner,
                new ArtifactSigner(), new EnvironmentPromoter(), new CICDDiagnostics()));
        // The sandbox is registered alone; the dev toolkit on the next line is not given it.
        services.register(SandboxEnvironment.class, new SandboxEnvironment());
        // The SDK, validation, profiler and doc parts are new and used only by the toolkit.
        services.register(DevToolkit.class, new DevToolkit(new SdkManager(), new ValidationService(),
                new ProfilerService(), new DocGenerator()));
        // Public API and expansion managers take no arguments and are not wired to other services
        // here.
        services.register(PublicAPIManager.class, new PublicAPIManager());
        services.register(ExpansionManager.class, new ExpansionManager());
        // The launch checks read the launcher's own profiles and settings.
        com.mivetix.core.launcher.RegistryManager launcherProfiles =
                new com.mivetix.core.launcher.RegistryManager();
        // Kept in a local with the profiles above so the launcher manager and its validation
        // manager receive the same two objects.
        com.mivetix.core.launcher.ConfigurationManager launcherSettings =
                new com.mivetix.core.launcher.ConfigurationManager();
        // Nine parts. Only the profiles and settings are shared, each going both to this manager
        // and to its validation manager. The rest are new and reachable only through this manager.
        services.register(com.mivetix.core.launcher.PrimaryManager.class,
                new com.mivetix.core.launcher.PrimaryManager(launcherProfiles, launcherSettings,
                        new com.mivetix.core.launcher.CacheManager(),
                        new com.mivetix.core.launcher.ValidationManager(launcherProfiles, launcherSettings),
                        new com.mivetix.core.launcher.EventManager(),
                        new com.mivetix.core.launcher.DiagnosticsManager(),
                        new com.mivetix.core.launcher.MetricsManager(),
                        new com.mivetix.core.launcher.MigrationManager(),
                        new com.mivetix.core.launcher.CompatibilityManager()));
        // Its VersionResolver is the javamanager class, the one imported by simple name. The
        // version catalog below builds a second, separate VersionResolver inside its compatibility
        // engine, so the two hold no common state.
        services.register(JavaDiscoveryService.class, new JavaDiscoveryService(new RuntimeRegistry(),
                new VersionResolver(), new com.mivetix.core.javamanager.DownloadEngine(), new ChecksumVerifier(),
                new LaunchConfigurationManager(), new JvmArgumentGenerator(), new RuntimeRepairService(),
                new com.mivetix.core.javamanager.DiagnosticsCollector()));
        // InstanceRegistry is itself the registered top class here, built with eight parts. Its
        // ProfileResolver is written in full because the crossdevice package has another.
        services.register(InstanceRegistry.class, new InstanceRegistry(
                new com.mivetix.core.instancemanager.ProfileResolver(), new StorageAllocator(),
                new ImportExportService(), new com.mivetix.core.instancemanager.MigrationManager(),
                new RepairService(), new LaunchPreparationService(), new ConflictDetector(),
                new InstanceDiagnostics()));
        // Nine installation parts, none registered on its own. The IntegrityVerifier is the
        // installationmanager class, distinct from the antitamper one above.
        services.register(InstallationController.class, new InstallationController(new ManifestResolver(),
                new DependencyPlanner(), new DownloadCoordinator(),
                new com.mivetix.core.installationmanager.IntegrityVerifier(), new PackageInstaller(),
                new AssetInstaller(), new RollbackManager(), new InstallationRegistry(),
                new InstallationDiagnostics()));
        // The catalog counts its refreshes, installs and checks in the version diagnostics.
        VersionDiagnostics versionDiagnostics = new VersionDiagnostics();
        // The diagnostics object is shared between the catalog and the container entry on the line
        // after this call. The other eight parts are new, and the compatibility engine gets its
        // own VersionResolver.
        services.register(VersionCatalog.class, new VersionCatalog(new ManifestDownloader(), new ManifestParser(),
                new CompatibilityEngine(new VersionResolver()), new InstallationVerifier(),
                new VersionRepairService(), new MirrorSelector(), new MetadataCache(), new MigrationAssistant(),
                versionDiagnostics));
        services.register(VersionDiagnostics.class, versionDiagnostics);
        // Ten updater parts are created inline and reachable only through the coordinator. The
        // Scheduler is written in full to name the autoupdater class.
        services.register(UpdateCoordinator.class, new UpdateCoordinator(new ReleaseChannelManager(),
                new ManifestComparator(), new PatchDownloader(), new BinaryDiffer(), new IntegrityValidator(),
                new com.mivetix.core.autoupdater.Scheduler(), new RollbackController(), new NotificationService(),
                new UpdateHistory(), new UpdaterDiagnostics()));
        // The engine installs what the pipeline downloaded, into the updates folder.
        UpdateStore updateStore = new UpdateStore();
        // The download pipeline and the installation engine on the next line are built over the
        // same update store.
        services.register(DownloadPipeline.class, new DownloadPipeline(updateStore));
        // Installs into D/updates, resolved from a fresh call to MiveTix.getConfigDir() rather
        // than from the local dir read earlier.
        services.register(InstallationEngine.class, new InstallationEngine(updateStore,
                MiveTix.getConfigDir().resolve("updates")));
        // The CDN manager and the cloud package's sync and conflict classes are standalone. The
        // cloud ConflictResolver is not the one used inside the cloudsync, cloudcontinuity or
        // crossdevice managers.
        services.register(CDNManager.class, new CDNManager());
        services.register(com.mivetix.core.cloud.CloudSyncImpl.class, new com.mivetix.core.cloud.CloudSyncImpl());
        services.register(com.mivetix.core.cloud.ConflictResolver.class, new com.mivetix.core.cloud.ConflictResolver());
        // Nine cloudsync parts, all new and reachable only through this manager. Its
        // SnapshotManager, CompressionManager and DeviceRegistry are separate from the classes of
        // the same names registered elsewhere.
        services.register(com.mivetix.core.cloudsync.CloudSyncManager.class,
                new com.mivetix.core.cloudsync.CloudSyncManager(
                        new com.mivetix.core.cloudsync.SnapshotManager(),
                        new com.mivetix.core.cloudsync.ConflictResolver(),
                        new com.mivetix.core.cloudsync.SyncScheduler(),
                        new com.mivetix.core.cloudsync.EncryptionManager(),
                        new com.mivetix.core.cloudsync.CompressionManager(),
                        new com.mivetix.core.cloudsync.DeviceRegistry(),
                        new com.mivetix.core.cloudsync.VersionManager(),
                        new com.mivetix.core.cloudsync.OfflineCache(),
                        new com.mivetix.core.cloudsync.SyncDiagnostics()));
        // Five continuity parts, including a fourth ConflictResolver class, each new and used only
        // here.
        services.register(com.mivetix.core.cloudcontinuity.ContinuityManager.class,
                new com.mivetix.core.cloudcontinuity.ContinuityManager(
                        new com.mivetix.core.cloudcontinuity.WorkspaceSerializer(),
                        new com.mivetix.core.cloudcontinuity.ResumeCoordinator(),
                        new com.mivetix.core.cloudcontinuity.SnapshotStore(),
                        new com.mivetix.core.cloudcontinuity.ConflictResolver(),
                        new com.mivetix.core.cloudcontinuity.ContinuityDiagnostics()));
        // The dedicated cloud DeploymentService is a different class from the enterpriseedition
        // one further down.
        services.register(com.mivetix.core.dedicatedcloud.DedicatedCloudManager.class,
                new com.mivetix.core.dedicatedcloud.DedicatedCloudManager(
                        new com.mivetix.core.dedicatedcloud.TenantOrchestrator(),
                        new com.mivetix.core.dedicatedcloud.UsageMetricsCollector(),
                        new com.mivetix.core.dedicatedcloud.BackupService(),
                        new com.mivetix.core.dedicatedcloud.DeploymentService(),
                        new com.mivetix.core.dedicatedcloud.DedicatedCloudDiagnostics()));
        // Nine gateway parts, none registered alone. The gateway's DistributedTracer is separate
        // from the diagnostics Tracer registered earlier.
        services.register(com.mivetix.core.apigateway.GatewayManager.class,
                new com.mivetix.core.apigateway.GatewayManager(
                        new com.mivetix.core.apigateway.Authenticator(),
                        new com.mivetix.core.apigateway.Router(),
                        new com.mivetix.core.apigateway.RateLimiter(),
                        new com.mivetix.core.apigateway.RequestLogger(),
                        new com.mivetix.core.apigateway.DistributedTracer(),
                        new com.mivetix.core.apigateway.ServiceDiscovery(),
                        new com.mivetix.core.apigateway.ResponseCacher(),
                        new com.mivetix.core.apigateway.CircuitBreaker(),
                        new com.mivetix.core.apigateway.GatewayDiagnostics()));
        // Created with no arguments and unrelated to the telemetry managers registered elsewhere
        // in this method.
        services.register(com.mivetix.core.analyticsservice.AnalyticsServiceManager.class,
                new com.mivetix.core.analyticsservice.AnalyticsServiceManager());
        // Five telemetryservice parts, each new and reachable only through this manager.
        services.register(com.mivetix.core.telemetryservice.TelemetryServiceManager.class,
                new com.mivetix.core.telemetryservice.TelemetryServiceManager(
                        new com.mivetix.core.telemetryservice.EventCollector(),
                        new com.mivetix.core.telemetryservice.BatchProcessor(),
                        new com.mivetix.core.telemetryservice.ConsentFilter(),
                        new com.mivetix.core.telemetryservice.AggregationEngine(),
                        new com.mivetix.core.telemetryservice.TelemetryDiagnostics()));
        // Created with no arguments. It holds no reference to the NotificationCenter registered
        // earlier.
        services.register(com.mivetix.core.notificationservice.NotificationServiceManager.class,
                new com.mivetix.core.notificationservice.NotificationServiceManager());
        // Localization service, translation, search, database, monitoring, benchmarking,
        // AI performance and enterprise. Parts are named in full, as several share a simple name.
        services.register(com.mivetix.core.localizationservice.LocalizationServiceManager.class,
                new com.mivetix.core.localizationservice.LocalizationServiceManager());
        // The translation manager takes no arguments and is not linked to the sharedcore
        // LocalizationEngine or the localization service above.
        services.register(com.mivetix.core.translation.TranslationPlatformManager.class,
                new com.mivetix.core.translation.TranslationPlatformManager());
        // The spelling corrector learns its words from the documents in the search index.
        com.mivetix.core.search.IndexManager searchIndex = new com.mivetix.core.search.IndexManager();
        // The query processor, ranking engine and diagnostics are built without the index. Only
        // the manager and the spelling corrector hold it.
        services.register(com.mivetix.core.search.SearchServiceManager.class,
                new com.mivetix.core.search.SearchServiceManager(searchIndex,
                        new com.mivetix.core.search.QueryProcessor(),
                        new com.mivetix.core.search.SpellingCorrector(searchIndex),
                        new com.mivetix.core.search.RankingEngine(),
                        new com.mivetix.core.search.SearchDiagnostics()));
        // Created with no arguments and not given the persistence or cache services.
        services.register(com.mivetix.core.database.DatabaseManager.class,
                new com.mivetix.core.database.DatabaseManager());
        // Recorded samples are kept in the metrics storage, which is also reachable on its own.
        com.mivetix.core.monitoring.MetricsStorage metricsStorage =
                new com.mivetix.core.monitoring.MetricsStorage();
        // Registered directly and also handed to the aggregation engine below. A lookup by
        // MetricsStorage therefore returns the storage that engine writes into.
        services.register(com.mivetix.core.monitoring.MetricsStorage.class, metricsStorage);
        // The manager is not given the storage itself; it reaches it only through the aggregation
        // engine built over it. This monitoring MetricsManager differs from the licensing and
        // launcher classes of that name.
        services.register(com.mivetix.core.monitoring.MetricsManager.class,
                new com.mivetix.core.monitoring.MetricsManager(
                        new com.mivetix.core.monitoring.MetricRegistry(),
                        new com.mivetix.core.monitoring.MetricCollector(),
                        new com.mivetix.core.monitoring.AggregationEngine(metricsStorage),
                        new com.mivetix.core.monitoring.AlertManager(),
                        new com.mivetix.core.monitoring.ExportManager()));
        // The benchmarking parts are separate from the aiperformance BenchmarkManager and the
        // performance BenchmarkSuiteImpl registered elsewhere.
        services.register(com.mivetix.core.benchmarking.BenchmarkingManager.class,
                new com.mivetix.core.benchmarking.BenchmarkingManager(
                        new com.mivetix.core.benchmarking.BenchmarkExecutor(),
                        new com.mivetix.core.benchmarking.ResultsAnalyzer(),
                        new com.mivetix.core.benchmarking.BaselineComparer(),
                        new com.mivetix.core.benchmarking.BenchmarkDiagnostics()));
        // The optimizer and the recommendations read the same hardware analyzer.
        com.mivetix.core.aiperformance.HardwareAnalyzer hardware =
                new com.mivetix.core.aiperformance.HardwareAnalyzer();
        // Besides the optimizer and the recommendations, the performance manager also receives the
        // hardware analyzer directly as its last argument, so three references lead to one object.
        services.register(com.mivetix.core.aiperformance.PerformanceManager.class,
                new com.mivetix.core.aiperformance.PerformanceManager(
                        new com.mivetix.core.aiperformance.OptimizationEngine(hardware),
                        new com.mivetix.core.aiperformance.BenchmarkManager(),
                        new com.mivetix.core.aiperformance.RecommendationManager(hardware),
                        new com.mivetix.core.aiperformance.PerformanceDiagnostics(),
                        new com.mivetix.core.aiperformance.ProfilerManager(),
                        hardware));
        // There are two EnterpriseManager classes, in enterprise and enterpriseedition. Both are
        // written in full, so each has its own key and neither replaces the other.
        services.register(com.mivetix.core.enterprise.EnterpriseManager.class,
                new com.mivetix.core.enterprise.EnterpriseManager(new com.mivetix.core.enterprise.EnterpriseStore()));
        services.register(com.mivetix.core.enterpriseedition.EnterpriseManager.class,
                new com.mivetix.core.enterpriseedition.EnterpriseManager(
                        new com.mivetix.core.enterpriseedition.OrganizationService(),
                        new com.mivetix.core.enterpriseedition.PolicyEngine(),
                        new com.mivetix.core.enterpriseedition.DeviceManagementService(),
                        new com.mivetix.core.enterpriseedition.DeploymentService(),
                        new com.mivetix.core.enterpriseedition.EnterpriseDiagnostics()));
        // Kept in a local because it goes into the render pipeline and also into the shader
        // profiler further down.
        var renderProfiler = new com.mivetix.render.profiler.PerformanceProfiler();
        services.register(com.mivetix.render.profiler.PerformanceProfiler.class, renderProfiler);
        // The queue, batcher, particles and lighting are each registered and then passed to the
        // pipeline. Container lookups return the same objects the pipeline uses.
        var renderQueue = new RenderQueueImpl();
        services.register(RenderQueueImpl.class, renderQueue);
        // The batcher is shared again by the BatchDrawingContext below, so drawing through that
        // context and through the pipeline involves one batcher.
        var batcher = new GpuBatcherImpl();
        services.register(GpuBatcherImpl.class, batcher);
        var particles = new ParticleSystemImpl();
        services.register(ParticleSystemImpl.class, particles);
        var lighting = new LightingEngineImpl();
        services.register(LightingEngineImpl.class, lighting);
        // Built from the four render parts above plus the render profiler, in that argument order.
        services.register(RenderPipelineImpl.class,
                new RenderPipelineImpl(renderQueue, batcher, particles, lighting, renderProfiler));
        // Constructed with the string "MiveTix" and the RenderBackend.OPENGL constant. It is not
        // given the pipeline or any render part built here.
        services.register(RenderSystemImpl.class, new RenderSystemImpl("MiveTix", RenderBackend.OPENGL));
        // The render context, texture manager and shader manager are built on their own and are
        // not linked to the pipeline.
        services.register(RenderContextImpl.class, new RenderContextImpl(854, 480));
        services.register(TextureManagerImpl.class, new TextureManagerImpl());
        services.register(ShaderManager.class, new ShaderManager());
        // Built over the same batcher registered above and used by the pipeline.
        services.register(BatchDrawingContext.class, new BatchDrawingContext(batcher));
        // The six HUD elements take no arguments and are registered one by one; none is handed
        // another or a render object.
        services.register(FpsHudElement.class, new FpsHudElement());
        services.register(ArmorHud.class, new ArmorHud());
        services.register(CompassHud.class, new CompassHud());
        services.register(CoordinatesHud.class, new CoordinatesHud());
        services.register(KeystrokesHud.class, new KeystrokesHud());
        services.register(PingHud.class, new PingHud());
        // The focus controller and widget registry are standalone and share nothing with the HUD
        // elements.
        services.register(FocusController.class, new FocusController());
        services.register(WidgetRegistry.class, new WidgetRegistry());
        // The shader diagnostics, profile manager and preview manager take no arguments and are
        // not wired to each other here.
        services.register(ShaderDiagnostics.class, new ShaderDiagnostics());
        services.register(ShaderProfileManager.class, new ShaderProfileManager());
        // Written in full because the render profiler has the same simple name. It wraps that
        // shared render profiler instead of creating its own.
        services.register(com.mivetix.core.shader.PerformanceProfiler.class,
                new com.mivetix.core.shader.PerformanceProfiler(renderProfiler));
        // The shader package's CompatibilityManager, keyed apart from the mod, licensing and
        // launcher classes of that name.
        services.register(com.mivetix.core.shader.CompatibilityManager.class,
                new com.mivetix.core.shader.CompatibilityManager());
        services.register(ShaderPreviewManager.class, new ShaderPreviewManager());
        // This performance OptimizationEngine is built over a new ProfileManagerImpl. It is a
        // different class from the aiperformance OptimizationEngine above.
        services.register(com.mivetix.core.performance.OptimizationEngine.class,
                new com.mivetix.core.performance.OptimizationEngine(
                        new com.mivetix.core.performance.ProfileManagerImpl()));
        // The resource monitor and benchmark suite take no arguments and are not given the
        // optimization engine.
        services.register(ResourceMonitor.class, new ResourceMonitor());
        services.register(com.mivetix.core.performance.BenchmarkSuiteImpl.class,
                new com.mivetix.core.performance.BenchmarkSuiteImpl());
        // Kept in a local so the macro engine below is built over the same action registry the
        // container returns.
        var actions = new ActionRegistry();
        services.register(ActionRegistry.class, actions);
        services.register(MacroEngine.class, new MacroEngine(actions));
        // Given D/macros, resolved from the configuration directory read earlier.
        services.register(MacroStorage.class, new MacroStorage(dir.resolve("macros")));
        // The recorder is created with no arguments, so it holds no reference to the action
        // registry, the macro engine or the macro storage.
        services.register(MacroRecorder.class, new MacroRecorder());
        // Keyed by the api interface PluginManager, not by the implementation class. A lookup must
        // use PluginManager.class to find it.
        services.register(PluginManager.class, new PluginManagerImpl());
        // The plugin runtime is built without the plugin manager on the line above.
        services.register(PluginRuntime.class, new PluginRuntime());
        // Platform layers. Parts are named in full, as many share a simple name.
        services.register(com.mivetix.core.android.AndroidPlatformService.class,
                new com.mivetix.core.android.AndroidPlatformService(
                        new com.mivetix.core.android.LifecycleCoordinator(),
                        new com.mivetix.core.android.KeystoreBridge(),
                        new com.mivetix.core.android.PermissionManager(),
                        new com.mivetix.core.android.StorageResolver(new java.io.File(System.getProperty("user.home"))),
                        new com.mivetix.core.android.ConnectivityMonitor(),
                        new com.mivetix.core.android.NotificationBridge(),
                        new com.mivetix.core.android.PowerManagerBridge(),
                        new com.mivetix.core.android.AndroidDiagnostics()));
        // Nine androidlauncher parts, all new. Its DownloadEngine and UpdateManager are different
        // classes from the javamanager and mod ones of the same names.
        services.register(com.mivetix.core.androidlauncher.LauncherController.class,
                new com.mivetix.core.androidlauncher.LauncherController(
                        new com.mivetix.core.androidlauncher.AccountBootstrap(),
                        new com.mivetix.core.androidlauncher.DownloadEngine(),
                        new com.mivetix.core.androidlauncher.PackageVerifier(),
                        new com.mivetix.core.androidlauncher.StorageManager(),
                        new com.mivetix.core.androidlauncher.NotificationBridge(),
                        new com.mivetix.core.androidlauncher.UpdateManager(),
                        new com.mivetix.core.androidlauncher.SessionManager(),
                        new com.mivetix.core.androidlauncher.TelemetryBridge(),
                        new com.mivetix.core.androidlauncher.DiagnosticsManager()));
        // Twelve ios parts, each new and reachable only through this bootstrap. Its iOSDiagnostics
        // is the ios class, distinct from the imported ioscompanion one.
        services.register(com.mivetix.core.ios.PlatformBootstrap.class,
                new com.mivetix.core.ios.PlatformBootstrap(
                        new com.mivetix.core.ios.LifecycleManager(),
                        new com.mivetix.core.ios.SecurityBridge(),
                        new com.mivetix.core.ios.StorageManager(),
                        new com.mivetix.core.ios.ConnectivityManager(),
                        new com.mivetix.core.ios.NotificationRouter(),
                        new com.mivetix.core.ios.DeviceCapabilityService(),
                        new com.mivetix.core.ios.BackgroundTaskScheduler(),
                        new com.mivetix.core.ios.DiagnosticsCollector(),
                        new com.mivetix.core.ios.PerformanceProfiler(),
                        new com.mivetix.core.ios.UpdateBridge(),
                        new com.mivetix.core.ios.CloudSyncAdapter(),
                        new com.mivetix.core.ios.iOSDiagnostics()));
        // Same layout of twelve parts as the ios bootstrap, but built from the steamdeck package's
        // own classes. The two bootstraps are separate keys and objects.
        services.register(com.mivetix.core.steamdeck.PlatformBootstrap.class,
                new com.mivetix.core.steamdeck.PlatformBootstrap(
                        new com.mivetix.core.steamdeck.LifecycleManager(),
                        new com.mivetix.core.steamdeck.SecurityBridge(),
                        new com.mivetix.core.steamdeck.StorageManager(),
                        new com.mivetix.core.steamdeck.ConnectivityManager(),
                        new com.mivetix.core.steamdeck.NotificationRouter(),
                        new com.mivetix.core.steamdeck.DeviceCapabilityService(),
                        new com.mivetix.core.steamdeck.BackgroundTaskScheduler(),
                        new com.mivetix.core.steamdeck.DiagnosticsCollector(),
                        new com.mivetix.core.steamdeck.PerformanceProfiler(),
                        new com.mivetix.core.steamdeck.UpdateBridge(),
                        new com.mivetix.core.steamdeck.CloudSyncAdapter(),
                        new com.mivetix.core.steamdeck.SteamDeckDiagnostics()));
        // The Windows and Linux services take no arguments and share nothing with the platform
        // layers above.
        services.register(com.mivetix.core.windows.WindowsPlatformService.class,
                new com.mivetix.core.windows.WindowsPlatformService());
        services.register(com.mivetix.core.linux.LinuxPlatformService.class,
                new com.mivetix.core.linux.LinuxPlatformService());
        // The native library resolver and runtime selector are standalone. The platform detector
        // below is not given either of them.
        services.register(com.mivetix.core.arm.NativeLibraryResolver.class,
                new com.mivetix.core.arm.NativeLibraryResolver());
        services.register(com.mivetix.core.arm.RuntimeSelector.class, new com.mivetix.core.arm.RuntimeSelector());
        // The capability registry and binary resolver are created inline for the detector and are
        // not registered themselves.
        services.register(com.mivetix.core.arm.ArmPlatformDetector.class,
                new com.mivetix.core.arm.ArmPlatformDetector(new com.mivetix.core.arm.CapabilityRegistry(),
                        new com.mivetix.core.arm.BinaryResolver()));
        // The architecture validator is built alone and holds no reference to the detector.
        services.register(com.mivetix.core.arm.ArchitectureValidator.class,
                new com.mivetix.core.arm.ArchitectureValidator());
        // The ten crossplatformui components from here down are registered individually, each with
        // no arguments, so none is wired to another here.
        services.register(com.mivetix.core.crossplatformui.MarketplaceBrowserUI.class,
                new com.mivetix.core.crossplatformui.MarketplaceBrowserUI());
        services.register(com.mivetix.core.crossplatformui.CloudSyncStatusUI.class,
                new com.mivetix.core.crossplatformui.CloudSyncStatusUI());
        services.register(com.mivetix.core.crossplatformui.CommandPalette.class,
                new com.mivetix.core.crossplatformui.CommandPalette());
        services.register(com.mivetix.core.crossplatformui.NotificationCenterUI.class,
                new com.mivetix.core.crossplatformui.NotificationCenterUI());
        services.register(com.mivetix.core.crossplatformui.ThemeEngine.class,
                new com.mivetix.core.crossplatformui.ThemeEngine());
        services.register(com.mivetix.core.crossplatformui.SettingsPageRenderer.class,
                new com.mivetix.core.crossplatformui.SettingsPageRenderer());
        services.register(com.mivetix.core.crossplatformui.DialogFramework.class,
                new com.mivetix.core.crossplatformui.DialogFramework());
        services.register(com.mivetix.core.crossplatformui.SearchComponents.class,
                new com.mivetix.core.crossplatformui.SearchComponents());
        services.register(com.mivetix.core.crossplatformui.UIDiagnostics.class,
                new com.mivetix.core.crossplatformui.UIDiagnostics());
        services.register(com.mivetix.core.crossplatformui.NavigationShell.class,
                new com.mivetix.core.crossplatformui.NavigationShell());
        // Conflicts are found among the changes waiting in the sync queue, so both get the same one.
        com.mivetix.core.crossdevice.SyncQueue crossDeviceQueue = new com.mivetix.core.crossdevice.SyncQueue();
        // Besides the conflict resolver, the shared sync queue is passed again as the manager's
        // eighth argument. Both therefore hold one queue object, and the other seven parts are
        // new.
        services.register(com.mivetix.core.crossdevice.CrossDeviceSyncManager.class,
                new com.mivetix.core.crossdevice.CrossDeviceSyncManager(
                        new com.mivetix.core.crossdevice.DeviceRegistry(),
                        new com.mivetix.core.crossdevice.ProfileResolver(),
                        new com.mivetix.core.crossdevice.ConflictResolver(crossDeviceQueue),
                        new com.mivetix.core.crossdevice.SessionManager(),
                        new com.mivetix.core.crossdevice.NotificationBridge(),
                        new com.mivetix.core.crossdevice.VersionManager(),
                        new com.mivetix.core.crossdevice.PlatformAdapter(),
                        crossDeviceQueue,
                        new com.mivetix.core.crossdevice.CrossDeviceDiagnostics()));
        // The final registration. Its five LAN parts are new, and the lan SessionManager is
        // another class of that name, keyed apart from the rest.
        services.register(com.mivetix.core.lan.LANManager.class,
                new com.mivetix.core.lan.LANManager(
                        new com.mivetix.core.lan.DeviceDiscoveryService(),
                        new com.mivetix.core.lan.SessionManager(),
                        new com.mivetix.core.lan.FileSyncService(),
                        new com.mivetix.core.lan.LANSecurityService(),
                        new com.mivetix.core.lan.LANDiagnostics()));
    }
}
