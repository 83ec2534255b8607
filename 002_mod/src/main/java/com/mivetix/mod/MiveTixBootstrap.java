/*
 * Builds and holds the client's core managers, stores and game adapters, and passes ticks on to
 * the feature modules. initialize must run first. It starts the MiveTix core, creates the stores
 * and gives each one to the manager that uses it, creates the adapters, then initializes
 * HeroModules, and only after that sets the initialized flag. onTick does nothing until that flag
 * is set, and shutdown clears it before stopping the macro engine and the core. The accessors
 * return plain fields, which are null before initialize and stay null for any step that initialize
 * did not reach because it threw.
 */
package com.mivetix.mod;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.core.ioscompanion.NotificationManager;
import com.mivetix.core.localization.LocalizationManager;
import com.mivetix.core.macro.MacroEngine;
import com.mivetix.mod.adapter.InventoryAdapter;
import com.mivetix.mod.adapter.PlayerAdapter;
import com.mivetix.mod.adapter.WorldAdapter;
import com.mivetix.mod.overlay.HeroOverlay;

import java.util.concurrent.atomic.AtomicBoolean;

public class MiveTixBootstrap {

    private static final Logger log = LoggerFactory.getLogger(MiveTixBootstrap.class);
    /**
     * Set only as the last step of initialize, so a throw partway through leaves it false and
     * onTick keeps skipping. AtomicBoolean makes the write visible to the thread that calls
     * onTick.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Set at the start of initialize and read by getUptimeMs. Before initialize runs it is zero,
     * so getUptimeMs then returns the whole current epoch time in milliseconds rather than an
     * uptime.
     */
    private long startTime;

    private LocalizationManager localizationManager;
    private NotificationManager notificationManager;
    private com.mivetix.core.security.SecurityManager securityManager;
    private com.mivetix.core.chat.ChatManager chatManager;
    private com.mivetix.core.social.friends.FriendStore friendStore;
    private com.mivetix.core.social.friends.FriendRequestManager friendRequestManager;
    private com.mivetix.core.social.guilds.GuildManager guildManager;
    private com.mivetix.core.social.parties.PartyManager partyManager;
    private com.mivetix.core.social.presence.PresenceManager presenceManager;
    private com.mivetix.core.social.voice.VoiceSessionManager voiceSessionManager;
    private com.mivetix.core.social.communities.CommunityManager communityManager;
    private com.mivetix.core.social.events.EventManager eventManager;
    private com.mivetix.core.marketplace.MarketplaceManager marketplaceManager;
    private com.mivetix.core.creator.CreatorEconomyManager creatorEconomyManager;
    private com.mivetix.core.capes.CapeManager capeManager;
    private com.mivetix.core.capes.CapeOwnershipManager capeOwnershipManager;
    private com.mivetix.core.cosmetics.CosmeticManager cosmeticManager;
    private com.mivetix.core.cosmetics.CosmeticRegistry cosmeticRegistry;
    private com.mivetix.core.emotes.EmoteManager emoteManager;
    private com.mivetix.core.screenshotstudio.ScreenshotStudioManager screenshotStudioManager;
    private com.mivetix.core.replaystudio.ReplayStudioManager replayStudioManager;
    private com.mivetix.core.pvp.PvpManager pvpManager;
    private com.mivetix.core.survival.SurvivalManager survivalManager;
    private com.mivetix.core.creative.CreativeManager creativeManager;
    private com.mivetix.core.accounts.ProfileManager profileManager;
    private PlayerAdapter playerAdapter;
    private WorldAdapter worldAdapter;
    private InventoryAdapter inventoryAdapter;
    private com.mivetix.mod.adapter.ChatAdapter chatAdapter;
    private HeroOverlay heroOverlay;
    private HeroModules modules;

