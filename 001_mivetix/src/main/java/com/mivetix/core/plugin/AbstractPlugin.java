/*
 * Base class for plugins that set the protected metadata field. id, name and version are all read
 * through metadata(), so a subclass must set the field before any of them is called; category is
 * OTHER unless a subclass overrides it.
 */
package com.mivetix.core.plugin;

import com.mivetix.api.module.ModuleCategory;
import com.mivetix.api.plugin.Plugin;
import com.mivetix.api.plugin.PluginMetadata;

public abstract class AbstractPlugin implements Plugin {
    protected PluginMetadata metadata;

    @Override
    public PluginMetadata metadata() { return metadata; }

    @Override
    public String id() { return metadata().id(); }

    @Override
    public String name() { return metadata().name(); }

    @Override
    public String version() { return metadata().version().toString(); }

    @Override
    public ModuleCategory category() { return ModuleCategory.OTHER; }
}
