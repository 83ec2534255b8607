/*
 * Scans a marketplace Package and returns every red flag found. The download URL is checked for
 * syntax, scheme, a literal IP host and an executable file ending, and the name plus description
 * are checked for bait phrases. The listing is suspicious exactly when at least one reason was
 * collected.
 */
package com.mivetix.modules.marketplace.security;

import com.mivetix.modules.marketplace.model.Package;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Scam detection for marketplace listings: flags downloads that are not over HTTPS, come from a
 * bare IP address or are native executables, and listing text with known scam bait.
 */
public final class MarketplaceSecurity {

    private static final List<String> SCAM_PHRASES = List.of(
            "free minecoins", "free robux", "free nitro", "free cape", "account generator",
            "enter your password", "login to claim", "gift card");

    private static final List<String> EXECUTABLE_SUFFIXES = List.of(
            ".exe", ".bat", ".cmd", ".scr", ".msi", ".ps1", ".vbs");

    /** The verdict on a listing; suspicious when any reason was found. */
    public record ScanResult(boolean suspicious, List<String> reasons) {
    }

    public ScanResult scanListing(Package pkg) {
        List<String> reasons = new ArrayList<>();
        // A blank URL skips all URL checks, so a listing with no download can only be flagged by
        // its text.
        String url = pkg.downloadUrl().trim();
        if (!url.isEmpty()) {
            URI uri;
            try {
                uri = URI.create(url);
            } catch (IllegalArgumentException e) {
                // URI.create throws on bad syntax; the null keeps the remaining URL checks from
                // running on it.
                uri = null;
                reasons.add("Download URL is malformed");
            }
            if (uri != null) {
                // A URI with no scheme has a null scheme here, which also fails this check.
                if (!"https".equalsIgnoreCase(uri.getScheme())) {
                    reasons.add("Download is not served over HTTPS");
                }
                String host = uri.getHost() == null ? "" : uri.getHost();
                if (host.matches("\\d{1,3}(\\.\\d{1,3}){3}") || host.startsWith("[")) {
                    reasons.add("Download comes from a bare IP address");
                }
                String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
                if (EXECUTABLE_SUFFIXES.stream().anyMatch(path::endsWith)) {
                    reasons.add("Download is a native executable");
                }
            }
        }
        // Both sides are lowercased, so "FREE MINECOINS" matches; each phrase adds at most one
        // reason however often it occurs.
        String text = (pkg.name() + " " + pkg.description()).toLowerCase(Locale.ROOT);
        for (String phrase : SCAM_PHRASES) {
            if (text.contains(phrase)) {
                reasons.add("Listing text contains \"" + phrase + "\"");
            }
        }
        return new ScanResult(!reasons.isEmpty(), List.copyOf(reasons));
    }
}
