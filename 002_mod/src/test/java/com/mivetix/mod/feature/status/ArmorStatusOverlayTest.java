/*
 * Boots a core and joins a player who wears iron boots in slot 0 and an iron helmet in slot 3,
 * with slots 1 and 2 empty. With the overlay enabled it renders into a class_332 and expects one
 * durability line per worn piece, helmet first. Empty slots draw nothing.
 */
package com.mivetix.mod.feature.status;

import com.mivetix.bootstrap.MiveTix;
import net.minecraft.class_1738;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_638;
import net.minecraft.class_746;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ArmorStatusOverlayTest {

    @TempDir
    Path dir;

    @Test
    void wornPiecesShowDurabilityLeftHelmetFirstAndEmptySlotsNone() {
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            class_310 client = new class_310(dir.toFile());
            class_638 world = new class_638(new class_2960("minecraft", "overworld"));
            class_746 player = new class_746(world, "Player", 0, 64, 0);
            client.joinWorld(world, player);
            // The value drawn is the stack's last argument minus its third: 195 - 5 gives 190 for
            // the boots, and 165 - 10 gives 155 for the helmet.
            player.equipArmor(0, new class_1799(new class_1738(new class_2960("minecraft", "iron_boots"), 2), 1, 5, 195));
            player.equipArmor(3, new class_1799(new class_1738(new class_2960("minecraft", "iron_helmet"), 2), 1, 10, 165));
            ArmorStatusOverlay.setEnabled(true);

            class_332 gui = new class_332(427, 240);
            ArmorStatusOverlay.render(gui, 4, 110);
            assertEquals(List.of("155", "190"), gui.drawnLines());
        } finally {
            // The overlay toggle is static, so it is switched off in finally to keep it from
            // leaking into other tests.
            ArmorStatusOverlay.setEnabled(false);
            core.shutdown();
        }
    }
}
