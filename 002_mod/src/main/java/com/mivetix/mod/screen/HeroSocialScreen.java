/*
 * Shows the local player's friends and pending requests, the guild list and the player's party.
 * Buttons change presence status, send a friend request, create a guild, accept, decline or remove
 * friends, and create or leave a party. method_25426 builds the buttons from the current state and
 * method_25394 draws the rows. Both walk friends(b) with the same scroll offset and window (y 70
 * to field_22790 - 50), so the row buttons line up with the names. Every action ends in
 * method_41843; the typed name, message and scroll survive it because they are fields or are
 * copied into the new text field. All services come from the bootstrap.
 */
package com.mivetix.mod.screen;

import com.mivetix.core.social.friends.FriendRecord;
import com.mivetix.core.social.friends.RelationshipStatus;
import com.mivetix.core.social.guilds.GuildRecord;
import com.mivetix.core.social.guilds.GuildVisibility;
import com.mivetix.core.social.parties.Party;
import com.mivetix.core.social.presence.PresenceRecord;
import com.mivetix.core.social.presence.PresenceStatus;
import com.mivetix.mod.DrawStringCompat;
import com.mivetix.mod.MiveTixBootstrap;
import com.mivetix.mod.MiveTixMod;

import java.util.Comparator;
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
 * Friends and pending requests on the left, guilds and the player's party on the right, the
 * player's presence status on a button that steps through the statuses. The player is the local
 * player, by UUID.
 */
@Environment(EnvType.CLIENT)
public class HeroSocialScreen extends class_437 {

    private class_342 nameField;
    /**
     * Feedback from the last Add Friend or New Guild press, drawn near the bottom.
     */
    private String message = "";
    /**
     * Pixel offset of the friend list; never below 0.
     */
    private int scroll = 0;

    public HeroSocialScreen() {
        super(class_2561.method_43470("Social Hub"));
    }

