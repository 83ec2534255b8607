package com.mivetix.core.logging;

/**
 * Log levels from the most to the least detailed.
 */
public enum LogLevel { TRACE, DEBUG, INFO, WARN, ERROR }
