/*
 * The outcome of a preparation: success, warnings, the Java path and the JVM arguments.
 */
package com.mivetix.core.instancemanager;

import java.util.List;

public record PreparationResult(boolean success, List<String> warnings, String javaPath, List<String> jvmArgs) {}
