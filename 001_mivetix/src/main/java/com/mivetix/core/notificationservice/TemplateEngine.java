/*
 * Keeps named text templates in memory and fills them by plain text substitution of {{key}}
 * placeholders. render returns an empty string for a null or unknown name, which callers must
 * treat as failure. Only renders that found a template are counted.
 */
package com.mivetix.core.notificationservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TemplateEngine {
    private static final Logger log = LoggerFactory.getLogger(TemplateEngine.class);
    private final Map<String, String> templates = new ConcurrentHashMap<>();
    private final AtomicInteger renderCount = new AtomicInteger();

    public void registerTemplate(String name, String templateContent) {
        if (name == null || templateContent == null) {
            log.warn("Cannot register template with null arguments");
            return;
        }
        // Registering an existing name overwrites its content.
        templates.put(name, templateContent);
        log.info("Registered template {}", name);
    }

    public String render(String templateName, Map<String, String> variables) {
        if (templateName == null) {
            log.warn("Cannot render null template name");
            return "";
        }
        String template = templates.get(templateName);
        if (template == null) {
            log.warn("Template {} not found", templateName);
            return "";
        }
        // The count is taken before substitution, so a render with null or empty variables still
        // counts.
        renderCount.incrementAndGet();
        String result = template;
        if (variables != null) {
            for (Map.Entry<String, String> entry : variables.entrySet()) {
                // Each key replaces every literal occurrence of {{key}}, with no escaping, and
                // placeholders with no matching key stay in the output. Example: "Code {{code}}"
                // with code=42 gives "Code 42".
                result = result.replace("{{" + entry.getKey() + "}}", entry.getValue());
            }
        }
        log.info("Rendered template {}", templateName);
        return result;
    }

    public String getTemplate(String name) {
        // Returns null both for a null name and for an unknown one.
        if (name == null) return null;
        return templates.get(name);
    }

    public void removeTemplate(String name) {
        if (name == null) return;
        templates.remove(name);
        log.info("Removed template {}", name);
    }

    public int templateCount() {
        return templates.size();
    }

    public int renderCount() {
        return renderCount.get();
    }
}
