/*
 * Drives the marketplace module through a bootstrapped core whose config lives in a per-test
 * temporary folder. A helper builds packages that are added to the catalog. Installs, updates and
 * uninstalls are then checked against both the module's results and the values it persists in its
 * config. The same config handle flips settings such as autoEquip and showRarity, and a disable
 * and enable of the container shows which state survives.
 */
package com.mivetix.modules.marketplace;

import com.mivetix.api.config.Config;
import com.mivetix.api.module.ModuleContainer;
import com.mivetix.api.module.ModuleState;
import com.mivetix.api.version.MinecraftVersion;
import com.mivetix.bootstrap.MiveTix;
import com.mivetix.common.util.Version;
import com.mivetix.core.module.ModuleLoader;
import com.mivetix.modules.marketplace.cosmetic.CosmeticSystem;
import com.mivetix.modules.marketplace.creator.CreatorPortal;
import com.mivetix.modules.marketplace.model.Package;
import com.mivetix.modules.marketplace.model.PackageType;
import com.mivetix.modules.marketplace.resolver.DependencyResolver;
import com.mivetix.modules.marketplace.security.MarketplaceSecurity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

public class MarketplaceModuleTest {

    @TempDir
    Path dir;

    MiveTix core;
    MarketplaceModule module;
    ModuleContainer container;
    Config config;

    /** Starts the core and loads and enables the marketplace module through it. */
    public static MarketplaceModule load(MiveTix core) {
        // Public and static so other tests can load the module into their own core; it fails
        // unless the module ends up ENABLED.
        MarketplaceModule module = new MarketplaceModule();
        core.services().require(ModuleLoader.class).load(module);
        core.moduleManager().get(module.id()).orElseThrow().enable();
        assertEquals(ModuleState.ENABLED, core.moduleManager().get(module.id()).orElseThrow().state());
        return module;
    }

    @BeforeEach
    void loadModule() {
        System.setProperty("hero.client.config.dir", dir.toString());
        core = MiveTix.bootstrap();
        module = load(core);
        container = core.moduleManager().get(module.id()).orElseThrow();
        // This is the module's own config section, used to read the persisted install lists and to
        // change settings mid-test.
        config = core.configManager().create("modules", module.id());
    }

    @AfterEach
    void shutdown() {
        core.shutdown();
    }

    /**
     * Only the id, version, dependencies, supported Minecraft versions, URL and description vary;
     * the id doubles as the name, and every other field is fixed.
     */
    static Package pkg(String id, String version, Map<String, Version> deps, Set<String> mc, String url, String description) {
        return new Package(id, id, PackageType.MOD, Version.parse(version), "ana", description, url, "",
                deps, mc, 4.5, 2, 10, false, Instant.EPOCH, 1024, List.of("mod"), "MIT");
    }

    static List<String> ids(List<Package> packages) {
        return packages.stream().map(Package::id).toList();
    }

