/*
 * Bundles the plugin manager, event bus, service container and config manager passed to the
 * constructor behind one object. It also adds text helpers for plugin authors: fixed
 * documentation, a source template, a JSON manifest generator and a SHA-256 digest of the default
 * manifest. registerPlugin is the only method that acts on a collaborator, delegating registration
 * and then enabling by id. The manifest is built line by line through small private appenders that
 * escape each value. getManifestHash feeds an empty map through that same generator, so the digest
 * follows every default it uses.
 */
package com.mivetix.modules.sdk;

import com.mivetix.api.config.ConfigManager;
import com.mivetix.api.event.EventBus;
import com.mivetix.api.plugin.Plugin;
import com.mivetix.api.plugin.PluginManager;
import com.mivetix.api.service.ServiceContainer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;

/**
 * Facade for the Hero Client plugin development SDK.
 *
 * <p>Aggregates pluggable services, plugin management, event registration,
 * and configuration access into a developer-friendly interface.
 */
public class PluginSdk {

    /**
     * Returned by getApiVersion. It is kept separately from the version text inside SDK_DOCS and
     * the template, so changing one does not update the others.
     */
    private static final String API_VERSION = "1.0.0";

    /**
     * Constant text returned as is by getDocs; nothing in it is filled in at run time.
     */
    private static final String SDK_DOCS =
            "=== Hero Client Plugin SDK v1.0 ===\n\n" +
            "Overview:\n" +
            "The Hero Client SDK allows developers to create plugins that extend the client's functionality.\n" +
            "Plugins can register event listeners, provide UI components, access services, and manage configuration.\n\n" +
            "Getting Started:\n" +
            "1. Create a class implementing the Plugin interface or extending AbstractPlugin\n" +
            "2. Override id(), name(), version(), category(), and metadata()\n" +
            "3. Implement onEnable() to register event listeners and initialize your plugin\n" +
            "4. Implement onDisable() to clean up resources\n" +
            "5. Export your plugin as a JAR with plugin metadata\n\n" +
            "Key Interfaces:\n" +
            "- Plugin: Main plugin interface extending HeroModule\n" +
            "- EventBus: Subscribe to and fire events\n" +
            "- Config: Configuration storage and retrieval\n" +
            "- ServiceContainer: Service registry for dependency injection\n" +
            "- PluginManager: Plugin lifecycle management\n" +
            "- Scheduler: Task scheduling (tick, render, async)\n" +
            "- Screen/Component: UI creation interfaces\n\n" +
            "Event System:\n" +
            "Register listeners via EventBus using the register() method:\n" +
            "  eventBus.register(MyEvent.class, event -> { ... });\n" +
            "Events can be posted by any component:\n" +
            "  eventBus.post(new MyEvent());\n\n" +
            "Configuration:\n" +
            "Access config via the onConfig() lifecycle method:\n" +
            "  config.getBoolean(\"myKey\", false);\n" +
            "  config.set(\"myKey\", true);\n\n" +
            "Services:\n" +
            "Register and retrieve services through ServiceContainer:\n" +
            "  services.register(MyService.class, new MyService());\n" +
            "  MyService svc = services.require(MyService.class);\n\n" +
            "Plugin Metadata:\n" +
            "Each plugin must provide metadata including id, name, version, description,\n" +
            "authors, dependencies, optional dependencies, and supported versions.\n";

    /**
     * The four collaborators are stored as given, with no null checks, and the getters below
     * return them unchanged, so callers share the same instances.
     */
    private final PluginManager pluginManager;
    private final EventBus eventBus;
    private final ServiceContainer serviceContainer;
    private final ConfigManager configManager;

    public PluginSdk(PluginManager pluginManager, EventBus eventBus,
                     ServiceContainer serviceContainer, ConfigManager configManager) {
        this.pluginManager = pluginManager;
        this.eventBus = eventBus;
        this.serviceContainer = serviceContainer;
        this.configManager = configManager;
    }

    /**
     * Returns the current API version string.
     */
    public String getApiVersion() {
        return API_VERSION;
    }

    /**
     * Returns a plain-text documentation string describing the SDK's
     * public interfaces, concepts, and usage patterns.
     */
    public String getDocs() {
        return SDK_DOCS;
    }

    /**
     * Registers a plugin with the plugin manager and enables it.
     *
     * @param plugin the plugin to register
     */
    public void registerPlugin(Plugin plugin) {
        // Order matters: enable receives only the id, so it relies on the registration made just
        // before. If register throws, enable is not reached.
        pluginManager.register(plugin);
        pluginManager.enable(plugin.id());
    }

