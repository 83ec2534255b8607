package com.mivetix.modules.marketplace.cosmetic;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The player's cosmetics and which one is worn in each slot (cape, hat, wings, ...). Its state
 * travels as JSON, which MarketplaceModule keeps in its config.
 */
public final class CosmeticSystem {

    public enum Rarity { COMMON, UNCOMMON, RARE, EPIC, LEGENDARY }

    public record Cosmetic(String id, String name, String slot, Rarity rarity) {
    }

    private final Map<String, Cosmetic> cosmetics = new LinkedHashMap<>();
    private final Map<String, String> equipped = new LinkedHashMap<>();

    /** Adds a cosmetic (replacing one with the same id); with autoEquip it is also worn in its slot. */
    public void add(Cosmetic cosmetic, boolean autoEquip) {
        cosmetics.put(cosmetic.id(), cosmetic);
        if (autoEquip) equip(cosmetic.id());
    }

    /** Wears the cosmetic in its slot, taking off whatever was there; false for an unknown id. */
    public boolean equip(String id) {
        Cosmetic cosmetic = cosmetics.get(id);
        if (cosmetic == null) return false;
        equipped.put(cosmetic.slot(), id);
        return true;
    }

    public boolean unequip(String slot) {
        return equipped.remove(slot) != null;
    }

    public Optional<Cosmetic> getEquipped(String slot) {
        return Optional.ofNullable(equipped.get(slot)).map(cosmetics::get);
    }

    public List<Cosmetic> getCosmetics() {
        return List.copyOf(cosmetics.values());
    }

    public List<Cosmetic> getByRarity(Rarity rarity) {
        return cosmetics.values().stream().filter(c -> c.rarity() == rarity).toList();
    }

    /** The name to show, e.g. "Dragon Wings [LEGENDARY]" when rarity is shown. */
    public String displayName(Cosmetic cosmetic, boolean showRarity) {
        return showRarity ? cosmetic.name() + " [" + cosmetic.rarity() + "]" : cosmetic.name();
    }

    public String exportToJson() {
        Gson gson = new Gson();
        JsonObject root = new JsonObject();
        root.add("cosmetics", gson.toJsonTree(cosmetics.values()));
        root.add("equipped", gson.toJsonTree(equipped));
        return gson.toJson(root);
    }

    /** Replaces the current state with the exported one. Equipped ids that are not known are dropped. */
    public void importFromJson(String json) {
        Gson gson = new Gson();
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        cosmetics.clear();
        equipped.clear();
        Arrays.stream(gson.fromJson(root.get("cosmetics"), Cosmetic[].class))
                .forEach(c -> cosmetics.put(c.id(), c));
        root.getAsJsonObject("equipped").entrySet()
                .forEach(e -> equip(e.getValue().getAsString()));
    }
}
