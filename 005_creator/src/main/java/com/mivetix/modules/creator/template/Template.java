package com.mivetix.modules.creator.template;

import java.util.List;

/**
 * A named project skeleton: the files ProjectTemplate.createFromTemplate writes, with their
 * placeholders.
 */
public record Template(String id, String name, String description, TemplateType type, List<TemplateFile> files) {

    public Template {
        files = List.copyOf(files);
    }
}