    /**
     * Nothing stops a second call: it builds fresh instances, replaces every field including
     * modules, and calls MiveTix.bootstrap again.
     */
    public void initialize() {
        startTime = System.currentTimeMillis();
        log.info("=== Hero Client Bootstrap ===");
        // getImplementationVersion reads the jar manifest and returns null when the package has no
        // such entry, for example when run from unpacked classes, so the log line then shows null.
        log.info("Hero Client v{}", getClass().getPackage().getImplementationVersion());

        // The core starts first: its services, config, event bus and module manager exist for
        // everything built below, and the feature modules load through its module loader.
        MiveTix.bootstrap();

        // These stores stay local. Each is passed only to its manager below and no field keeps it,
        // so that manager is the only way to reach it.
        com.mivetix.core.social.guilds.GuildStore guildStore = new com.mivetix.core.social.guilds.GuildStore();
        com.mivetix.core.social.presence.PresenceStore presenceStore = new com.mivetix.core.social.presence.PresenceStore();
        com.mivetix.core.social.communities.CommunityStore communityStore = new com.mivetix.core.social.communities.CommunityStore();
        com.mivetix.core.social.events.EventStore eventStore = new com.mivetix.core.social.events.EventStore();
        com.mivetix.core.survival.SurvivalStore survivalStore = new com.mivetix.core.survival.SurvivalStore();
        com.mivetix.core.creative.CreativeStore creativeStore = new com.mivetix.core.creative.CreativeStore();
        com.mivetix.core.pvp.PvpStore pvpStore = new com.mivetix.core.pvp.PvpStore();
        log.info("Stores initialized");

        localizationManager = new LocalizationManager();
        notificationManager = new NotificationManager();
        securityManager = new com.mivetix.core.security.SecurityManager();
        chatManager = new com.mivetix.core.chat.ChatManager();
        log.info("Core systems initialized");

        // FriendStore, unlike the stores above, is kept in a field. friends() returns the same
        // instance that FriendRequestManager receives in its constructor.
        friendStore = new com.mivetix.core.social.friends.FriendStore();
        friendRequestManager = new com.mivetix.core.social.friends.FriendRequestManager(friendStore);
        guildManager = new com.mivetix.core.social.guilds.GuildManager(guildStore);
        partyManager = new com.mivetix.core.social.parties.PartyManager();
        presenceManager = new com.mivetix.core.social.presence.PresenceManager(presenceStore);
        voiceSessionManager = new com.mivetix.core.social.voice.VoiceSessionManager();
        communityManager = new com.mivetix.core.social.communities.CommunityManager(communityStore);
        eventManager = new com.mivetix.core.social.events.EventManager(eventStore);
        log.info("Social systems initialized");

        marketplaceManager = new com.mivetix.core.marketplace.MarketplaceManager();
        creatorEconomyManager = new com.mivetix.core.creator.CreatorEconomyManager();
        log.info("Commerce systems initialized");

        capeManager = new com.mivetix.core.capes.CapeManager();
        capeOwnershipManager = new com.mivetix.core.capes.CapeOwnershipManager();
        cosmeticManager = new com.mivetix.core.cosmetics.CosmeticManager();
        cosmeticRegistry = new com.mivetix.core.cosmetics.CosmeticRegistry();
        emoteManager = new com.mivetix.core.emotes.EmoteManager();
        log.info("Cosmetics systems initialized");

        screenshotStudioManager = new com.mivetix.core.screenshotstudio.ScreenshotStudioManager();
        replayStudioManager = new com.mivetix.core.replaystudio.ReplayStudioManager();
        log.info("Tools systems initialized");

        pvpManager = new com.mivetix.core.pvp.PvpManager(pvpStore);
        survivalManager = new com.mivetix.core.survival.SurvivalManager(survivalStore);
        creativeManager = new com.mivetix.core.creative.CreativeManager(creativeStore);
        log.info("Gameplay systems initialized");

        profileManager = new com.mivetix.core.accounts.ProfileManager();
        log.info("Account systems initialized");

        // The adapters come after all managers. FeatureRouter reads chatAdapter() and player()
        // from here, so both are null until this point has been reached.
        playerAdapter = new PlayerAdapter();
        worldAdapter = new WorldAdapter();
        inventoryAdapter = new InventoryAdapter();
        chatAdapter = new com.mivetix.mod.adapter.ChatAdapter();
        log.info("Adapters initialized");

        // Built in a local and stored in the field only after its initialize returns. If that call
        // throws, modules stays null or keeps an earlier instance, instead of holding one that is
        // partly set up.
        HeroModules newModules = new HeroModules();
        newModules.initialize();
        modules = newModules;
        log.info("Feature modules initialized");

        // Set last, after modules exists, because onTick calls modules.tick without a null check.
        initialized.set(true);
        log.info("=== Hero Client Bootstrap complete ({}ms) ===", System.currentTimeMillis() - startTime);
    }

