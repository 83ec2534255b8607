/*
 * A rollback outcome: success flag, the update's id and a message.
 */
package com.mivetix.core.autoupdater;

public record RollbackResult(boolean success, String updateId, String message) {}
