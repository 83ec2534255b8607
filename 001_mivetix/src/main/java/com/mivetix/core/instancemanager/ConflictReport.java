/*
 * Groups found conflicts into mod, shader and pack lists; each entry pairs two names with a
 * reason.
 */
package com.mivetix.core.instancemanager;

import java.util.List;

public record ConflictReport(List<ModConflict> modConflicts, List<ShaderConflict> shaderConflicts,
                             List<PackConflict> packConflicts) {}
