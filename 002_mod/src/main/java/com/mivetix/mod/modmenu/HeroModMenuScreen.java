/*
 * Builds a settings screen in which category tab buttons choose which implemented features are
 * listed as toggle cards. A search box filters those cards by name or description, and buttons
 * enable, disable or reset features through FeatureRegistry and then save. method_25426 creates
 * the tabs and search box once. After that, every change of category, search text, scroll or
 * feature state calls rebuildFeatureList, which registers the whole widget set again and lays out
 * the cards for the current scrollOffset. Rendering paints the header and background fills first
 * and the widgets last, so the widgets sit on top.
 */
package com.mivetix.mod.modmenu;

import com.mivetix.mod.DrawStringCompat;
import com.mivetix.mod.ui.AnimationUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * MiveTix mod menu — dark settings screen with category tabs, a search box
 * and feature toggle cards.
 */
public class HeroModMenuScreen extends class_437 {

    /**
     * Tab buttons are built once per method_25426 and kept here so that each rebuild can register
     * the same buttons again.
     */
    private final List<class_4185> categoryTabs = new ArrayList<>();
    private final List<FeatureToggleWidget> featureToggles = new ArrayList<>();
    private final Set<String> favorites = new HashSet<>();
    /**
     * Starts on VISUAL. selectCategory is public and accepts any value, and rebuildFeatureList
     * handles null by listing every implemented feature.
     */
    private FeatureRegistry.Category selectedCategory = FeatureRegistry.Category.VISUAL;
    private class_342 searchBox;
    private String searchText = "";
    /**
     * Pixels the card list is shifted up; 0 places the first card at the list top. It is reset to
     * 0 on a category change and on every search edit.
     */
    private int scrollOffset = 0;
    /**
     * Set at the end of each rebuild and used to clamp wheel scrolling.
     */
    private int maxScroll = 0;
    private int selectedModuleIndex = -1;
    private static final int PAGE_SIZE = 8;
    private float fadeProgress = 0;
    private float targetScroll = 0;
    private float currentScroll = 0;
    private int hoveredWidget = -1;

    // Icon characters for each category
    private static final String[] CATEGORY_ICONS = {
        "\u2726", "\u2191", "\u2665", "\u25C6", "\u2606",
        "\u271A", "\u266A", "\u260E", "\u2660", "\u2699",
        "\u2630", "\u266B", "\u2692", "\u2611", "\u2699"
    };

    public HeroModMenuScreen() {
        super(class_2561.method_43470("MiveTix"));
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        categoryTabs.clear();

        // ── Category tab bar ──
        int tabY = 35;
        // Tabs share the width less 10 px margins and are never narrower than 50 px. For example,
        // a 420 px screen with 10 categories gives 400 / 10 = 40, which is raised to 50, so the
        // row can run past the right edge.
        int tabW = Math.max(50, (this.field_22789 - 20) / Math.max(1, FeatureRegistry.Category.values().length));
        int tx = 10;
        for (FeatureRegistry.Category cat : FeatureRegistry.Category.values()) {
            // The modulo wraps around the icon array when there are more categories than icons.
            String icon = CATEGORY_ICONS[cat.ordinal() % CATEGORY_ICONS.length];
            class_4185 btn = class_4185.method_46430(
                class_2561.method_43470(icon + " " + cat.name()),
                button -> selectCategory(cat)
            ).method_46433(tx, tabY).method_46437(tabW - 2, 22).method_46431();
            categoryTabs.add(btn);
            tx += tabW;
        }

        // ── Search box ──
        this.searchBox = new class_342(this.field_22793, 10, tabY + 28, this.field_22789 - 220, 20, class_2561.method_43470(""));
        this.searchBox.method_1880(64);
        // Lower-casing here matches the lower-cased name and description checks in
        // rebuildFeatureList, so search ignores case. Scroll returns to the top so the filtered
        // list is not shown part-way down.
        this.searchBox.method_1863(text -> {
            searchText = text.toLowerCase();
            scrollOffset = 0;
            rebuildFeatureList();
        });

        rebuildFeatureList();
    }

