/*
 * Holds one instance each of six building managers, handed in through the constructor and returned
 * unchanged by the accessors, and keeps a separate on/off flag per tool name. The tool flags are
 * not linked to the managers: enabling or disabling a tool only writes the map and logs, and
 * nothing in the class reads or changes a manager's state.
 */
package com.mivetix.core.building;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Top-level manager for the Building Toolkit.
 * Coordinates Blueprint Manager, Project Manager, Material Manager,
 * Selection Manager, Placement Assist, and Build Progress Tracker.
 */
public class BuildingToolkitManager {
    private static final Logger log = LoggerFactory.getLogger(BuildingToolkitManager.class);

    private final BlueprintManager blueprintManager;
    private final ProjectManager projectManager;
    private final MaterialManager materialManager;
    private final SelectionManager selectionManager;
    private final PlacementAssistManager placementAssistManager;
    private final BuildProgressTracker progressTracker;
    /**
     * Tools never enabled or disabled read as off. ConcurrentHashMap rejects null keys, so a null
     * tool name throws NullPointerException.
     */
    private final Map<String, Boolean> toolStates = new ConcurrentHashMap<>();

    /**
     * The managers are stored as given, so every holder of these instances sees the same state as
     * the accessors return.
     */
    public BuildingToolkitManager(BlueprintManager blueprintManager,
                                  ProjectManager projectManager,
                                  MaterialManager materialManager,
                                  SelectionManager selectionManager,
                                  PlacementAssistManager placementAssistManager,
                                  BuildProgressTracker progressTracker) {
        this.blueprintManager = blueprintManager;
        this.projectManager = projectManager;
        this.materialManager = materialManager;
        this.selectionManager = selectionManager;
        this.placementAssistManager = placementAssistManager;
        this.progressTracker = progressTracker;
    }

    public void enableTool(String toolName) {
        // Writing true replaces any earlier value, so repeated calls change nothing and the last
        // enable or disable wins.
        toolStates.put(toolName, true);
        log.info("Tool enabled: {}", toolName);
    }

    public void disableTool(String toolName) {
        toolStates.put(toolName, false);
        log.info("Tool disabled: {}", toolName);
    }

    public boolean isToolEnabled(String toolName) {
        return toolStates.getOrDefault(toolName, false);
    }

    public BlueprintManager blueprintManager() { return blueprintManager; }
    public ProjectManager projectManager() { return projectManager; }
    public MaterialManager materialManager() { return materialManager; }
    public SelectionManager selectionManager() { return selectionManager; }
    public PlacementAssistManager placementAssistManager() { return placementAssistManager; }
    public BuildProgressTracker progressTracker() { return progressTracker; }
}
