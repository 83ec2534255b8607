/*
 * Immutable entry for one file a template writes: its path relative to the output directory (which
 * may hold brace placeholders), its text, a binary flag and a human-readable description.
 */
package com.mivetix.modules.creator.template;

public class TemplateFile {
    private final String relativePath;
    private final String content;
    private final boolean isBinary;
    private final String description;
    
    public TemplateFile(String relativePath, String content, boolean isBinary, String description) {
        this.relativePath = relativePath;
        this.content = content;
        this.isBinary = isBinary;
        this.description = description;
    }
    
    public String relativePath() { return relativePath; }
    public String content() { return content; }
    public boolean isBinary() { return isBinary; }
    public String description() { return description; }
}
