package com.mivetix.core.copyright;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CopyrightTest {

    @TempDir
    Path configDir;

    @Test
    void licencesClaimsAndTheBillOfMaterialsOfAnAsset() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            long now = System.currentTimeMillis();
            LicenseRegistry licences = core.services().require(LicenseRegistry.class);
            licences.register("pack", new LicenseProfile("CC-BY-4.0", "alice", now + 3_600_000));
            licences.register("map", new LicenseProfile("MIT", "bob", now + 10 * 86_400_000L));
            licences.register("old", new LicenseProfile("MIT", "bob", now - 1));
            // The window is 86_400_000 ms, one day. "pack" ends in one hour and is inside the
            // window, and "map" ends in ten days and is outside it. "old" ended one millisecond
            // ago and is not listed, so licences that have already expired do not count as
            // expiring.
            assertEquals(List.of("pack"), licences.getExpiringLicenses(86_400_000));

            CopyrightClaimManager claims = core.services().require(CopyrightClaimManager.class);
            ClaimRecord claim = claims.fileClaim("pack", "carol", "original.png", "Copied texture");
            assertEquals(List.of(claim), claims.getPendingClaims());
            // Processing a pending claim takes it out of the pending list and stores the new
            // status. An unknown claim id returns false.
            assertTrue(claims.processClaim(claim.id(), "upheld"));
            assertTrue(claims.getPendingClaims().isEmpty());
            assertEquals("upheld", claims.getClaimsForAsset("pack").get(0).status());
            assertFalse(claims.processClaim("missing", "upheld"));

            SBOMGenerator sbom = core.services().require(SBOMGenerator.class);
            sbom.addDependency("pack", "gson:2.11.0", "Apache-2.0");
            sbom.addDependency("pack", "lib:1.0", "Apache-2.0");
            SBOMRecord record = sbom.generateSBOM("pack");
            // Dependencies keep the order they were added in. The two Apache-2.0 entries fold into
            // one licence.
            assertEquals(List.of("gson:2.11.0", "lib:1.0"), record.dependencies());
            assertEquals(List.of("Apache-2.0"), record.licenses());
            assertTrue(sbom.checkLicenseCompatibility("pack").compatible());
            // Adding one GPL-3.0 dependency flips the verdict, and only that licence is named as
            // incompatible.
            sbom.addDependency("pack", "viral:1.0", "GPL-3.0");
            CompatibilityResult result = sbom.checkLicenseCompatibility("pack");
            assertFalse(result.compatible());
            assertEquals(List.of("GPL-3.0"), result.incompatibleLicenses());
        } finally {
            core.shutdown();
        }
    }

    @Test
    void anAssetWithNothingRecordedHasAnEmptyCompatibleBill() {
        SBOMGenerator sbom = new SBOMGenerator();
        assertTrue(sbom.generateSBOM("unknown").dependencies().isEmpty());
        assertTrue(sbom.checkLicenseCompatibility("unknown").compatible());
    }
}
