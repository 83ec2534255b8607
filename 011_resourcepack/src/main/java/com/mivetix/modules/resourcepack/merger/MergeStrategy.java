package com.mivetix.modules.resourcepack.merger;

/**
 * Strategy for resolving conflicts during pack merge.
 */
public enum MergeStrategy {
    /**
     * OVERRIDE and KEEP_TOP resolve identically: both always keep the top entry.
     */
    OVERRIDE,
    KEEP_TOP,
    KEEP_BOTTOM,
    SMART_MERGE
}
