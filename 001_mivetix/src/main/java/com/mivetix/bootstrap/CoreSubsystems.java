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
    }
}
