/*
 * Lists the voice sessions from the bootstrap's VoiceSessionManager, sorted by channel id, with
 * the participants of each. The local player can open a channel or join and leave sessions.
 * method_25426 builds one Join or Leave button per session and method_25394 draws the rows, both
 * from sessions(...). Rows run from y 70 in 14-pixel steps and are cut off past field_22790 - 30,
 * so each button matches its row by index. Each action calls method_41843, which rebuilds the
 * buttons with the new membership.
 */
package com.mivetix.mod.screen;

import com.mivetix.core.social.voice.VoiceParticipant;
import com.mivetix.core.social.voice.VoiceSession;
import com.mivetix.core.social.voice.VoiceSessionManager;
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
 * Voice sessions by channel with who is in each; the local player opens a channel (and joins it),
 * joins or leaves one. The last one out ends the session.
 */
@Environment(EnvType.CLIENT)
public class HeroVoiceScreen extends class_437 {

    private class_342 channelField;

    public HeroVoiceScreen() {
        super(class_2561.method_43470("Voice Chat"));
    }

    private static List<VoiceSession> sessions(VoiceSessionManager voice) {
        // Sorting gives the build and draw passes the same order, whatever order listSessions
        // returns.
        return voice.listSessions().stream().sorted(Comparator.comparing(VoiceSession::channelId)).toList();
    }

    private static boolean inSession(VoiceSession session, String userId) {
        // Matches on userId, so the local player counts as joined by UUID regardless of display
        // name.
        return session.participants().stream().anyMatch(p -> p.userId().equals(userId));
    }

    @Override
    protected void method_25426() {
        class_310 mc = class_310.method_1551();
        MiveTixBootstrap b = MiveTixMod.getBootstrap();
        VoiceSessionManager voice = b.voice();
        String me = b.player().getUUID();

        channelField = method_37063(new class_342(mc.field_1772, 10, 28, 150, 20, class_2561.method_43470("Channel name...")));
        method_37063(class_4185.method_46430(class_2561.method_43470("Open Channel"), btn -> {
            String channel = channelField.method_1882().trim();
            // A blank name becomes channel- plus the session count plus one, so with 2 sessions
            // open it is channel-3. The player then joins the new session at once.
            VoiceSession session = voice.createSession(channel.isEmpty() ? "channel-" + (voice.count() + 1) : channel);
            voice.joinSession(session.sessionId(), me, b.player().getUsername());
            method_41843();
        }).method_46433(165, 28).method_46437(80, 20).method_46431());

        int y = 70;
        for (VoiceSession session : sessions(voice)) {
            if (y > this.field_22790 - 30) break;
            // Read when building, so the label and the action both reflect membership at that
            // moment; pressing rebuilds to flip it.
            boolean joined = inSession(session, me);
            method_37063(class_4185.method_46430(class_2561.method_43470(joined ? "Leave" : "Join"), btn -> {
                if (joined) voice.leaveSession(session.sessionId(), me);
                else voice.joinSession(session.sessionId(), me, b.player().getUsername());
                method_41843();
            }).method_46433(this.field_22789 - 60, y - 2).method_46437(50, 12).method_46431());
            y += 14;
        }

        method_37063(class_4185.method_46430(class_2561.method_43470("Close"), btn -> mc.method_1507(null))
                .method_46433(this.field_22789 - 60, 5).method_46437(50, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 gui, int mouseX, int mouseY, float delta) {
        super.method_25394(gui, mouseX, mouseY, delta);
        class_327 font = class_310.method_1551().field_1772;
        MiveTixBootstrap b = MiveTixMod.getBootstrap();
        String me = b.player().getUUID();

        DrawStringCompat.draw(gui, font, class_2561.method_43470("§lVoice Chat"), 10, 8, 0xFF7C3AED);
        List<VoiceSession> sessions = sessions(b.voice());
        DrawStringCompat.draw(gui, font, class_2561.method_43470("§fSessions (" + sessions.size() + ")"), 10, 56, 0);
        if (sessions.isEmpty()) {
            DrawStringCompat.draw(gui, font, class_2561.method_43470("§7No voice sessions — open a channel."), 10, 70, 0);
        }
        int y = 70;
        for (VoiceSession session : sessions) {
            if (y > this.field_22790 - 30) break;
            // Display names are joined with commas, so a session with no participants shows
            // nothing after the count.
            String names = String.join(", ", session.participants().stream().map(VoiceParticipant::displayName).toList());
            // A filled marker flags sessions the local player is in; an open one marks the rest.
            DrawStringCompat.draw(gui, font, class_2561.method_43470((inSession(session, me) ? "§a● " : "§7○ ") + "§f" + session.channelId()
                    + " §7(" + session.participants().size() + "): " + names), 10, y, 0);
            y += 14;
        }
    }
}
