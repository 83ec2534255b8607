/*
 * Whether licences are compatible, with the incompatible ones listed and a message.
 */
package com.mivetix.core.copyright;

import java.util.List;

public record CompatibilityResult(boolean compatible, List<String> incompatibleLicenses, String message) {}
