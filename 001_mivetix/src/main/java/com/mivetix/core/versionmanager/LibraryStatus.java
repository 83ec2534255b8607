/*
 * Library check result: validity plus total and present library counts.
 */
package com.mivetix.core.versionmanager;

public record LibraryStatus(boolean valid, int totalLibraries, int presentLibraries) {}
