package com.mivetix.core.repair;

import java.util.List;

/**
 * One start of safe mode, with the modules that were off when it began.
 */
public record SafeModeSession(String sessionId, List<String> disabledModules, long startedAt) {}