    /**
     * Returns the plugin manager for advanced plugin lifecycle operations.
     */
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /**
     * Returns the event bus for subscribing to and firing events.
     */
    public EventBus getEventBus() {
        return eventBus;
    }

    /**
     * Returns the service container for dependency injection and service lookup.
     */
    public ServiceContainer getServiceRegistry() {
        return serviceContainer;
    }

    /**
     * Returns the config manager for reading and writing plugin configuration.
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }

    /**
     * Returns a plugin template source as a string that developers can copy
     * into their project. The template follows SDK conventions for structure,
     * metadata, and lifecycle hooks.
     */
    public String getPluginTemplate() {
        // Plain text only, not compiled by this class. Its metadata() body passes thirteen
        // constructor arguments in a fixed order, so it must follow any change to PluginMetadata's
        // constructor.
        return "import com.mivetix.api.config.Config;\n" +
               "import com.mivetix.api.event.EventBus;\n" +
               "import com.mivetix.api.module.ModuleCategory;\n" +
               "import com.mivetix.api.plugin.Plugin;\n" +
               "import com.mivetix.api.plugin.PluginMetadata;\n" +
               "import com.mivetix.api.service.ServiceContainer;\n" +
               "import com.mivetix.common.util.Version;\n" +
               "import java.util.Set;\n\n" +
               "public class MyPlugin implements Plugin {\n\n" +
               "    @Override\n" +
               "    public String id() { return \"myplugin:example\"; }\n\n" +
               "    @Override\n" +
               "    public String name() { return \"My Plugin\"; }\n\n" +
               "    @Override\n" +
               "    public String version() { return \"0.1.0\"; }\n\n" +
               "    @Override\n" +
               "    public ModuleCategory category() { return ModuleCategory.OTHER; }\n\n" +
               "    @Override\n" +
               "    public String description() { return \"A plugin description\"; }\n\n" +
               "    @Override\n" +
               "    public String[] authors() { return new String[] { \"YourName\" }; }\n\n" +
               "    @Override\n" +
               "    public PluginMetadata metadata() {\n" +
               "        return new PluginMetadata(\n" +
               "            id(), name(), Version.parse(version()), description(),\n" +
               "            Set.of(\"YourName\"), Set.of(), Set.of(),\n" +
               "            \"MIT\", \"\", \"\", Version.ZERO, Set.of(), Set.of()\n" +
               "        );\n" +
               "    }\n\n" +
               "    @Override\n" +
               "    public void onConfig(Config config) {\n" +
               "        config.set(\"myKey\", \"defaultValue\");\n" +
               "    }\n\n" +
               "    @Override\n" +
               "    public void onServices(ServiceContainer services) {\n" +
               "    }\n\n" +
               "    @Override\n" +
               "    public void onEvents(EventBus eventBus) {\n" +
               "        eventBus.register(com.mivetix.api.event.Event.class, event -> {\n" +
               "        });\n" +
               "    }\n\n" +
               "    @Override\n" +
               "    public void onEnable() {\n" +
               "    }\n\n" +
               "    @Override\n" +
               "    public void onDisable() {\n" +
               "    }\n" +
               "}\n";
    }

