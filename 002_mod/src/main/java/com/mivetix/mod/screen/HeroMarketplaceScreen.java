/*
 * Lists the marketplace catalogue, or the results of the last search, with the player's purchases
 * in a column on the right. Each visible item the player does not own gets a Buy button. The
 * search text, results and scroll offset live in fields, so they survive method_41843, which runs
 * after every search, purchase and scroll to rebuild the Buy buttons. method_25426 and
 * method_25394 walk the same list with the same offset and window (y from 70 to field_22790 - 50),
 * so each button stays beside its row. All services come from the bootstrap's MarketplaceManager,
 * and the player is the local player's UUID.
 */
package com.mivetix.mod.screen;

import com.mivetix.core.marketplace.CatalogManager.MarketplaceItem;
import com.mivetix.core.marketplace.MarketplaceManager;
import com.mivetix.mod.DrawStringCompat;
import com.mivetix.mod.MiveTixMod;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * The catalogue, or what a search finds in it, with a Buy button on each item the player does not
 * own yet; the purchase goes through the marketplace's purchase manager and its answer is shown.
 * The player's purchases are listed on the right.
 */
@Environment(EnvType.CLIENT)
public class HeroMarketplaceScreen extends class_437 {

    private class_342 searchField;
    /**
     * The trimmed text of the last search. It refills the recreated search field and appears in
     * the header.
     */
    private String query = "";
    /** What the last search found; null while the query is blank. */
    private List<MarketplaceItem> results;
    /**
     * The message returned by the last purchase, drawn near the bottom.
     */
    private String message = "";
    /**
     * Pixel offset shared by the item rows and their Buy buttons; never below 0.
     */
    private int scroll = 0;

    public HeroMarketplaceScreen() {
        super(class_2561.method_43470("Marketplace"));
    }

    private static MarketplaceManager market() {
        return MiveTixMod.getBootstrap().marketplace();
    }

    private static String me() {
        return MiveTixMod.getBootstrap().player().getUUID();
    }

    /** All items while the query is blank, else the last search's results. */
    private List<MarketplaceItem> shown() {
        // allItems is called fresh each time, whereas search results stay fixed until the next
        // Search.
        return results == null ? market().catalogManager().allItems() : results;
    }

    @Override
    protected void method_25426() {
        class_310 mc = class_310.method_1551();
        searchField = method_37063(new class_342(mc.field_1772, 10, 28, 150, 20, class_2561.method_43470("Find items...")));
        // Restores the last searched text, because the field is created anew on every rebuild.
        searchField.method_1852(query);
        method_37063(class_4185.method_46430(class_2561.method_43470("Search"), btn -> {
            query = searchField.method_1882().trim();
            // A blank query clears results so the full catalogue shows again. Scroll resets to the
            // top for either list.
            results = query.isBlank() ? null : market().searchManager().search(query);
            scroll = 0;
            method_41843();
        }).method_46433(165, 28).method_46437(60, 20).method_46431());

        int y = 70 - scroll;
        for (MarketplaceItem item : shown()) {
            // Owned items get no Buy button; method_25394 draws Owned in that spot instead. Rows
            // outside the window are skipped but still advance y.
            if (y >= 70 && y <= this.field_22790 - 50 && !market().purchaseManager().hasPurchased(me(), item.id())) {
                method_37063(class_4185.method_46430(class_2561.method_43470("Buy"), btn -> {
                    // The purchase result's message is shown whether or not the purchase
                    // succeeded. The rebuild then drops the Buy button if the item is now owned.
                    message = market().purchaseManager().purchase(me(), item.id()).message();
                    method_41843();
                }).method_46433(235, y - 2).method_46437(36, 12).method_46431());
            }
            y += 14;
        }

        method_37063(class_4185.method_46430(class_2561.method_43470("Close"), btn -> mc.method_1507(null))
                .method_46433(this.field_22789 - 60, 5).method_46437(50, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 gui, int mouseX, int mouseY, float delta) {
        super.method_25394(gui, mouseX, mouseY, delta);
        class_327 font = class_310.method_1551().field_1772;

        DrawStringCompat.draw(gui, font, class_2561.method_43470("§lMarketplace"), 10, 8, 0xFF7C3AED);
        List<MarketplaceItem> items = shown();
        // A query of hat with 2 results reads: 2 result(s) for "hat".
        String header = query.isBlank() ? "Catalogue (" + items.size() + " items)" : items.size() + " result(s) for \"" + query + "\"";
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§f" + header), 10, 56, 0);
        if (items.isEmpty()) {
            DrawStringCompat.draw(gui, font, class_2561.method_43470("§7Nothing to show."), 10, 70, 0);
        }
        int y = 70 - scroll;
        for (MarketplaceItem item : items) {
            if (y >= 70 && y <= this.field_22790 - 50) {
                // Price is formatted with two decimals and rating with one.
                DrawStringCompat.draw(gui, font, class_2561.method_43470("§f" + item.name() + " §7" + item.category()
                        + String.format(" §e$%.2f §6★%.1f", item.price(), item.rating())), 10, y, 0);
                if (market().purchaseManager().hasPurchased(me(), item.id())) {
                    DrawStringCompat.draw(gui, font, class_2561.method_43470("§aOwned"), 235, y, 0);
                }
            }
            y += 14;
        }

        int rx = 285, ry = 56;
        List<String> owned = market().purchaseManager().getPurchases(me());
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§fOwned (" + owned.size() + ")"), rx, ry, 0);
        for (String id : owned) {
            // ry advances before the check, so the first owned item sits at 68. The list stops
            // once the next line would pass field_22790 - 50, while the heading count still covers
            // every purchase.
            if ((ry += 12) > this.field_22790 - 50) break;
            MarketplaceItem item = market().catalogManager().getItem(id);
            // Purchased ids not found in the catalogue are shown raw.
            DrawStringCompat.draw(gui, font, class_2561.method_43470("§7" + (item != null ? item.name() : id)), rx, ry, 0);
        }

        if (!message.isEmpty()) DrawStringCompat.draw(gui, font, class_2561.method_43470(message), 10, this.field_22790 - 20, 0);
    }

    public boolean method_25401(double mx, double my, double sx, double sy) {
        // Each scroll unit moves 14 pixels, one row, and the rebuild moves the Buy buttons along
        // with the rows.
        scroll = Math.max(0, scroll - (int) (sy * 14));
        method_41843();
        return true;
    }
}
