/*
 * Keeps three string maps: page id to title, page id to category, and setting key to value.
 * Rendering a page looks up its title and builds a layout with two fixed sections. Settings are
 * stored and read independently of pages.
 */
package com.mivetix.core.crossplatformui;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class SettingsPageRenderer {

    private static final Logger log = LoggerFactory.getLogger(SettingsPageRenderer.class);

    public record PageLayout(String id, String title, Map<String, String> sections) {
        /**
         * The compact constructor replaces sections with an immutable copy, so later changes to
         * the caller's map do not reach the layout. Map.copyOf rejects a null map and null keys or
         * values.
         */
        public PageLayout {
            sections = Map.copyOf(sections);
        }
    }

    private final Map<String, String> pages = new ConcurrentHashMap<>();
    private final Map<String, String> pageCategories = new ConcurrentHashMap<>();
    private final Map<String, String> settings = new ConcurrentHashMap<>();

    public PageLayout renderPage(String pageId) {
        if (pageId == null) {
            return null;
        }
        // An unregistered id gives null, just as a null id does.
        String title = pages.get(pageId);
        if (title == null) {
            log.warn("Unknown page: {}", pageId);
            return null;
        }
        // Builds the "general" and "advanced" texts from the title; for example, title "Audio"
        // gives "General settings for Audio".
        Map<String, String> sections = new ConcurrentHashMap<>();
        sections.put("general", "General settings for " + title);
        sections.put("advanced", "Advanced settings for " + title);
        log.info("Rendered page: {} ({})", pageId, title);
        return new PageLayout(pageId, title, sections);
    }

    public List<String> getAvailablePages() {
        // Entries read "id: title" and are sorted as whole strings, so the order follows the id
        // first.
        return pages.entrySet().stream()
                .map(e -> e.getKey() + ": " + e.getValue())
                .sorted()
                .collect(Collectors.toUnmodifiableList());
    }

    public void registerPage(String id, String title, String category) {
        if (id == null || title == null) {
            log.warn("Attempted to register page with null arguments");
            return;
        }
        pages.put(id, title);
        if (category != null) {
            // The category is kept only when given, so pages without one have no entry here.
            pageCategories.put(id, category);
        }
        log.info("Registered page: {} ({}) in category {}", id, title, category);
    }

    public void setSetting(String key, String value) {
        if (key == null || value == null) {
            log.warn("Attempted to set setting with null arguments");
            return;
        }
        settings.put(key, value);
        log.info("Set setting: {} = {}", key, value);
    }

    public String getSetting(String key) {
        if (key == null) {
            return null;
        }
        return settings.get(key);
    }

    public Map<String, String> getAllSettings() {
        // Returns an immutable snapshot of the current settings.
        return Map.copyOf(settings);
    }
}