    @Test
    void searchesInstallsWithDependenciesUpdatesAndUninstalls() {
        module.addToCatalog(pkg("lib", "1.0.0", Map.of(), Set.of("1.21.x"), "", "shared library"));
        module.addToCatalog(pkg("shaders", "2.0.0", Map.of("lib", Version.parse("1.0.0")), Set.of("1.20+"), "", "pretty shaders"));
        module.addToCatalog(pkg("old", "1.0.0", Map.of(), Set.of("1.16.5"), "", "legacy"));
        module.addToCatalog(pkg("needs-new-lib", "1.0.0", Map.of("lib", Version.parse("2.0.0")), Set.of(), "", ""));
        module.addToCatalog(pkg("needs-ghost", "1.0.0", Map.of("ghost", Version.parse("1.0.0")), Set.of(), "", ""));
        assertEquals(List.of("shaders"), ids(module.search("SHADER")));

        DependencyResolver.ResolutionResult result = module.install("shaders");
        assertTrue(result.isSuccessful());
        // Dependencies come first in the install order, and both the installed list and the
        // comma-separated installedPackages value follow it.
        assertEquals(List.of("lib", "shaders"), ids(result.installOrder()));
        assertEquals(List.of("lib", "shaders"), ids(module.getInstalledPackages()));
        assertEquals("lib,shaders", config.getString("installedPackages", ""));

        // old supports only 1.16.5, so under the starting version it is reported in missingDeps
        // itself; a dependency absent from the catalog, like ghost, lands there the same way.
        assertEquals(List.of("old"), module.install("old").missingDeps());
        assertEquals(List.of("ghost"), module.install("needs-ghost").missingDeps());
        // The catalog's lib 1.0.0 is below the required 2.0.0, so lib is the conflict and the
        // package stays uninstalled.
        List<DependencyResolver.ConflictInfo> conflicts = module.install("needs-new-lib").conflicts();
        assertEquals("lib", conflicts.get(0).dependencyId());
        assertFalse(module.getCatalog().get("needs-new-lib").installed());
        // Switching to 1.16.5 makes old installable; the version is then set back to a 1.21.x
        // release for the rest of the test.
        module.setMcVersion(MinecraftVersion.parse("1.16.5"));
        assertTrue(module.install("old").isSuccessful());
        module.setMcVersion(MinecraftVersion.parse("1.21.4"));

        // Adding lib again with the same id and a higher version makes the installed lib show up
        // as the one pending update.
        module.addToCatalog(pkg("lib", "1.2.0", Map.of(), Set.of("1.21.x"), "", "shared library"));
        assertEquals(List.of("lib"), ids(module.getCatalog().getUpdates()));
        assertTrue(module.updateAll().get(0).isSuccessful());
        assertTrue(module.getCatalog().get("lib").installed());
        // After updateAll, the new version is stored under installedVersion.lib and nothing is
        // left to update.
        assertEquals("1.2.0", config.getString("installedVersion.lib", ""));
        assertTrue(module.getCatalog().getUpdates().isEmpty());

        assertTrue(module.uninstall("shaders"));
        assertFalse(module.uninstall("shaders"));
        // Uninstalling removes shaders from the stored list and clears its version key, which then
        // reads as the default empty string; the second uninstall returns false.
        assertEquals("old,lib", config.getString("installedPackages", ""));
        assertEquals("", config.getString("installedVersion.shaders", ""));
    }

    @Test
    void aRemovedInstalledPackageAddedBackAsANewerReleaseIsNoUpdate() {
        module.addToCatalog(pkg("lib", "1.0.0", Map.of(), Set.of(), "", "").withInstalled(true));
        // Removing the entry forgets that lib was installed, so the newer release added afterwards
        // is not offered as an update.
        module.getCatalog().remove("lib");
        module.addToCatalog(pkg("lib", "1.2.0", Map.of(), Set.of(), "", ""));
        assertEquals(List.of(), ids(module.getCatalog().getUpdates()));
    }

    @Test
    void unmetAndIncompatibleMinimumVersionsAreConflicts() {
        module.addToCatalog(pkg("old", "1.2.0", Map.of(), Set.of(), "", ""));
        module.addToCatalog(pkg("appC", "1.0.0", Map.of("old", Version.parse("1.5.0")), Set.of(), "", ""));
        // A present dependency older than the minimum asked for, 1.2.0 against 1.5.0, is a
        // conflict rather than a missing dependency.
        assertEquals("old", module.install("appC").conflicts().get(0).dependencyId());
        assertFalse(module.getCatalog().get("appC").installed());

        module.addToCatalog(pkg("lib", "2.0.0", Map.of(), Set.of(), "", ""));
        module.addToCatalog(pkg("appA", "1.0.0", Map.of("lib", Version.parse("1.0.0")), Set.of(), "", ""));
        module.addToCatalog(pkg("appB", "1.0.0", Map.of("lib", Version.parse("2.0.0")), Set.of(), "", ""));
        module.addToCatalog(pkg("suite", "1.0.0", Map.of("appA", Version.parse("1.0.0"), "appB", Version.parse("1.0.0")), Set.of(), "", ""));
        // appA and appB ask for different lib versions, 1.0.0 and 2.0.0. Installing suite through
        // both is expected to report lib as a conflict, even though the catalog's lib 2.0.0 is at
        // least either.
        assertEquals("lib", module.install("suite").conflicts().get(0).dependencyId());
    }

