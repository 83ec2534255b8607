/*
 * A patch outcome: success flag, update id, patch path and message.
 */
package com.mivetix.core.autoupdater;

public record PatchResult(boolean success, String updateId, String patchPath, String message) {}
