/*
 * Bundles the SDK manager, validation service, profiler and documentation generator passed in by
 * the caller, and exposes each through an accessor. initialize registers three built-in SDK
 * modules on the shared SdkManager, each at version 1.0.0. createDebugSession builds a new
 * DebugSession on each call and keeps no reference to it.
 */
package com.mivetix.core.developer;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

/**
 * 开发者工具包实现。
 *
 * 提供调试会话创建、SDK模块注册及各开发服务访问的工具集。
 *
 */
public class DevToolkit {

    private static final Logger log = LoggerFactory.getLogger(DevToolkit.class);

    private final SdkManager sdkManager;
    private final ValidationService validationService;
    private final ProfilerService profilerService;
    private final DocGenerator docGenerator;
    /**
     * Starts true and is only stored and returned here. Volatile makes a write from
     * setProductionIsolation visible to other threads.
     */
    private volatile boolean productionIsolation = true;

    public DevToolkit(SdkManager sdkManager,
                      ValidationService validationService,
                      ProfilerService profilerService,
                      DocGenerator docGenerator) {
        this.sdkManager = sdkManager;
        this.validationService = validationService;
        this.profilerService = profilerService;
        this.docGenerator = docGenerator;
    }

    /** 初始化工具包 */
    public void initialize() {
        // registerModule replaces any module with the same name, so calling initialize twice still
        // leaves these three modules rather than six.
        sdkManager.registerModule("core", "1.0.0", "Core SDK module with base APIs");
        sdkManager.registerModule("ui", "1.0.0", "UI extension SDK module");
        sdkManager.registerModule("performance", "1.0.0", "Performance profiling SDK");
        // The count includes modules registered before initialize; for example, one earlier module
        // under another name gives 4.
        log.info("DevToolkit initialized with {} modules", sdkManager.moduleCount());
    }

    /** 创建调试会话 */
    public DebugSession createDebugSession(String target) {
        // The session starts INACTIVE, so the caller must call start on it.
        DebugSession session = new DebugSession(target);
        log.info("Created debug session for target: {}", target);
        return session;
    }

    /** 获取SDK管理器 */
    public SdkManager sdkManager() { return sdkManager; }

    /** 获取验证服务 */
    public ValidationService validationService() { return validationService; }

    /** 获取性能分析服务 */
    public ProfilerService profilerService() { return profilerService; }

    /** 获取文档生成器 */
    public DocGenerator docGenerator() { return docGenerator; }

    /** 是否隔离生产环境 */
    public boolean productionIsolation() { return productionIsolation; }

    /** 设置生产环境隔离 */
    public void setProductionIsolation(boolean productionIsolation) {
        this.productionIsolation = productionIsolation;
    }
}
