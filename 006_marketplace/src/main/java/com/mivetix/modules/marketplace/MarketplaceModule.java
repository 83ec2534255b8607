/*
 * Keeps a catalog of packages, resolves their dependencies against the Minecraft version held on
 * the module, and records which packages are installed in the module config. onEnable reads the
 * config, so onConfig must run first; onEnable then restores cosmetic state and rebuilds installed
 * packages as catalog entries, and onDisable writes cosmetic state back and saves. install and
 * uninstall flip the installed flag on catalog entries and then rewrite the installedPackages list
 * and the per-id version, name and type keys. Cosmetics, purchases, creator content and security
 * objects are created in onEnable and handed out through getters, with config-backed flags for
 * their settings.
 */
package com.mivetix.modules.marketplace;

import com.mivetix.api.config.Config;
import com.mivetix.api.module.HeroModule;
import com.mivetix.api.module.ModuleCategory;
import com.mivetix.api.version.MinecraftVersion;
import com.mivetix.common.util.Version;
import com.mivetix.modules.marketplace.cosmetic.CosmeticSystem;
import com.mivetix.modules.marketplace.creator.CreatorPortal;
import com.mivetix.modules.marketplace.model.Catalog;
import com.mivetix.modules.marketplace.model.Package;
import com.mivetix.modules.marketplace.model.PackageType;
import com.mivetix.modules.marketplace.purchase.PurchaseManager;
import com.mivetix.modules.marketplace.resolver.DependencyResolver;
import com.mivetix.modules.marketplace.resolver.VersionResolver;
import com.mivetix.modules.marketplace.security.MarketplaceSecurity;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class MarketplaceModule implements HeroModule {
    /**
     * Holds both installed and merely known packages; the installed flag on each entry is what
     * separates them for saving and listing.
     */
    private Catalog catalog;
    private DependencyResolver dependencyResolver;
    private VersionResolver versionResolver;
    private Config config;
    /**
     * Install and dependency checks compare packages against this version; onEnable sets it and
     * setMcVersion can replace it afterwards.
     */
    private MinecraftVersion currentMcVersion;

    private CosmeticSystem cosmeticSystem;
    private PurchaseManager purchaseManager;
    private CreatorPortal creatorPortal;
    private MarketplaceSecurity security;

    @Override public String id() { return "hero:marketplace"; }
    @Override public String name() { return "Marketplace"; }
    @Override public String version() { return "0.2.0"; }
    @Override public ModuleCategory category() { return ModuleCategory.MARKETPLACE; }
    @Override public String description() { return "Publish and discover mods, resource packs, worlds, datapacks, plugins, cosmetics, and creator content"; }

    @Override
    public void onConfig(Config config) {
        this.config = config;
        // Each call keeps a stored value and writes the default only where none is stored; the
        // purchase and scam check keys are written unconditionally. The defaults in the getters
        // below match them.
        config.set("autoUpdate", config.getBoolean("autoUpdate", true));
        config.set("updateCheckIntervalHours", config.getInt("updateCheckIntervalHours", 24));
        config.set("allowPrerelease", config.getBoolean("allowPrerelease", false));
        config.set("maxConcurrentDownloads", config.getInt("maxConcurrentDownloads", 3));
        config.set("downloadDir", config.getString("downloadDir", "marketplace"));
        config.set("installDependencies", config.getBoolean("installDependencies", true));
        config.set("showNSFW", config.getBoolean("showNSFW", false));
        config.set("cosmeticsEnabled", config.getBoolean("cosmeticsEnabled", true));
        config.set("autoEquip", config.getBoolean("autoEquip", false));
        config.set("showRarity", config.getBoolean("showRarity", true));
        config.set("purchaseConfirmRequired", true);
        config.set("discountCodesEnabled", true);
        config.set("creatorMode", config.getBoolean("creatorMode", false));
        config.set("scamDetectionEnabled", true);
    }

    @Override
    public void onEnable() {
        // Set on every enable, so a version passed to setMcVersion before onEnable is replaced
        // here.
        currentMcVersion = MinecraftVersion.parse("1.21.4");
        versionResolver = new VersionResolver();
        // The dependency resolver uses the same version resolver that install uses for its own
        // compatibility checks.
        dependencyResolver = new DependencyResolver(versionResolver);
        catalog = new Catalog();
        cosmeticSystem = new CosmeticSystem();

        // Load cosmetic system state from config
        String cosmeticData = config.getString("cosmeticData", "");
        // An empty string means no cosmetic state was saved, so the freshly created system is left
        // as is.
        if (!cosmeticData.isEmpty()) {
            cosmeticSystem.importFromJson(cosmeticData);
        }

        purchaseManager = new PurchaseManager("default-user");
        creatorPortal = new CreatorPortal();
        security = new MarketplaceSecurity();

        // Runs last because it needs the catalog created above and the config stored by onConfig.
        loadInstalledPackages();
    }

    @Override
    public void onDisable() {
        // Without a prior onConfig there is nowhere to write, so nothing is saved.
        if (config != null) {
            // Save cosmetic state
            if (cosmeticSystem != null) {
                config.set("cosmeticData", cosmeticSystem.exportToJson());
            }
            // This save also persists any settings changed through the setters since the last
            // save.
            config.save();
        }
    }

    // ---- Subsystem getters ----

    public CosmeticSystem getCosmetics() { return cosmeticSystem; }

    public PurchaseManager getPurchaseManager() { return purchaseManager; }

    public CreatorPortal getCreatorPortal() { return creatorPortal; }

    public MarketplaceSecurity getSecurity() { return security; }

    // ---- Config accessors ----

    public boolean isCosmeticsEnabled() {
        return config.getBoolean("cosmeticsEnabled", true);
    }

    public boolean isAutoEquip() {
        return config.getBoolean("autoEquip", false);
    }

    public boolean isShowRarity() {
        return config.getBoolean("showRarity", true);
    }

    public boolean isPurchaseConfirmRequired() {
        return config.getBoolean("purchaseConfirmRequired", true);
    }

    public boolean isDiscountCodesEnabled() {
        return config.getBoolean("discountCodesEnabled", true);
    }

    public boolean isCreatorMode() {
        return config.getBoolean("creatorMode", false);
    }

    public boolean isScamDetectionEnabled() {
        return config.getBoolean("scamDetectionEnabled", true);
    }

    /**
     * Only sets the value; this method does not call save, so it is written out by the next save
     * in onDisable, install or uninstall.
     */
    public void setCreatorMode(boolean enabled) {
        config.set("creatorMode", enabled);
    }

    public void setScamDetectionEnabled(boolean enabled) {
        config.set("scamDetectionEnabled", enabled);
    }

    // ---- Package installation logic ----

    private void loadInstalledPackages() {
        String installedIds = config.getString("installedPackages", "");
        // An empty list means no installed packages, and the catalog stays empty apart from later
        // additions.
        if (installedIds.isEmpty()) return;

        // The stored value is a comma-separated id list; blank pieces are skipped, so "a, ,b,"
        // yields the ids a and b.
        for (String pkgId : installedIds.split(",")) {
            pkgId = pkgId.trim();
            if (pkgId.isEmpty()) continue;

            // Missing keys fall back to version 0.0.0, the id as name, and type MOD.
            String versionStr = config.getString("installedVersion." + pkgId, "0.0.0");
            Version ver = Version.parse(versionStr);
            String name = config.getString("installedName." + pkgId, pkgId);
            String typeStr = config.getString("installedType." + pkgId, "MOD");
            PackageType type;
            try {
                // Upper-casing lets a stored "mod" match; any unknown type name falls back to MOD.
                type = PackageType.valueOf(typeStr.toUpperCase());
            } catch (IllegalArgumentException e) {
                type = PackageType.MOD;
            }

            // Rebuilt entries carry only the stored id, name, type and version; the other
            // descriptive fields are empty, zero or the epoch.
            Package pkg = new Package(
                pkgId, name, type, ver, "", "", "", "",
                Collections.emptyMap(), Collections.emptySet(),
                0.0, 0, 0, true, Instant.EPOCH, 0L, Collections.emptyList(), ""
            );
            catalog.add(pkg);
        }
    }

    /**
     * Rewrites the id list from the catalog, in catalog order; per-id keys of packages that are no
     * longer installed are not removed here, which is why uninstall removes them itself.
     */
    private void saveInstalledPackages() {
        List<Package> installed = catalog.allPackages().stream()
            .filter(Package::installed)
            .collect(Collectors.toList());

        StringBuilder sb = new StringBuilder();
        for (Package pkg : installed) {
            // A comma goes only between ids, so two packages a and b give "a,b".
            if (sb.length() > 0) sb.append(",");
            sb.append(pkg.id());
        }
        config.set("installedPackages", sb.toString());

        for (Package pkg : installed) {
            config.set("installedVersion." + pkg.id(), pkg.version().toString());
            config.set("installedName." + pkg.id(), pkg.name());
            config.set("installedType." + pkg.id(), pkg.type().name());
        }

        config.save();
    }

    public DependencyResolver.ResolutionResult install(String packageId) {
        Package pkg = catalog.get(packageId);
        // An unknown id, or a package that does not run on the set Minecraft version, goes back in
        // the result's second list and leaves the catalog and config untouched.
        if (pkg == null || !versionResolver.isCompatible(pkg, currentMcVersion)) {
            return new DependencyResolver.ResolutionResult(
                Collections.emptyList(),
                List.of(packageId),
                Collections.emptyList()
            );
        }

        // Only packages for the set Minecraft version can serve as dependencies.
        List<Package> allAvailable = catalog.allPackages().stream()
            .filter(p -> versionResolver.isCompatible(p, currentMcVersion))
            .collect(Collectors.toList());
        // The requested package is the single root; the resolver picks dependencies from the
        // compatible pool and returns the order to install them in.
        DependencyResolver.ResolutionResult result = dependencyResolver.resolve(
            List.of(pkg), allAvailable
        );

        // A failed resolution returns before any catalog entry or config key changes.
        if (!result.isSuccessful()) {
            return result;
        }

        // Packages already installed are skipped, so their current catalog entry and version stay
        // as they are; others replace their uninstalled entry with an installed copy.
        for (Package toInstall : result.installOrder()) {
            Package existing = catalog.get(toInstall.id());
            if (existing != null && existing.installed()) {
                continue;
            }
            Package installed = toInstall.withInstalled(true);
            if (existing != null) {
                catalog.remove(existing.id());
            }
            catalog.add(installed);
        }

        // Runs even when every package in the order was already installed, rewriting the same
        // values.
        saveInstalledPackages();
        return result;
    }

    public boolean uninstall(String packageId) {
        Package existing = catalog.get(packageId);
        // Returns false for an unknown id or one that is not installed, changing nothing.
        if (existing == null || !existing.installed()) return false;

        Package uninstalled = existing.withInstalled(false);
        catalog.remove(packageId);
        catalog.add(uninstalled);

        // These keys are dropped here because saveInstalledPackages only writes keys for installed
        // packages and never clears old ones.
        config.remove("installedVersion." + packageId);
        config.remove("installedName." + packageId);
        config.remove("installedType." + packageId);

        saveInstalledPackages();
        return true;
    }

    public DependencyResolver.ResolutionResult update(String packageId) {
        Package pkg = catalog.get(packageId);
        // An unknown id gets the same shape of result as install gives: the id in the second list
        // and the other two lists empty.
        if (pkg == null) {
            return new DependencyResolver.ResolutionResult(
                Collections.emptyList(),
                List.of(packageId),
                Collections.emptyList()
            );
        }

        return install(packageId);
    }

    /**
     * Produces one result per package reported by catalog.getUpdates, in that order.
     */
    public List<DependencyResolver.ResolutionResult> updateAll() {
        List<Package> updates = catalog.getUpdates();
        List<DependencyResolver.ResolutionResult> results = new ArrayList<>();
        for (Package pkg : updates) {
            results.add(update(pkg.id()));
        }
        return results;
    }

    public List<Package> search(String query) {
        return catalog.search(query);
    }

    public Catalog getCatalog() { return catalog; }

    /**
     * Affects only later install checks; packages already installed keep their flag.
     */
    public void setMcVersion(MinecraftVersion version) {
        this.currentMcVersion = version;
    }

    public MinecraftVersion getMcVersion() { return currentMcVersion; }

    public boolean isAutoUpdateEnabled() {
        return config.getBoolean("autoUpdate", true);
    }

    public int getUpdateCheckIntervalHours() {
        return config.getInt("updateCheckIntervalHours", 24);
    }

    public boolean isAllowPrerelease() {
        return config.getBoolean("allowPrerelease", false);
    }

    public int getMaxConcurrentDownloads() {
        return config.getInt("maxConcurrentDownloads", 3);
    }

    public String getDownloadDir() {
        return config.getString("downloadDir", "marketplace");
    }

    public boolean isInstallDependencies() {
        return config.getBoolean("installDependencies", true);
    }

    public void addToCatalog(Package pkg) {
        catalog.add(pkg);
    }

    /**
     * Builds a new list on each call from the catalog's installed entries.
     */
    public List<Package> getInstalledPackages() {
        return catalog.allPackages().stream()
            .filter(Package::installed)
            .collect(Collectors.toList());
    }
}
