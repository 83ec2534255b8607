package com.mivetix.core.update;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InstallationEngine {

    private static final Logger log = LoggerFactory.getLogger(InstallationEngine.class);

    public enum InstallState { STAGING, INSTALLING, ACTIVE, FAILED, ROLLED_BACK }

    private final Map<String, InstallState> installations = new ConcurrentHashMap<>();

    public boolean install(UpdateComponent component) {
        String id = component.id();
        installations.put(id, InstallState.STAGING);
        log.info("Staging installation: {}", component.name());

        installations.put(id, InstallState.INSTALLING);
        log.info("Installing: {}", component.name());

        boolean success = performInstall(component);

        if (success) {
            installations.put(id, InstallState.ACTIVE);
            log.info("Installation active: {}", component.name());
            return true;
        } else {
            installations.put(id, InstallState.FAILED);
            log.warn("Installation failed: {}", component.name());
            return false;
        }
    }

    public boolean rollback(String componentId) {
        InstallState state = installations.get(componentId);
        if (state != null && state != InstallState.ROLLED_BACK) {
            installations.put(componentId, InstallState.ROLLED_BACK);
            log.info("Rolled back installation: {}", componentId);
            return true;
        }
        return false;
    }

    public InstallState state(String componentId) {
        return installations.get(componentId);
    }

    private boolean performInstall(UpdateComponent component) {
        return component.integrityHash() != null;
    }
}