    /**
     * Called from MiveTixMod's end-of-tick handler. It returns early until initialize has
     * completed, and again once shutdown has cleared the flag.
     */
    public void onTick() {
        if (!initialized.get()) return;
        modules.tick();
    }

    /**
     * Clears the flag, stops the macro engine whose playing thread would keep the game running,
     * and stops the core. Managers and adapters stay referenced and the accessors keep returning
     * them.
     */
    public void shutdown() {
        initialized.set(false);
        // The macro engine is taken from the core's service registry and stopped while the core is
        // still running; the core itself is shut down only afterwards.
        MiveTix.getInstance().services().require(MacroEngine.class).shutdown();
        MiveTix.getInstance().shutdown();
        log.info("Hero Client shutdown");
    }

    public boolean isInitialized() { return initialized.get(); }
    public long getUptimeMs() { return System.currentTimeMillis() - startTime; }

    // Accessors
    public LocalizationManager localization() { return localizationManager; }
    /**
     * Like localization() above, every accessor returns its field as it is: null before
     * initialize, then the same instance on each call until initialize runs again.
     */
    public NotificationManager notifications() { return notificationManager; }
    public com.mivetix.core.security.SecurityManager security() { return securityManager; }
    public com.mivetix.core.chat.ChatManager chat() { return chatManager; }
    public com.mivetix.core.social.friends.FriendStore friends() { return friendStore; }
    public com.mivetix.core.social.friends.FriendRequestManager friendRequests() { return friendRequestManager; }
    public com.mivetix.core.social.guilds.GuildManager guilds() { return guildManager; }
    public com.mivetix.core.social.parties.PartyManager parties() { return partyManager; }
    public com.mivetix.core.social.presence.PresenceManager presence() { return presenceManager; }
    public com.mivetix.core.social.voice.VoiceSessionManager voice() { return voiceSessionManager; }
    public com.mivetix.core.social.communities.CommunityManager communities() { return communityManager; }
    public com.mivetix.core.social.events.EventManager events() { return eventManager; }
    public com.mivetix.core.marketplace.MarketplaceManager marketplace() { return marketplaceManager; }
    public com.mivetix.core.creator.CreatorEconomyManager creatorEconomy() { return creatorEconomyManager; }
    public com.mivetix.core.capes.CapeManager capes() { return capeManager; }
    public com.mivetix.core.capes.CapeOwnershipManager capeOwnership() { return capeOwnershipManager; }
    public com.mivetix.core.cosmetics.CosmeticManager cosmetics() { return cosmeticManager; }
    public com.mivetix.core.cosmetics.CosmeticRegistry cosmeticRegistry() { return cosmeticRegistry; }
    public com.mivetix.core.emotes.EmoteManager emotes() { return emoteManager; }
    public com.mivetix.core.screenshotstudio.ScreenshotStudioManager screenshots() { return screenshotStudioManager; }
    public com.mivetix.core.replaystudio.ReplayStudioManager replay() { return replayStudioManager; }
    public com.mivetix.core.pvp.PvpManager pvp() { return pvpManager; }
    public com.mivetix.core.survival.SurvivalManager survival() { return survivalManager; }
    public com.mivetix.core.creative.CreativeManager creative() { return creativeManager; }
    public com.mivetix.core.accounts.ProfileManager profiles() { return profileManager; }
    public PlayerAdapter player() { return playerAdapter; }
    public WorldAdapter world() { return worldAdapter; }
    public InventoryAdapter inventory() { return inventoryAdapter; }
    public com.mivetix.mod.adapter.ChatAdapter chatAdapter() { return chatAdapter; }
    public HeroModules modules() { return modules; }
}