    /**
     * Generates the plugin manifest JSON string ready for packaging into a
     * plugin JAR.
     *
     * @param pluginInfo key-value map with plugin metadata fields
     * @return JSON manifest string
     */
    public String generatePluginManifest(Map<String, Object> pluginInfo) {
        // Fields are written in a fixed order with mainClass last, because only appendLastField
        // omits the trailing comma. Any field appended after mainClass would leave a comma before
        // the closing brace.
        StringBuilder json = new StringBuilder();
        json.append("{\n");

        // Core fields
        appendField(json, "id", String.valueOf(pluginInfo.getOrDefault("id", "example.myplugin")), 1);
        // getOrDefault returns the default only for missing keys, so a key mapped to null reaches
        // String.valueOf and is written as the text null.
        appendField(json, "name", String.valueOf(pluginInfo.getOrDefault("name", "My Plugin")), 1);
        appendField(json, "version", String.valueOf(pluginInfo.getOrDefault("version", "0.1.0")), 1);
        appendField(json, "description", String.valueOf(pluginInfo.getOrDefault("description", "A Hero Client plugin")), 1);
        appendField(json, "license", String.valueOf(pluginInfo.getOrDefault("license", "MIT")), 1);
        appendField(json, "website", String.valueOf(pluginInfo.getOrDefault("website", "")), 1);
        appendField(json, "repository", String.valueOf(pluginInfo.getOrDefault("repository", "")), 1);
        // Every scalar value is written as a JSON string, so a number such as 2 in the map appears
        // as "2".
        appendField(json, "minHeroVersion", String.valueOf(pluginInfo.getOrDefault("minHeroVersion", "0.1.0")), 1);

        // Array fields
        appendArrayField(json, "authors", pluginInfo.getOrDefault("authors", "").toString(), 1);
        // Array values pass through toString, so a List prints as [a, b] and a String as a, b, and
        // appendArrayField reduces both to the same elements. A key mapped to null makes this
        // toString call throw NullPointerException.
        appendArrayField(json, "dependencies", pluginInfo.getOrDefault("dependencies", "").toString(), 1);
        appendArrayField(json, "optionalDependencies", pluginInfo.getOrDefault("optionalDependencies", "").toString(), 1);
        appendArrayField(json, "minecraftVersions", pluginInfo.getOrDefault("minecraftVersions", "").toString(), 1);
        // This is the only array field with a non-empty default; the comma string becomes three
        // elements.
        appendArrayField(json, "loaderTypes", pluginInfo.getOrDefault("loaderTypes", "fabric,forge,neoforge").toString(), 1);

        // Plugin entry point
        appendLastField(json, "mainClass", String.valueOf(pluginInfo.getOrDefault("mainClass", "com.example.MyPlugin")), 1);

        json.append("}\n");
        return json.toString();
    }

    /**
     * Returns a SHA-256 hash of the default plugin manifest for verification
     * purposes.
     */
    public String getManifestHash() {
        // Map.of() is empty, so every field takes its default. The digest therefore depends only
        // on those defaults and on the generator's formatting, and an edit to either changes it.
        String manifest = generatePluginManifest(Map.of());
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The encoding is fixed to UTF-8, so the bytes, and with them the digest, do not
            // depend on the platform charset.
            byte[] hash = digest.digest(manifest.getBytes(StandardCharsets.UTF_8));
            HexFormat hex = HexFormat.of();
            // HexFormat.of() gives lowercase hex with no delimiter, so the 32-byte digest becomes
            // a 64-character string.
            return hex.formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            // Reached only if the runtime provides no SHA-256 implementation; callers receive this
            // text instead of an exception.
            return "unknown";
        }
    }

    // ── Private helpers ───────────────────────────────────────────────────

    private void appendField(StringBuilder sb, String key, String value, int indent) {
        // Each indent level is two spaces, so indent 1 gives two leading spaces. The line ends in
        // a comma because generatePluginManifest writes another field after every appendField
        // call.
        String ind = "  ".repeat(indent);
        sb.append(ind).append("\"").append(key).append("\": \"")
          .append(escapeJson(value)).append("\",\n");
    }

    private void appendArrayField(StringBuilder sb, String key, String value, int indent) {
        String ind = "  ".repeat(indent);
        // Removes brackets and surrounding whitespace, keeping whitespace inside an element:
        // "[a b, c]" becomes "a b, c".
        String cleaned = value.replaceAll("[\\[\\]]", "").trim();
        // A missing key defaults to the empty string, and "[]" from an empty List also cleans to
        // empty. Both produce an empty JSON array rather than an array holding one empty string.
        if (cleaned.isEmpty()) {
            sb.append(ind).append("\"").append(key).append("\": [],\n");
            return;
        }
        // Splitting happens at every comma, so a comma inside an element starts a new element.
        // split drops trailing empty strings, so "a,b," gives two elements, while "a,,b" keeps an
        // empty middle one.
        String[] parts = cleaned.split(",");
        sb.append(ind).append("\"").append(key).append("\": [");
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) sb.append(", ");
            // Trimming removes the space after each comma, so "a, b" yields "a", "b"; escaping
            // happens after trimming.
            sb.append("\"").append(escapeJson(parts[i].trim())).append("\"");
        }
        sb.append("],\n");
    }

    private void appendLastField(StringBuilder sb, String key, String value, int indent) {
        String ind = "  ".repeat(indent);
        // Same as appendField except that no comma follows the value, because this writes the
        // final member before the closing brace.
        sb.append(ind).append("\"").append(key).append("\": \"")
          .append(escapeJson(value)).append("\"\n");
    }

    private String escapeJson(String s) {
        // Backslashes are doubled first; doing it later would also double the backslashes just
        // added for quotes and control characters. For example, a"b becomes a\"b. Only these five
        // characters are rewritten, and all others are copied as they are.
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }
}
