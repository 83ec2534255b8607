/*
 * Builds one instance of each of the studio's six components in its constructor and exposes them
 * through accessors. It forwards no calls itself, so callers work with each component directly,
 * and all of them share this manager's lifetime. Nothing links the components: a project id
 * created in ProjectManager is not checked by the merge, preview or export managers.
 */
package com.mivetix.core.resourcepackstudio;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

public class ResourcePackStudioManager {
    private static final Logger log = LoggerFactory.getLogger(ResourcePackStudioManager.class);
    private final ProjectManager projectManager;
    private final AssetBrowser assetBrowser;
    private final MergeManager mergeManager;
    private final PreviewManager previewManager;
    private final ExportManager exportManager;
    private final StudioDiagnostics diagnostics;

    /**
     * All six are built with no arguments, and each accessor returns the same instance every time.
     */
    public ResourcePackStudioManager() {
        this.projectManager = new ProjectManager();
        this.assetBrowser = new AssetBrowser();
        this.mergeManager = new MergeManager();
        this.previewManager = new PreviewManager();
        this.exportManager = new ExportManager();
        this.diagnostics = new StudioDiagnostics();
        log.info("ResourcePackStudioManager initialized");
    }

    public ProjectManager projectManager() { return projectManager; }
    public AssetBrowser assetBrowser() { return assetBrowser; }
    public MergeManager mergeManager() { return mergeManager; }
    public PreviewManager previewManager() { return previewManager; }
    public ExportManager exportManager() { return exportManager; }
    public StudioDiagnostics diagnostics() { return diagnostics; }
}
