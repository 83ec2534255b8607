/*
 * Holds named design tokens mapped to colour strings, seeded with the dark palette, plus a current
 * theme name. Token lookups and colour resolution read only the token map. setTheme changes just
 * the name and leaves the tokens as they are.
 */
package com.mivetix.core.crossplatformui;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ThemeEngine {

    private static final Logger log = LoggerFactory.getLogger(ThemeEngine.class);

    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /**
     * Starts as "dark", the palette the constructor seeds.
     */
    private volatile String currentTheme = "dark";

    public ThemeEngine() {
        // Dark theme defaults
        tokens.put("background.primary", "#1a1a2e");
        tokens.put("background.secondary", "#16213e");
        tokens.put("text.primary", "#ffffff");
        tokens.put("text.secondary", "#a0a0b0");
        tokens.put("accent.primary", "#e94560");
        tokens.put("accent.secondary", "#0f3460");
        tokens.put("border", "#2a2a4a");
        tokens.put("success", "#4caf50");
        tokens.put("warning", "#ff9800");
        tokens.put("error", "#f44336");
    }

    public void setTheme(String themeId) {
        if (themeId == null) {
            log.warn("Attempted to set theme to null");
            return;
        }
        // Any non-null id is accepted, not only those listed by getAvailableThemes.
        this.currentTheme = themeId;
        log.info("Set theme to: {}", themeId);
    }

    public String getTheme() {
        return currentTheme;
    }

    public List<String> getAvailableThemes() {
        return List.of("dark", "light", "midnight", "high_contrast", "pastel");
    }

    public String getToken(String tokenName) {
        if (tokenName == null) {
            return null;
        }
        return tokens.get(tokenName);
    }

    /**
     * Can add a new token or overwrite a seeded one, and resolveColor sees the change at once.
     */
    public void setToken(String tokenName, String value) {
        if (tokenName == null || value == null) {
            log.warn("Attempted to set token with null arguments");
            return;
        }
        tokens.put(tokenName, value);
        log.info("Set token: {} = {}", tokenName, value);
    }

    /**
     * Resolution order is token lookup, then a literal colour, then the black fallback. For
     * example, "accent.primary" yields its seeded value, "#123456" comes back unchanged, and
     * "primary" gives "#000000".
     */
    public String resolveColor(String colorToken) {
        if (colorToken == null) {
            return "#000000";
        }
        String color = tokens.get(colorToken);
        if (color != null) {
            return color;
        }
        // If it looks like a hex color, return as-is
        if (colorToken.startsWith("#")) {
            return colorToken;
        }
        return "#000000";
    }

    public Map<String, String> getDesignTokens() {
        // Returns an immutable snapshot of the current tokens.
        return Map.copyOf(tokens);
    }
}
