package com.mivetix.modules.sdk;

import com.mivetix.api.ui.Component;
import com.mivetix.api.ui.Screen;
import com.mivetix.api.ui.Theme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Provides ways for modules to create custom UI elements including screens,
 * HUD elements, components, themes, and dock panels.
 */
public class UiExtensionPoint {

    private final Map<String, Supplier<Screen>> screenProviders = new ConcurrentHashMap<>();
    private final Map<String, Supplier<Component>> hudElementProviders = new ConcurrentHashMap<>();
    private final Map<String, Function<Screen, Component>> componentProviders = new ConcurrentHashMap<>();
    private final Map<String, Supplier<Component>> dockPanelProviders = new ConcurrentHashMap<>();
    /**
     * Themes are kept in a list, not keyed by ID. Registering the same theme or ID twice keeps
     * both entries, in registration order.
     */
    private final List<Theme> registeredThemes = new ArrayList<>();

    /**
     * Registers a screen provider under the given ID.
     *
     * @param id             The screen ID
     * @param screenProvider The supplier that creates the screen
     */
    public void registerScreen(String id, Supplier<Screen> screenProvider) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Screen ID must not be null or blank");
        }
        if (screenProvider == null) {
            throw new IllegalArgumentException("Screen provider must not be null");
        }
        // A second registration under an existing ID replaces the earlier provider without any
        // error, so the last registration wins. The other register methods behave the same way.
        this.screenProviders.put(id, screenProvider);
    }

    /**
     * Registers a HUD element provider with an auto-generated ID.
     *
     * @param elementProvider The supplier that creates the HUD component
     */
    public void registerHudElement(Supplier<Component> elementProvider) {
        if (elementProvider == null) {
            throw new IllegalArgumentException("HUD element provider must not be null");
        }
        // The generated ID starts at the current entry count, so with two HUD providers stored the
        // next one gets "hud_2" unless that ID is taken, in which case the number is increased
        // until a free one is found. The method returns nothing, so a caller can only find that ID
        // through getRegisteredHudElements.
        int n = hudElementProviders.size();
        while (this.hudElementProviders.putIfAbsent("hud_" + n, elementProvider) != null) {
            n++;
        }
    }

    /**
     * Registers a HUD element provider with a specific ID.
     *
     * @param id              The HUD element ID
     * @param elementProvider The supplier that creates the HUD component
     */
    public void registerHudElement(String id, Supplier<Component> elementProvider) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("HUD element ID must not be null or blank");
        }
        if (elementProvider == null) {
            throw new IllegalArgumentException("HUD element provider must not be null");
        }
        this.hudElementProviders.put(id, elementProvider);
    }

    /**
     * Registers a component provider under the given ID.
     *
     * @param id                The component ID
     * @param componentProvider The function that creates the component from a screen
     */
    public void registerComponent(String id, Function<Screen, Component> componentProvider) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Component ID must not be null or blank");
        }
        if (componentProvider == null) {
            throw new IllegalArgumentException("Component provider must not be null");
        }
        this.componentProviders.put(id, componentProvider);
    }

    /**
     * Registers a custom theme.
     *
     * @param theme The theme to register
     */
    public void registerTheme(Theme theme) {
        if (theme == null) {
            throw new IllegalArgumentException("Theme must not be null");
        }
        // Themes are not checked for ID clashes with themes already in the list.
        this.registeredThemes.add(theme);
    }

    /**
     * Registers a dock panel provider under the given ID.
     *
     * @param id            The dock panel ID
     * @param panelProvider The supplier that creates the panel component
     */
    public void registerDockPanel(String id, Supplier<Component> panelProvider) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Dock panel ID must not be null or blank");
        }
        if (panelProvider == null) {
            throw new IllegalArgumentException("Dock panel provider must not be null");
        }
        this.dockPanelProviders.put(id, panelProvider);
    }

    /**
     * Gets all registered screen providers.
     *
     * @return A defensive copy of registered screen providers
     */
    public Map<String, Supplier<Screen>> getRegisteredScreens() {
        // This is a snapshot: later registrations do not appear in it, and editing it leaves the
        // registry unchanged. The supplier objects themselves are shared, not copied.
        return new HashMap<>(this.screenProviders);
    }

    /**
     * Creates a screen by its registered ID.
     *
     * @param id The screen ID
     * @return The created screen, or null if not registered
     */
    public Screen createScreen(String id) {
        // ConcurrentHashMap rejects null keys, so a null ID throws NullPointerException here
        // rather than returning null. An unknown ID returns null without invoking anything.
        Supplier<Screen> provider = this.screenProviders.get(id);
        if (provider == null) {
            return null;
        }
        // Whatever the supplier returns is passed through as is, including null.
        return provider.get();
    }

    /**
     * Gets all registered HUD element providers.
     *
     * @return A defensive copy of registered HUD element providers
     */
    public Map<String, Supplier<Component>> getRegisteredHudElements() {
        return new HashMap<>(this.hudElementProviders);
    }

    /**
     * Creates all registered HUD elements.
     *
     * @return A list of all created HUD components
     */
    public List<Component> createAllHudElements() {
        List<Component> elements = new ArrayList<>();
        // ConcurrentHashMap has no defined iteration order, so the returned list does not follow
        // registration order. A provider that returns null is left out, and one that throws aborts
        // the whole call with no partial list returned.
        for (Supplier<Component> provider : this.hudElementProviders.values()) {
            Component component = provider.get();
            if (component != null) {
                elements.add(component);
            }
        }
        return elements;
    }

    /**
     * Gets all registered component providers.
     *
     * @return A defensive copy of registered component providers
     */
    public Map<String, Function<Screen, Component>> getRegisteredComponents() {
        return new HashMap<>(this.componentProviders);
    }

    /**
     * Gets all registered themes.
     *
     * @return A defensive copy of the registered themes list
     */
    public List<Theme> getRegisteredThemes() {
        return new ArrayList<>(this.registeredThemes);
    }

    /**
     * Gets all registered dock panel providers.
     *
     * @return A defensive copy of registered dock panel providers
     */
    public Map<String, Supplier<Component>> getRegisteredDockPanels() {
        return new HashMap<>(this.dockPanelProviders);
    }

    /**
     * Creates a dock panel component by its registered ID.
     *
     * @param id The dock panel ID
     * @return The created panel component, or null if not registered
     */
    public Component createDockPanel(String id) {
        // Same lookup rules as createScreen: a null ID throws and an unknown ID yields null.
        Supplier<Component> provider = this.dockPanelProviders.get(id);
        if (provider == null) {
            return null;
        }
        return provider.get();
    }

    /**
     * Creates all registered dock panel components.
     *
     * @return A list of all created panel components
     */
    public List<Component> createAllDockPanels() {
        List<Component> panels = new ArrayList<>();
        // Same rules as the HUD loop: the order is unspecified, null results are skipped, and an
        // exception from any provider ends the call.
        for (Supplier<Component> provider : this.dockPanelProviders.values()) {
            Component panel = provider.get();
            if (panel != null) {
                panels.add(panel);
            }
        }
        return panels;
    }

    /**
     * Unregisters a screen provider.
     *
     * @param id The screen ID to unregister
     */
    public void unregisterScreen(String id) {
        // Removing an ID that is not registered does nothing. A null ID throws
        // NullPointerException from the concurrent map.
        this.screenProviders.remove(id);
    }

    /**
     * Unregisters a HUD element provider.
     *
     * @param id The HUD element ID to unregister
     */
    public void unregisterHudElement(String id) {
        this.hudElementProviders.remove(id);
    }

    /**
     * Unregisters a component provider.
     *
     * @param id The component ID to unregister
     */
    public void unregisterComponent(String id) {
        this.componentProviders.remove(id);
    }

    /**
     * Unregisters a dock panel provider.
     *
     * @param id The dock panel ID to unregister
     */
    public void unregisterDockPanel(String id) {
        this.dockPanelProviders.remove(id);
    }

    /**
     * Unregisters a theme by its ID.
     *
     * @param themeId The theme ID to unregister
     */
    public void unregisterTheme(String themeId) {
        // Every theme whose id equals themeId is removed, not just the first. Because themes can
        // repeat, one call may drop several entries.
        this.registeredThemes.removeIf(t -> t.id().equals(themeId));
    }

    /**
     * Clears all registered UI components.
     */
    public void clearAll() {
        this.screenProviders.clear();
        this.hudElementProviders.clear();
        this.componentProviders.clear();
        this.dockPanelProviders.clear();
        this.registeredThemes.clear();
    }

    /**
     * Gets the number of registered screens.
     *
     * @return The count of registered screen providers
     */
    public int registeredScreenCount() {
        return this.screenProviders.size();
    }

    /**
     * Gets the number of registered HUD elements.
     *
     * @return The count of registered HUD element providers
     */
    public int registeredHudElementCount() {
        return this.hudElementProviders.size();
    }

    /**
     * Gets the number of registered components.
     *
     * @return The count of registered component providers
     */
    public int registeredComponentCount() {
        return this.componentProviders.size();
    }

    /**
     * Gets the number of registered themes.
     *
     * @return The count of registered themes
     */
    public int registeredThemeCount() {
        return this.registeredThemes.size();
    }

    /**
     * Gets the number of registered dock panels.
     *
     * @return The count of registered dock panel providers
     */
    public int registeredDockPanelCount() {
        return this.dockPanelProviders.size();
    }

    /**
     * Generates SDK usage example for UI extension registration.
     *
     * @return Example code showing how to register UI extensions
     */
    public String generateSdkUsageExample() {
        // This only builds text and registers nothing.
        StringBuilder sb = new StringBuilder();
        sb.append("UiExtensionPoint ui = sdk.getUiExtensionPoint();\n\n");
        sb.append("ui.registerScreen(\"myScreen\", () -> new MyScreen());\n");
        sb.append("Screen myScreen = ui.createScreen(\"myScreen\");\n\n");
        sb.append("ui.registerHudElement(\"coords\", () -> new CoordinatesHud());\n");
        sb.append("List<Component> hudElements = ui.createAllHudElements();\n\n");
        sb.append("ui.registerComponent(\"myButton\", screen -> new MyButton(screen));\n\n");
        sb.append("ui.registerTheme(new MyDarkTheme());\n");
        sb.append("List<Theme> themes = ui.getRegisteredThemes();\n\n");
        sb.append("ui.registerDockPanel(\"myPanel\", () -> new MyPanel());\n");
        sb.append("Component panel = ui.createDockPanel(\"myPanel\");\n");
        return sb.toString();
    }
}
