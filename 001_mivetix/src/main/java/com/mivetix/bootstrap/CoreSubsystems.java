package com.mivetix.bootstrap;

import com.mivetix.api.service.ServiceContainer;
import com.mivetix.core.accounts.DeviceManager;
import com.mivetix.core.accounts.IdentityManager;
import com.mivetix.core.accounts.PreferenceManager;
import com.mivetix.core.accounts.SessionManager;
import com.mivetix.core.accounts.SyncManager;
import com.mivetix.core.capes.CapeAnimationManager;
import com.mivetix.core.capes.CapeDiagnostics;
import com.mivetix.core.capes.CapeRegistry;
import com.mivetix.core.capes.CapeRenderer;
import com.mivetix.core.config.MigrationEngine;
import com.mivetix.core.config.MigrationValidator;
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
import com.mivetix.core.module.ModuleLoader;
import com.mivetix.core.security.CoreSecurityProvider;
import com.mivetix.core.security.IntegrityChecker;
import com.mivetix.core.security.SecurityAuditLog;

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
        services.register(SyncManager.class, new SyncManager(new PreferenceManager()));
        services.register(DeviceManager.class, new DeviceManager());
        services.register(SessionManager.class, new SessionManager());
        services.register(IdentityManager.class, new IdentityManager());
        services.register(CapeRenderer.class, new CapeRenderer());
        services.register(CapeAnimationManager.class, new CapeAnimationManager());
        services.register(CapeRegistry.class, new CapeRegistry());
        services.register(CapeDiagnostics.class, new CapeDiagnostics());
        services.register(CoreSecurityProvider.class, new CoreSecurityProvider());
        services.register(IntegrityChecker.class, new IntegrityChecker());
        services.register(SecurityAuditLog.class, new SecurityAuditLog());
        services.register(CompanionManager.class, new CompanionManager(new AccountController(),
                new ProjectSyncManager(), new NotificationManager(), new RemoteActionManager(),
                new MarketplaceClient(new AppStore()), new OfflineCache(), new AnalyticsBridge(),
                new iOSDiagnostics()));
    }
}
