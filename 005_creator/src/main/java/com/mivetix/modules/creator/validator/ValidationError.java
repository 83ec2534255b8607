/*
 * Carries one validation finding: its message, its Severity, a path string locating it, and a line
 * and column number, all fixed at construction and exposed through accessors.
 */
package com.mivetix.modules.creator.validator;

/**
 * Represents a single validation error with location and severity.
 */
public class ValidationError {
    private final int lineNumber;
    private final int column;
    private final String message;
    private final Severity severity;
    private final String path;

    public ValidationError(int lineNumber, int column, String message, Severity severity, String path) {
        this.lineNumber = lineNumber;
        this.column = column;
        this.message = message;
        this.severity = severity;
        this.path = path;
    }

    public int lineNumber() { return lineNumber; }
    public int column() { return column; }
    public String message() { return message; }
    public Severity severity() { return severity; }
    public String path() { return path; }

    @Override
    public String toString() {
        // Prints severity, then path, line and column joined by colons inside brackets, then the
        // message, for example: ERROR [$.pools:0:0] Loot table must have 'pools'.
        return severity + " [" + path + ":" + lineNumber + ":" + column + "] " + message;
    }
}
