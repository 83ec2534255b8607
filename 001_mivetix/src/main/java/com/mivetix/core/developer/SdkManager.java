/*
 * Registry of SDK modules keyed by name, each holding a name, version and description, plus a
 * separately settable overall SDK version string that starts at 1.0.0. Registering under an
 * existing name replaces the old module.
 */
package com.mivetix.core.developer;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SDK管理器实现。
 *
 * 提供版本管理/模块注册功能。
 *
 */
public class SdkManager {

    private static final Logger log = LoggerFactory.getLogger(SdkManager.class);

    private final Map<String, SdkModule> modules = new ConcurrentHashMap<>();
    private volatile String sdkVersion = "1.0.0";

    /** 注册SDK模块 */
    public SdkModule registerModule(String name, String version, String description) {
        SdkModule module = new SdkModule(name, version, description);
        modules.put(name, module);
        log.info("Registered SDK module: {} v{}", name, version);
        return module;
    }

    /** 获取SDK模块 */
    public Optional<SdkModule> getModule(String name) {
        // Optional.ofNullable turns a missing name into an empty Optional.
        return Optional.ofNullable(modules.get(name));
    }

    /** 获取所有已注册模块 */
    public Map<String, SdkModule> getAllModules() {
        return Map.copyOf(modules);
    }

    /** 卸载模块 */
    public boolean unregisterModule(String name) {
        // Returns true only when a module was actually removed, so repeating the call for the same
        // name returns false.
        SdkModule removed = modules.remove(name);
        if (removed != null) {
            log.info("Unregistered SDK module: {}", name);
            return true;
        }
        return false;
    }

    public String sdkVersion() { return sdkVersion; }
    public void setSdkVersion(String sdkVersion) { this.sdkVersion = sdkVersion; }
    /**
     * Size of the live map, so it reflects any registrations made up to the moment of the call.
     */
    public int moduleCount() { return modules.size(); }

    public record SdkModule(String name, String version, String description) {}
}