    @Test
    void creatorPortalTracksProductsAndRevenue() {
        CreatorPortal portal = module.getCreatorPortal();
        var product = portal.publishProduct(new CreatorPortal.CreatorProduct.Builder()
                .id("cape-1").name("Ember Cape").price(2.5).build());
        assertEquals(CreatorPortal.ProductStatus.REVIEW, product.status());
        portal.recordDownload("cape-1");
        portal.recordDownload("cape-1");
        portal.recordRating("cape-1", 5);
        portal.recordRating("cape-1", 4);
        // Two downloads at a price of 2.5 give revenue 5.0, and ratings 5 and 4 average to 4.5.
        assertEquals(5.0, portal.getAnalytics("cape-1").revenue());
        assertEquals(4.5, portal.getCreatorDashboard().avgRating());
        assertTrue(portal.getRevenueReport().contains("Total Revenue:   $5.00"));
    }

    @Test
    void anUpdateKeepsTheFieldsItDoesNotSet() {
        CreatorPortal portal = module.getCreatorPortal();
        portal.publishProduct(new CreatorPortal.CreatorProduct.Builder()
                .id("cape-1").name("Ember Cape").type("cape").version("2.0.0").price(2.5).build());
        portal.recordDownload("cape-1");
        portal.recordRating("cape-1", 4);
        // The update builder sets only the name and description; type, version, price, download
        // and rating counters and the REVIEW status must carry over from the published product.
        var updated = portal.updateProduct("cape-1", new CreatorPortal.CreatorProduct.Builder()
                .id("cape-1").name("Ember Cape II").description("Warmer").build());
        assertEquals(List.of("Ember Cape II", "Warmer", "cape", "2.0.0"),
                List.of(updated.name(), updated.description(), updated.type(), updated.version()));
        assertEquals(List.of(2.5, 1.0, 2.5, 4.0, 1.0), List.of(updated.price(), (double) updated.downloads(),
                updated.revenue(), updated.rating(), (double) updated.reviews()));
        assertEquals(CreatorPortal.ProductStatus.REVIEW, updated.status());
        // A later update that leaves description unset keeps the previous "Warmer" rather than
        // clearing it.
        assertEquals("Warmer", portal.updateProduct("cape-1", new CreatorPortal.CreatorProduct.Builder()
                .id("cape-1").name("Ember Cape III").build()).description());
    }

    @Test
    void cosmeticsFollowTheAutoEquipAndRaritySettingsAndPersist() {
        CosmeticSystem cosmetics = module.getCosmetics();
        var halo = new CosmeticSystem.Cosmetic("halo", "Halo", "hat", CosmeticSystem.Rarity.RARE);
        var wings = new CosmeticSystem.Cosmetic("wings", "Dragon Wings", "back", CosmeticSystem.Rarity.LEGENDARY);
        // autoEquip starts off, so halo is added but not worn; turning it on in config takes
        // effect for the next add.
        cosmetics.add(halo, module.isAutoEquip());
        assertTrue(cosmetics.getEquipped("hat").isEmpty());
        config.set("autoEquip", true);
        cosmetics.add(wings, module.isAutoEquip());
        assertEquals(wings, cosmetics.getEquipped("back").orElseThrow());
        // equip works on any known id regardless of autoEquip, and returns false for crown, which
        // was never added.
        assertTrue(cosmetics.equip("halo"));
        assertFalse(cosmetics.equip("crown"));
        assertEquals("Dragon Wings [LEGENDARY]", cosmetics.displayName(wings, module.isShowRarity()));
        config.set("showRarity", false);
        assertEquals("Dragon Wings", cosmetics.displayName(wings, module.isShowRarity()));

        // A disable and enable of the container must bring back the cosmetics in insertion order,
        // with halo still worn in the hat slot.
        container.disable();
        container.enable();
        assertEquals(List.of(halo, wings), module.getCosmetics().getCosmetics());
        assertEquals(halo, module.getCosmetics().getEquipped("hat").orElseThrow());
        assertEquals(List.of(wings), module.getCosmetics().getByRarity(CosmeticSystem.Rarity.LEGENDARY));
    }

    @Test
    void scamDetectionFlagsASuspiciousListing() {
        assertTrue(module.isScamDetectionEnabled());
        MarketplaceSecurity security = module.getSecurity();
        var scam = security.scanListing(pkg("minecoins", "1.0.0", Map.of(), Set.of(),
                "http://203.0.113.7/setup.exe", "Get FREE MINECOINS now"));
        assertTrue(scam.suspicious());
        assertEquals(4, scam.reasons().size(), scam.reasons().toString());
        assertFalse(security.scanListing(pkg("sodium", "1.0.0", Map.of(), Set.of(),
                "https://cdn.example.org/sodium.jar", "Rendering engine")).suspicious());
    }
}
