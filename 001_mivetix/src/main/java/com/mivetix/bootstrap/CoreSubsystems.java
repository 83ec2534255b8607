package com.mivetix.bootstrap;

import com.mivetix.api.service.ServiceContainer;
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
import com.mivetix.core.building.BlueprintManager;
import com.mivetix.core.building.BlueprintRenderer;
import com.mivetix.core.building.BuildProgressTracker;
import com.mivetix.core.building.BuildingToolkitManager;
import com.mivetix.core.building.MaterialManager;
import com.mivetix.core.building.PlacementAssistManager;
import com.mivetix.core.building.SelectionManager;
import com.mivetix.core.cicd.ArtifactSigner;
import com.mivetix.core.cicd.BuildRunner;
import com.mivetix.core.cicd.CICDDiagnostics;
import com.mivetix.core.cicd.CICDManager;
import com.mivetix.core.cicd.EnvironmentPromoter;
import com.mivetix.core.cicd.PipelineExecutor;
import com.mivetix.core.config.MigrationEngine;
import com.mivetix.core.config.MigrationValidator;
import com.mivetix.core.copyright.CopyrightClaimManager;
import com.mivetix.core.copyright.CopyrightDiagnostics;
import com.mivetix.core.copyright.LicenseRegistry;
import com.mivetix.core.copyright.SBOMGenerator;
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
import com.mivetix.core.governance.GovernanceManager;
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
import com.mivetix.core.module.ModuleLoader;
import com.mivetix.core.partner.CampaignManager;
import com.mivetix.core.partner.ContractManager;
import com.mivetix.core.partner.PartnerDiagnostics;
import com.mivetix.core.partner.PartnerProgramManager;
import com.mivetix.core.partner.PartnerRegistry;
import com.mivetix.core.pluginmarketplace.SecurityScanner;
import com.mivetix.core.publicapi.PublicAPIManager;
import com.mivetix.core.repair.RollbackCoordinator;
import com.mivetix.core.repair.SafeModeLauncher;
import com.mivetix.core.repair.SnapshotManager;
import com.mivetix.core.research.ResearchManager;
import com.mivetix.core.resourcepackstudio.ResourcePackStudioManager;
import com.mivetix.core.sampleprojects.BuildValidator;
import com.mivetix.core.sampleprojects.ProjectRepository;
import com.mivetix.core.sampleprojects.SampleProjectsDiagnostics;
import com.mivetix.core.sampleprojects.SampleProjectsManager;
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
import com.mivetix.core.worldintelligence.WorldIntelligenceManager;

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
        services.register(CreatorPortalManager.class, new CreatorPortalManager(
                new com.mivetix.core.creatorportal.ProjectManager(), new ReleaseManager(), new AssetManager(),
                new CreatorAnalytics(), new CreatorDiagnostics()));
        services.register(AutomationService.class, new AutomationService());
        services.register(CreatorManager.class, new CreatorManager(new CreatorStore()));
        ProjectRepository sampleRepository = new ProjectRepository();
        services.register(SampleProjectsManager.class, new SampleProjectsManager(sampleRepository,
                new BuildValidator(sampleRepository), new SampleProjectsDiagnostics()));
        AssignmentService assignmentService = new AssignmentService();
        services.register(EducationManager.class, new EducationManager(new ClassroomService(), assignmentService,
                new ProgressTracker(assignmentService), new EducationDiagnostics()));
        DocumentRepository documentRepository = new DocumentRepository();
        services.register(DocumentationManager.class, new DocumentationManager(documentRepository,
                new ReviewWorkflow(), new PublishingPipeline(documentRepository), new DocumentationDiagnostics()));
        services.register(CopyrightDiagnostics.class, new CopyrightDiagnostics());
        services.register(LicenseRegistry.class, new LicenseRegistry());
        services.register(SBOMGenerator.class, new SBOMGenerator());
        services.register(CopyrightClaimManager.class, new CopyrightClaimManager());
        services.register(ResourcePackStudioManager.class, new ResourcePackStudioManager());
        services.register(BuildingToolkitManager.class, new BuildingToolkitManager(new BlueprintManager(),
                new com.mivetix.core.building.ProjectManager(), new MaterialManager(), new SelectionManager(),
                new PlacementAssistManager(), new BuildProgressTracker()));
        services.register(BlueprintRenderer.class, new BlueprintRenderer());
        services.register(CircuitValidator.class, new CircuitValidator());
        services.register(RedstoneEngineerManager.class, new RedstoneEngineerManager(new CircuitManager(),
                new LogicAnalyzer(), new SimulationManager(), new Optimizer(), new KnowledgeManager(),
                new BlueprintExporter()));
        services.register(WorldIntelligenceManager.class, new WorldIntelligenceManager());
        services.register(ResearchManager.class, new ResearchManager());
        services.register(ExperimentalLabManager.class, new ExperimentalLabManager(new ExperimentRegistry(),
                new FeatureFlagService(), new MetricsCollector(), new FeedbackCollector(), new LabDiagnostics()));
        services.register(GovernanceManager.class, new GovernanceManager());
        services.register(com.mivetix.core.migrationtools.MigrationManager.class,
                new com.mivetix.core.migrationtools.MigrationManager(
                        new com.mivetix.core.migrationtools.MigrationEngine(), new CompatibilityAnalyzer(),
                        new DataTransformer(), new VerificationEngine(), new MigrationDiagnostics()));
        // Rollbacks restore the snapshots the snapshot manager keeps.
        SnapshotManager snapshots = new SnapshotManager();
        services.register(SnapshotManager.class, snapshots);
        services.register(RollbackCoordinator.class, new RollbackCoordinator(snapshots));
        services.register(SafeModeLauncher.class, new SafeModeLauncher(core.moduleManager()));
        // Dependencies and updates read the installed mods from the registry.
        ModRegistry modRegistry = new ModRegistry();
        services.register(ModRegistry.class, modRegistry);
        services.register(ConflictAnalyzer.class, new ConflictAnalyzer());
        services.register(com.mivetix.core.mod.UpdateManager.class,
                new com.mivetix.core.mod.UpdateManager(modRegistry));
        services.register(ModDiagnostics.class, new ModDiagnostics());
        services.register(com.mivetix.core.mod.DependencyResolver.class,
                new com.mivetix.core.mod.DependencyResolver(modRegistry));
        services.register(com.mivetix.core.mod.CompatibilityManager.class,
                new com.mivetix.core.mod.CompatibilityManager());
        services.register(CompatManager.class, new CompatManager(new CompatStore()));
        // The pipeline runs its stages on the same build runner as the manager.
        BuildRunner buildRunner = new BuildRunner();
        services.register(CICDManager.class, new CICDManager(new PipelineExecutor(buildRunner), buildRunner,
                new ArtifactSigner(), new EnvironmentPromoter(), new CICDDiagnostics()));
        services.register(SandboxEnvironment.class, new SandboxEnvironment());
        services.register(DevToolkit.class, new DevToolkit(new SdkManager(), new ValidationService(),
                new ProfilerService(), new DocGenerator()));
        services.register(PublicAPIManager.class, new PublicAPIManager());
        services.register(ExpansionManager.class, new ExpansionManager());
    }
}
