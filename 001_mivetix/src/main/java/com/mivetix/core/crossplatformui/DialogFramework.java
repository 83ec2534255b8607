/*
 * Opens dialogs by storing them under generated ids until they are dismissed, and answers at once
 * with a result that names the first button. No user input is awaited. isShowing stays true while
 * any dialog remains stored.
 */
package com.mivetix.core.crossplatformui;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DialogFramework {

    private static final Logger log = LoggerFactory.getLogger(DialogFramework.class);

    public record DialogResult(String id, String selectedButton, boolean dismissed) {}
    public record UIActiveDialog(String id, String type, String title, String message) {}

    private final Map<String, UIActiveDialog> activeDialogs = new ConcurrentHashMap<>();
    private final AtomicInteger idCounter = new AtomicInteger(0);

    public DialogResult showDialog(String type, String title, String message, List<String> buttons) {
        if (type == null || title == null) {
            log.warn("Attempted to show dialog with null arguments");
            // A null type or title yields an empty id with dismissed set to true, and nothing is
            // stored.
            return new DialogResult("", "", true);
        }
        // Ids start at "dialog_1". The counter rises only for calls that pass the null check.
        String id = "dialog_" + idCounter.incrementAndGet();
        if (buttons == null || buttons.isEmpty()) {
            // Missing or empty buttons default to a single "OK", so buttons.get(0) below always
            // has an element.
            buttons = List.of("OK");
        }
        activeDialogs.put(id, new UIActiveDialog(id, type, title, message));
        log.info("Showing dialog: {} ({}) - {}", id, type, title);
        return new DialogResult(id, buttons.get(0), false);
    }

    public void dismiss(String dialogId) {
        if (dialogId == null) {
            return;
        }
        // An unknown id changes nothing, but the dismissal is still logged.
        activeDialogs.remove(dialogId);
        log.info("Dismissed dialog: {}", dialogId);
    }

    public List<UIActiveDialog> getActiveDialogs() {
        return List.copyOf(activeDialogs.values());
    }

    public boolean isShowing() {
        return !activeDialogs.isEmpty();
    }
}
