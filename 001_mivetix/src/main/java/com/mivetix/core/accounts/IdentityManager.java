/*
 * Links each Minecraft uuid to at most one hero id through two maps kept in step: mcToHero maps a
 * uuid to its hero, and linkedAccounts lists each hero's uuids. A separate append-only username
 * history is kept per hero.
 */
package com.mivetix.core.accounts;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IdentityManager {
    private static final Logger log = LoggerFactory.getLogger(IdentityManager.class);

    private final Map<String, List<String>> linkedAccounts = new ConcurrentHashMap<>();
    private final Map<String, String> mcToHero = new ConcurrentHashMap<>();
    private final Map<String, List<String>> usernameHistory = new ConcurrentHashMap<>();

    public boolean linkMinecraftAccount(String heroId, String mcUuid) {
        if (heroId == null || mcUuid == null) return false;
        // putIfAbsent claims the uuid atomically, so a uuid already linked to any hero, including
        // this one, is refused before the hero's list changes.
        if (mcToHero.putIfAbsent(mcUuid, heroId) != null) return false;
        linkedAccounts.computeIfAbsent(heroId, k -> new ArrayList<>()).add(mcUuid);
        log.info("Linked MC account {} to hero {}", mcUuid, heroId);
        return true;
    }

    public boolean unlinkMinecraftAccount(String heroId, String mcUuid) {
        List<String> accounts = linkedAccounts.get(heroId);
        if (accounts == null) return false;
        // Unlinking with a hero that does not hold the uuid returns false and leaves the link
        // intact; the reverse entry is cleared only after the hero's list drops it.
        boolean removed = accounts.remove(mcUuid);
        if (removed) {
            mcToHero.remove(mcUuid);
            log.info("Unlinked MC account {} from hero {}", mcUuid, heroId);
        }
        return removed;
    }

    public List<String> getLinkedAccounts(String heroId) {
        List<String> accounts = linkedAccounts.get(heroId);
        return accounts == null ? List.of() : List.copyOf(accounts);
    }

    public String getHeroByMinecraft(String mcUuid) {
        return mcToHero.get(mcUuid);
    }

    public List<String> getUsernameHistory(String heroId) {
        List<String> history = usernameHistory.get(heroId);
        return history == null ? List.of() : List.copyOf(history);
    }

    public void addUsernameEntry(String heroId, String username) {
        // Entries are appended in call order, and duplicates are kept.
        usernameHistory.computeIfAbsent(heroId, k -> new ArrayList<>()).add(username);
        log.info("Username entry added for {}: {}", heroId, username);
    }
}