    private void rebuildFeatureList() {
        this.featureToggles.clear();
        this.method_37067();
        // Every rebuild registers the tabs and search box again, together with fresh action
        // buttons and cards.
        for (class_4185 w : categoryTabs) this.method_37063(w);
        this.method_37063(searchBox);

        int btnY = 63;
        // Enable all / Disable all
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Enable All"),
            btn -> {
                // Enable All and Disable All change only the implemented features of the selected
                // category. The rebuild afterwards is needed because each card reads its on or off
                // state from FeatureRegistry only when it is created.
                for (FeatureRegistry.Feature f : FeatureRegistry.implemented(selectedCategory)) {
                    FeatureRegistry.setEnabled(f.id(), true);
                }
                FeatureRegistry.save();
                rebuildFeatureList();
            }
        ).method_46433(this.field_22789 - 120, btnY).method_46437(55, 20).method_46431());

        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Disable All"),
            btn -> {
                for (FeatureRegistry.Feature f : FeatureRegistry.implemented(selectedCategory)) {
                    FeatureRegistry.setEnabled(f.id(), false);
                }
                FeatureRegistry.save();
                rebuildFeatureList();
            }
        ).method_46433(this.field_22789 - 60, btnY).method_46437(55, 20).method_46431());

        // Reset button, left of Enable All, so it stays clear of the cards below
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Reset"),
            btn -> resetAll()
        ).method_46433(this.field_22789 - 180, btnY).method_46437(55, 20).method_46431());

        // Back button
        this.method_37063(class_4185.method_46430(
            class_2561.method_43470("Back"),
            btn -> this.field_22787.method_1507(null)
        ).method_46433(this.field_22789 - 60, 5).method_46437(50, 20).method_46431());

        // Feature toggle widgets — cards
        int cardX = 10;
        int cardW = this.field_22789 - 20;
        int cardH = 34;
        // Cards start 30 px below the search box and move up by scrollOffset. Scrolling works by
        // rebuilding the cards at new positions; a card that would start above the list top is
        // left out, so it never covers the search box, tabs and buttons.
        int listTop = searchBox.method_46427() + 30;
        // Example: the search box sits at y 63, so listTop is 93. With scrollOffset 50 the first
        // card would start at 43 and the second at 81, both above 93, so both are dropped and the
        // third is placed at 119.
        int startY = listTop - scrollOffset;
        List<FeatureRegistry.Feature> features = selectedCategory != null
                ? FeatureRegistry.implemented(selectedCategory)
                : FeatureRegistry.getAllFeatures().stream()
                        .filter(f -> FeatureRegistry.isImplemented(f.id()))
                        .toList();
        int y = startY;
        for (FeatureRegistry.Feature feature : features) {
            // Features that fail the search are skipped without advancing y, so the matching cards
            // close up with no gaps.
            if (!searchText.isEmpty() && !feature.name().toLowerCase().contains(searchText)
                    && !feature.description().toLowerCase().contains(searchText)) continue;
            // Cards scrolled above the top still advance y by one slot, which keeps the remaining
            // cards at their scrolled positions. Cards below the screen bottom are still created.
            if (y < listTop) {
                y += cardH + 4;
                continue;
            }
            FeatureToggleWidget toggle = new FeatureToggleWidget(
                    cardX, y, cardW, cardH, feature,
                    FeatureRegistry.isEnabled(feature.id()),
                    this::onToggleChanged
            );
            featureToggles.add(toggle);
            this.method_37063(toggle);
            y += cardH + 4;
        }

        // y + scrollOffset is the unscrolled bottom of the list, so maxScroll is how far the list
        // overflows the screen, plus 20 px. Example: listTop 93 and 10 matching cards give 93 + 10
        // × 38 = 473; on a 300 px tall screen that is 473 - 300 + 20 = 193.
        maxScroll = Math.max(0, y + scrollOffset - this.field_22790 + 20);
    }

    private void resetAll() {
        // Reset covers every registered feature in every category, including ones that are not
        // implemented, not only the cards on show.
        for (FeatureRegistry.Feature f : FeatureRegistry.getAllFeatures()) {
            FeatureRegistry.setEnabled(f.id(), f.defaultEnabled());
        }
        FeatureRegistry.save();
        rebuildFeatureList();
    }

    public void selectCategory(FeatureRegistry.Category cat) {
        this.selectedCategory = cat;
        // Scroll goes back to the top and the module index to -1, so a new category does not open
        // part-way down.
        this.scrollOffset = 0;
        this.selectedModuleIndex = -1;
        rebuildFeatureList();
    }

    public void onToggleChanged() {}

    @Override
    public void method_25420(class_332 gui, int mouseX, int mouseY, float delta) {
        // The background is drawn once at the start of method_25394, before the dark fills.
    }

    @Override
    public void method_25394(class_332 gui, int mouseX, int mouseY, float delta) {
        // Animate
        float dt = AnimationUtil.getDelta();
        // Each frame these values ease toward their targets by a fraction scaled by the frame
        // delta from AnimationUtil.
        fadeProgress = AnimationUtil.lerp(fadeProgress, 1f, dt * 5f);
        currentScroll = AnimationUtil.lerp(currentScroll, targetScroll, dt * 10f);

        // Calls the superclass background directly, because this class's own method_25420 does
        // nothing.
        super.method_25420(gui, mouseX, mouseY, delta);

        // Dark background
        gui.method_25294(0, 0, this.field_22789, 30, 0xFF0A0A0F);
        gui.method_25294(0, 30, this.field_22789, this.field_22790, 0xFF1A1A2E);

        // Title
        DrawStringCompat.draw(gui, this.field_22793, class_2561.method_43470("\u00a7lMiveTix"), 10, 8, 0xFF7c3aed);
        // The first number counts only the cards built on the last rebuild, that is, matching
        // features not scrolled above the list top. For example, "6/40 Modules" is shown against
        // every registered feature.
        String count = featureToggles.size() + "/" + FeatureRegistry.getAllFeatures().size() + " Modules";
        // Right-aligned: x is the screen width minus the text width minus a 10 px margin.
        DrawStringCompat.draw(gui, this.field_22793, class_2561.method_43470("\u00a77" + count), this.field_22789 - this.field_22793.method_1727(count) - 10, 8, 0xFF9ca3af);

        // Drawn after the fills so the registered widgets appear on top of them.
        super.method_25394(gui, mouseX, mouseY, delta);
    }

    public boolean method_25401(double mx, double my, double scrollX, double scrollY) {
        // A wheel notch with scrollY 1 lowers targetScroll by 10 px, clamped to 0 through
        // maxScroll. The whole-pixel value then becomes scrollOffset and the cards are rebuilt.
        targetScroll = (int) Math.max(0, Math.min(maxScroll, targetScroll - scrollY * 10));
        scrollOffset = (int) targetScroll;
        rebuildFeatureList();
        return true;
    }

    @Override
    public boolean method_25404(int key, int scanCode, int modifiers) {
        // Escape closes the screen by passing null to method_1507, the same call the Back button
        // makes.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            this.field_22787.method_1507(null);
            return true;
        }
        return super.method_25404(key, scanCode, modifiers);
    }
}
