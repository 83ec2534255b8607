/*
 * Keeps browser-style back and forward stacks around a current route string. navigate pushes the
 * current route onto history and clears forward history. goBack and goForward move the current
 * route between the two stacks. Params are only logged, and the route registry is kept apart from
 * navigation.
 */
package com.mivetix.core.crossplatformui;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NavigationShell {

    private static final Logger log = LoggerFactory.getLogger(NavigationShell.class);

    private final CopyOnWriteArrayList<String> history = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<String> forwardHistory = new CopyOnWriteArrayList<>();
    private final Map<String, String> routeRegistry = new ConcurrentHashMap<>();
    /**
     * Empty means no route yet. An empty current route is never pushed onto history.
     */
    private String currentRoute = "";

    public void navigate(String route, Map<String, String> params) {
        if (route == null) {
            // A null route becomes empty, so the next navigate does not push it.
            route = "";
        }
        if (!currentRoute.isEmpty()) {
            history.add(currentRoute);
        }
        // Clear forward history on new navigation
        forwardHistory.clear();
        currentRoute = route;
        log.info("Navigated to: {} with params: {}", route, params);
    }

    public void goBack() {
        if (history.isEmpty()) {
            log.warn("Cannot go back: history is empty");
            return;
        }
        // Example: after navigating to a, b and c, history is [a, b]. goBack makes c the forward
        // entry and b current, leaving history [a].
        forwardHistory.add(currentRoute);
        currentRoute = history.remove(history.size() - 1);
        log.info("Navigated back to: {}", currentRoute);
    }

    public void goForward() {
        if (forwardHistory.isEmpty()) {
            log.warn("Cannot go forward: forward history is empty");
            return;
        }
        // Continuing the example, goForward pushes b back, so history is [a, b] and c is current
        // again.
        history.add(currentRoute);
        currentRoute = forwardHistory.remove(forwardHistory.size() - 1);
        log.info("Navigated forward to: {}", currentRoute);
    }

    public String getCurrentRoute() {
        return currentRoute;
    }

    public List<String> getHistory() {
        return List.copyOf(history);
    }

    public boolean canGoBack() {
        return !history.isEmpty();
    }

    public boolean canGoForward() {
        return !forwardHistory.isEmpty();
    }

    /**
     * The current route stays as it is; only the two stacks are emptied.
     */
    public void clearHistory() {
        history.clear();
        forwardHistory.clear();
        log.info("Cleared navigation history");
    }

    public void registerRoute(String name, String component) {
        if (name == null || component == null) {
            log.warn("Attempted to register route with null arguments");
            return;
        }
        routeRegistry.put(name, component);
        log.info("Registered route: {} -> {}", name, component);
    }
}
