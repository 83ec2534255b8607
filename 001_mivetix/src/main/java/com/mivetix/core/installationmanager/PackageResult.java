/*
 * The result of handling one package: a success flag, the package id, its destination and a
 * message.
 */
package com.mivetix.core.installationmanager;

public record PackageResult(boolean success, String packageId, String destination, String message) {}
