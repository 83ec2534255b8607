package com.mivetix.bootstrap;

import com.mivetix.api.service.ServiceContainer;
import com.mivetix.core.cache.CacheDiagnostics;
import com.mivetix.core.cache.DistributedCache;
import com.mivetix.core.cache.ExpirationPolicy;
import com.mivetix.core.cache.InMemoryCache;
import com.mivetix.core.cache.InvalidationBus;
import com.mivetix.core.command.CommandExecutor;
import com.mivetix.core.command.CommandRegistry;
import com.mivetix.core.command.CommandShortcuts;
import com.mivetix.core.command.CommandUndoManager;
import com.mivetix.core.config.MigrationEngine;
import com.mivetix.core.config.MigrationValidator;
import com.mivetix.core.crash.CrashReporterImpl;
import com.mivetix.core.crash.WatchdogService;
import com.mivetix.core.di.ServiceCollection;
import com.mivetix.core.di.ServiceProvider;
import com.mivetix.core.diagnostics.HealthMonitor;
import com.mivetix.core.diagnostics.Tracer;
import com.mivetix.core.logging.LogBuffer;
import com.mivetix.core.logging.LogDiagnostics;
import com.mivetix.core.logging.LogDispatcher;
import com.mivetix.core.logging.LogManager;
import com.mivetix.core.logging.SinkManager;
import com.mivetix.core.module.ModuleLoader;
import com.mivetix.core.network.NetworkManager;
import com.mivetix.core.notification.NotificationCenter;
import com.mivetix.core.permission.PermissionSystemImpl;
import com.mivetix.core.persistence.PersistenceManager;
import com.mivetix.core.persistence.RecoveryCoordinator;
import com.mivetix.core.persistence.TransactionCoordinator;
import com.mivetix.core.resource.AssetValidator;
import com.mivetix.core.resource.DependencyGraph;
import com.mivetix.core.resource.DependencyResolver;
import com.mivetix.core.resource.FileResourceSource;
import com.mivetix.core.resource.ResourceCache;
import com.mivetix.core.resource.ResourceManagerImpl;
import com.mivetix.core.scripting.ScriptingManager;
import com.mivetix.core.serialization.CompressionManager;
import com.mivetix.core.serialization.EncryptionAdapter;
import com.mivetix.core.serialization.MigrationCoordinator;
import com.mivetix.core.serialization.SchemaManager;
import com.mivetix.core.serialization.SerializationManager;
import com.mivetix.core.serialization.SerializerResolver;
import com.mivetix.core.serialization.ValidationEngine;
import com.mivetix.core.sharedcore.AuthenticationClient;
import com.mivetix.core.sharedcore.CloudSyncClient;
import com.mivetix.core.sharedcore.ConfigurationFramework;
import com.mivetix.core.sharedcore.FeatureFlagSystem;
import com.mivetix.core.sharedcore.LocalizationEngine;
import com.mivetix.core.sharedcore.LoggingFramework;
import com.mivetix.core.sharedcore.MarketplaceClient;
import com.mivetix.core.sharedcore.NetworkingLayer;
import com.mivetix.core.sharedcore.SerializationLibrary;
import com.mivetix.core.sharedcore.Telemetry;
import com.mivetix.core.telemetry.MetricAggregator;
import com.mivetix.core.telemetry.PrivacyFilter;
import com.mivetix.core.telemetry.TelemetryConfig;
import com.mivetix.core.telemetry.TelemetryManager;
import com.mivetix.core.telemetry.TelemetryStore;
import com.mivetix.core.workflow.WorkflowEngine;
import com.mivetix.core.workflow.WorkflowStore;
import com.mivetix.core.workspace.WorkspaceManager;

import java.nio.file.Path;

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

        Path dir = MiveTix.getConfigDir();
        services.register(PermissionSystemImpl.class, new PermissionSystemImpl());
        services.register(CommandShortcuts.class, new CommandShortcuts());
        services.register(CommandUndoManager.class, new CommandUndoManager(
                new CommandExecutor(new CommandRegistry(), services.require(PermissionSystemImpl.class))));
        services.register(WatchdogService.class, new WatchdogService());
        services.register(CrashReporterImpl.class, new CrashReporterImpl());
        services.register(ServiceProvider.class, new ServiceProvider(new ServiceCollection()));
        services.register(HealthMonitor.class, new HealthMonitor());
        services.register(Tracer.class, new Tracer());
        services.register(NetworkManager.class, new NetworkManager());
        services.register(NotificationCenter.class, new NotificationCenter());
        services.register(TelemetryManager.class, new TelemetryManager(
                new TelemetryStore(), new TelemetryConfig(), new PrivacyFilter(), new MetricAggregator()));
        services.register(TransactionCoordinator.class, new TransactionCoordinator());
        services.register(RecoveryCoordinator.class, new RecoveryCoordinator());
        services.register(com.mivetix.core.persistence.SerializerRegistry.class,
                new com.mivetix.core.persistence.SerializerRegistry());
        services.register(PersistenceManager.class, new PersistenceManager(dir.resolve("data")));
        SinkManager sinks = new SinkManager();
        LogDiagnostics logDiagnostics = new LogDiagnostics();
        services.register(LogManager.class, new LogManager(sinks,
                new LogDispatcher(new LogBuffer(10_000), sinks, logDiagnostics), logDiagnostics));
        services.register(AssetValidator.class, new AssetValidator());
        services.register(ResourceManagerImpl.class, new ResourceManagerImpl(dir.resolve("resource-cache")));
        services.register(DependencyResolver.class, new DependencyResolver(new DependencyGraph()));
        services.register(com.mivetix.core.resource.CacheManager.class, new com.mivetix.core.resource.CacheManager());
        services.register(ResourceCache.class, new ResourceCache());
        services.register(FileResourceSource.class, new FileResourceSource("resources", dir.resolve("resources")));
        services.register(com.mivetix.core.cache.CacheManager.class, new com.mivetix.core.cache.CacheManager(
                new InMemoryCache(), new DistributedCache(), new ExpirationPolicy(), new InvalidationBus(),
                new CacheDiagnostics()));
        var serializers = new com.mivetix.core.serialization.SerializerRegistry();
        services.register(SerializationManager.class, new SerializationManager(serializers,
                new SerializerResolver(serializers), new SchemaManager(), new ValidationEngine(),
                new MigrationCoordinator(), new CompressionManager(), new EncryptionAdapter()));
        services.register(NetworkingLayer.class, new NetworkingLayer());
        services.register(ConfigurationFramework.class, new ConfigurationFramework());
        services.register(MarketplaceClient.class, new MarketplaceClient());
        services.register(LoggingFramework.class, new LoggingFramework());
        services.register(AuthenticationClient.class, new AuthenticationClient());
        services.register(LocalizationEngine.class, new LocalizationEngine());
        services.register(CloudSyncClient.class, new CloudSyncClient());
        services.register(Telemetry.class, new Telemetry());
        services.register(SerializationLibrary.class, new SerializationLibrary());
        services.register(FeatureFlagSystem.class, new FeatureFlagSystem());
        services.register(WorkflowEngine.class, new WorkflowEngine(new WorkflowStore()));
        services.register(WorkspaceManager.class, new WorkspaceManager(dir.resolve("workspaces")));
        services.register(ScriptingManager.class, new ScriptingManager());
    }
}