    @Override
    protected void method_25426() {
        class_310 mc = class_310.method_1551();
        MiveTixBootstrap b = MiveTixMod.getBootstrap();
        String me = b.player().getUUID();
        int cx = this.field_22789 / 2;

        // The label is read when the button is built, which is why the press rebuilds the screen
        // to show the new status.
        method_37063(class_4185.method_46430(class_2561.method_43470("Status: " + status(b, me)), btn -> {
            PresenceStatus[] all = PresenceStatus.values();
            // Steps to the next status by ordinal, and the modulo wraps the last value back to
            // index 0. With no presence record the current status counts as OFFLINE, so stepping
            // starts from there.
            b.presence().setStatus(me, all[(status(b, me).ordinal() + 1) % all.length]);
            method_41843();
        }).method_46433(10, 28).method_46437(110, 20).method_46431());

        // The old field's text is copied before the field is replaced, so typing survives each
        // rebuild; on the first build the field is still null.
        String typed = nameField != null ? nameField.method_1882() : "";
        nameField = method_37063(new class_342(mc.field_1772, 125, 28, 120, 20, class_2561.method_43470("Name...")));
        nameField.method_1852(typed);
        method_37063(class_4185.method_46430(class_2561.method_43470("Add Friend"), btn -> {
            String name = nameField.method_1882().trim();
            if (name.isEmpty()) return;
            // The typed name is passed as both arguments. A null return is reported as the name
            // being already listed.
            message = b.friendRequests().sendRequest(name, name) != null ? "§aRequest sent to " + name : "§cAlready listed: " + name;
            method_41843();
        }).method_46433(250, 28).method_46437(70, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("New Guild"), btn -> {
            String name = nameField.method_1882().trim();
            if (name.isEmpty()) return;
            // The local player, by UUID and username, is the creator. The guild is always public
            // with an empty description.
            b.guilds().createGuild(name, "", me, b.player().getUsername(), GuildVisibility.PUBLIC);
            message = "§aGuild created: " + name;
            method_41843();
        }).method_46433(325, 28).method_46437(70, 20).method_46431());

        int y = 70 - scroll;
        for (FriendRecord f : friends(b)) {
            // Only rows inside the window get buttons; rows outside still advance y, matching
            // method_25394.
            if (y >= 70 && y <= this.field_22790 - 50) {
                // PENDING_OUTGOING rows get Accept at x 120 and Decline at 166; every other shown
                // status gets Remove at 166.
                if (f.status() == RelationshipStatus.PENDING_OUTGOING) {
                    method_37063(rowButton("Accept", 120, y, () -> b.friendRequests().acceptRequest(f.id())));
                    method_37063(rowButton("Decline", 166, y, () -> b.friendRequests().declineRequest(f.id())));
                } else {
                    method_37063(rowButton("Remove", 166, y, () -> b.friendRequests().removeFriend(f.id())));
                }
            }
            y += 14;
        }

        // Read once per build, so the button's label and its action both use the party found then;
        // the rebuild after a press reads it again.
        Party party = b.parties().findPartyByMember(me);
        method_37063(class_4185.method_46430(class_2561.method_43470(party == null ? "Create Party" : "Leave Party"), btn -> {
            // The new party is named with the player's username followed by 's Party.
            if (party == null) b.parties().createParty(b.player().getUsername() + "'s Party", me, b.player().getUsername());
            else b.parties().leaveParty(party.id(), me);
            method_41843();
        }).method_46433(cx + 10, this.field_22790 - 40).method_46437(90, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Close"), btn -> mc.method_1507(null))
                .method_46433(this.field_22789 - 60, 5).method_46437(50, 20).method_46431());
    }

    /**
     * Shared by the friend row buttons: runs the action, then rebuilds so the row shows the new
     * state. y is the row's text line, and the button sits 2 pixels above it.
     */
    private class_4185 rowButton(String label, int x, int y, Runnable action) {
        return class_4185.method_46430(class_2561.method_43470(label), btn -> {
            action.run();
            method_41843();
        }).method_46433(x, y - 2).method_46437(44, 12).method_46431();
    }

    private static PresenceStatus status(MiveTixBootstrap b, String me) {
        // A missing presence record reads as OFFLINE.
        PresenceRecord r = b.presence().getPresence(me);
        return r != null ? r.status() : PresenceStatus.OFFLINE;
    }

    private static List<FriendRecord> friends(MiveTixBootstrap b) {
        // Blocked records are hidden and the rest are sorted by display name, so the build and
        // draw passes see the same order.
        return b.friends().all().stream().filter(f -> f.status() != RelationshipStatus.BLOCKED)
                .sorted(Comparator.comparing(FriendRecord::displayName)).toList();
    }

    @Override
    public void method_25394(class_332 gui, int mouseX, int mouseY, float delta) {
        super.method_25394(gui, mouseX, mouseY, delta);
        class_327 font = class_310.method_1551().field_1772;
        MiveTixBootstrap b = MiveTixMod.getBootstrap();
        String me = b.player().getUUID();
        int rx = this.field_22789 / 2 + 10;

        DrawStringCompat.draw(gui, font, class_2561.method_43470("§lSocial Hub"), 10, 8, 0xFF7C3AED);

        List<FriendRecord> friends = friends(b);
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§fFriends (" + friends.size() + ")"), 10, 56, 0);
        if (friends.isEmpty()) {
            DrawStringCompat.draw(gui, font, class_2561.method_43470("§7No friends yet — type a name, Add Friend."), 10, 70, 0);
        }
        int y = 70 - scroll;
        for (FriendRecord f : friends) {
            if (y >= 70 && y <= this.field_22790 - 50) {
                // Outgoing pending requests are marked and drawn in a different colour from
                // settled friends.
                String shown = f.status() == RelationshipStatus.PENDING_OUTGOING ? "§e" + f.displayName() + " §7(pending)" : "§f" + f.displayName();
                DrawStringCompat.draw(gui, font, class_2561.method_43470(shown), 10, y, 0);
            }
            y += 14;
        }

        List<GuildRecord> guilds = b.guilds().listGuilds();
        int ry = 56;
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§fGuilds (" + guilds.size() + ")"), rx, ry, 0);
        // Only the first four guilds are drawn, though the heading counts all of them.
        for (GuildRecord g : guilds.subList(0, Math.min(4, guilds.size()))) {
            DrawStringCompat.draw(gui, font, class_2561.method_43470("§f" + g.name() + " §7" + g.visibility()), rx, ry += 12, 0);
        }
        // ry is the last guild line here, so adding 18 leaves a gap before the party block.
        ry += 18;
        Party party = b.parties().findPartyByMember(me);
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§fParty"), rx, ry, 0);
        DrawStringCompat.draw(gui, font, class_2561.method_43470(party == null ? "§7Not in a party"
                : "§f" + party.name() + " §7(" + party.members().size() + " member(s))"), rx, ry + 12, 0);

        if (!message.isEmpty()) DrawStringCompat.draw(gui, font, class_2561.method_43470(message), 10, this.field_22790 - 20, 0);
    }

    public boolean method_25401(double mx, double my, double sx, double sy) {
        // Each scroll unit moves 14 pixels, one friend row, and the rebuild moves the row buttons
        // along.
        scroll = Math.max(0, scroll - (int) (sy * 14));
        method_41843();
        return true;
    }
}
