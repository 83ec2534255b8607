/*
 * Runs a text-driven client host. start builds the client, joins a world with a local player,
 * creates each client entrypoint listed in the fabric.mod.json files and opens the title screen.
 * main then passes each stdin line to run, which dispatches to helpers that tick, press key
 * bindings, act on the open screen or print what it draws. All helpers share the one client and
 * the static current host, so start must run before loader or run.
 */
package net.fabricmc.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_638;
import net.minecraft.class_746;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the game and the Fabric loader, which can't be had here. It reads every
 * fabric.mod.json on the class path, creates the client with a world and a local player in it,
 * calls each client entrypoint's onInitializeClient, shows the title screen, and then takes typed
 * commands (see HELP). Nothing is drawn as pixels: screens and the HUD print the text they draw.
 */
public final class StandInHost implements FabricLoader {

    static final String HELP = String.join("\n",
            "tick [n]            run n client ticks (default 1)",
            "press <key>         press and release a key binding (e.g. dashboard or key.mivetix.dashboard), then tick",
            "hold <key>          hold a key binding down; release <key> lets it go",
            "screen              show the open screen: the text it draws, then its shown buttons and fields",
            "click <n|label>     click button or field n (or the one whose label starts with label)",
            "type <n> <text>     type text into field n",
            "key <code>          press a keyboard key on the open screen (256 = Escape)",
            "drag <x1> <y1> <x2> <y2>   drag the mouse on the open screen",
            "scroll <amount>     scroll the mouse wheel on the open screen",
            "mouse <x> <y>       move the cursor",
            "hud                 render the HUD and show the text it draws",
            "chat                show the chat",
            "sent                show the commands sent to the server",
            "syncserver <port>   start the cloud sync stand-in on 127.0.0.1:<port>",
            "quit                stop the client");

    /**
     * Null until start runs, so FabricLoader.getInstance gives null before then, unlike Fabric,
     * where the loader exists before any entrypoint runs.
     */
    private static StandInHost current;

    private final Set<String> modIds = new LinkedHashSet<>();
    private final class_310 client;
    /** The cloud sync stand-in that syncserver started, stopped by quit. */
    private standin.CloudSyncServer syncServer;

    private StandInHost(File gameDirectory) {
        this.client = new class_310(gameDirectory);
    }

    /** The loader of the running host. */
    public static FabricLoader loader() {
        return current;
    }

    public static void main(String[] args) throws IOException {
        File gameDirectory = new File(args.length > 0 ? args[0] : "run");
        StandInHost host = start(gameDirectory);
        System.out.println("Stand-in host running in " + gameDirectory.getAbsolutePath() + "; type help for commands");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String output = host.run(line);
            if (!output.isEmpty()) {
                System.out.println(output);
            }
            if (line.trim().equals("quit")) {
                return;
            }
        }
        host.run("quit");
    }

    /** Starts the client in a game folder and runs the client entrypoints of every mod found. */
    public static StandInHost start(File gameDirectory) {
        gameDirectory.mkdirs();
        StandInHost host = new StandInHost(gameDirectory);
        current = host;
        class_638 world = new class_638(new class_2960("minecraft", "overworld"));
        // The world and player exist before any entrypoint runs, unlike the game, which starts at
        // the title screen with no world loaded.
        host.client.joinWorld(world, new class_746(world, "Player", 0.5, 64, 0.5));
        List<String> entrypoints = host.readMods();
        for (String className : entrypoints) {
            try {
                // Fabric also accepts Class::member entrypoint references; here Class.forName
                // fails on them.
                Class<?> type = Class.forName(className);
                ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create entrypoint " + className, e);
            }
        }
        // No CLIENT_STARTED event is fired once start finishes, unlike Fabric API, which fires it
        // after the client has started.
        host.client.method_1507(new class_442());
        return host;
    }

    private List<String> readMods() {
        List<String> entrypoints = new ArrayList<>();
        try {
            Enumeration<URL> files = getClass().getClassLoader().getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                try (var in = files.nextElement().openStream()) {
                    JsonObject mod = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                    // Only ids from these files are recorded, so isModLoaded answers false for
                    // minecraft, java and fabricloader, which Fabric reports as loaded.
                    modIds.add(mod.get("id").getAsString());
                    JsonObject points = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints") : new JsonObject();
                    if (points.has("client")) {
                        for (JsonElement entry : points.getAsJsonArray("client")) {
                            // Each client entry must be a JSON string naming a class; Fabric also
                            // accepts objects with adapter and value, which make getAsString throw
                            // here.
                            entrypoints.add(entry.getAsString());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return entrypoints;
    }

    @Override
    public boolean isModLoaded(String id) {
        return modIds.contains(id);
    }

    public class_310 client() {
        return client;
    }

    /** Runs one command and returns what it prints. */
    public String run(String line) {
        String[] words = line.trim().split("\\s+", 3);
        String command = words[0];
        String arg = words.length > 1 ? words[1] : "";
        try {
            return switch (command) {
                case "" -> "";
                case "help" -> HELP;
                case "tick" -> tick(arg.isEmpty() ? 1 : Integer.parseInt(arg));
                case "press" -> press(arg);
                case "hold" -> setHeld(arg, true);
                case "release" -> setHeld(arg, false);
                case "screen" -> screen();
                case "click" -> click(line.trim().substring(5).trim());
                case "type" -> type(Integer.parseInt(arg), words.length > 2 ? words[2] : "");
                case "key" -> onScreen(s -> s.method_25404(Integer.parseInt(arg), 0, 0));
                case "drag" -> drag(line.trim().substring(4).trim().split("\\s+"));
                case "scroll" -> onScreen(s -> s.method_25401(0, 0, 0, Double.parseDouble(arg)));
                case "mouse" -> mouse(line.trim().substring(5).trim().split("\\s+"));
                case "hud" -> hud();
                case "chat" -> String.join("\n", client.field_1705.method_1743().messages().stream()
                        .map(StandInHost::plain).toList());
                case "sent" -> String.join("\n", client.field_1724.field_3944.sentCommands().stream().map(c -> "/" + c).toList());
                case "syncserver" -> syncServer(Integer.parseInt(arg));
                case "quit" -> quit();
                default -> "Unknown command: " + command + " (type help)";
            };
        } catch (RuntimeException e) {
            return "Error: " + e;
        }
    }

    private String tick(int count) {
        for (int i = 0; i < count; i++) {
            client.runTasks();
            client.field_1687.tick();
            // Only END_CLIENT_TICK is fired; Fabric API also fires START_CLIENT_TICK at the start
            // of each client tick.
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        }
        return "";
    }

    private class_304 binding(String name) {
        return java.util.stream.Stream.concat(KeyBindingHelper.registered().stream(), client.field_1690.keyBindings().stream())
                .filter(b -> b.method_1431().equals(name) || b.method_1431().endsWith("." + name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No key binding " + name));
    }

    private String press(String name) {
        class_304 binding = binding(name);
        binding.method_23481(true);
        tick(1);
        binding.method_23481(false);
        return afterAction();
    }

    private String setHeld(String name, boolean held) {
        binding(name).method_23481(held);
        return "";
    }

    /** After an action, the open screen if it changed, else nothing. */
    private String afterAction() {
        class_437 screen = client.field_1755;
        return screen == null ? "" : "(screen open: " + plain(screen.method_25440().getString()) + ")";
    }

    private String screen() {
        class_437 screen = client.field_1755;
        if (screen == null) {
            return "(no screen open)";
        }
        // The game draws a screen every frame; the second of two frames is shown, so a screen that
        // updates its widgets while drawing shows them as the player would see them.
        class_332 context = null;
        for (int frame = 0; frame < 2; frame++) {
            context = new class_332(screen.field_22789, screen.field_22790);
            screen.method_25394(context, (int) client.field_1729.method_1603(), (int) client.field_1729.method_1604(), 0f);
        }
        StringBuilder out = new StringBuilder("== " + plain(screen.method_25440().getString()) + " ==\n");
        for (String text : context.drawnLines()) {
            out.append(text).append('\n');
        }
        List<class_339> widgets = screen.method_25396();
        for (int i = 0; i < widgets.size(); i++) {
            class_339 widget = widgets.get(i);
            if (!widget.field_22764) {
                continue;
            }
            String kind = widget instanceof class_342 ? "field" : "button";
            String label = widget instanceof class_342 field ? field.method_1882() : plain(widget.method_25369().getString());
            out.append('[').append(i + 1).append("] ").append(kind).append(" \"").append(label).append("\"\n");
        }
        return out.toString().stripTrailing();
    }

    private class_339 widget(String which) {
        List<class_339> widgets = client.field_1755.method_25396();
        if (which.matches("\\d+")) {
            return widgets.get(Integer.parseInt(which) - 1);
        }
        return widgets.stream()
                .filter(w -> w.field_22764)
                .filter(w -> plain(w.method_25369().getString()).toLowerCase().startsWith(which.toLowerCase()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No widget " + which));
    }

    private String click(String which) {
        class_437 screen = requireScreen();
        class_339 widget = widget(which);
        screen.method_25402(widget.method_46426() + widget.method_25368() / 2.0,
                widget.method_46427() + widget.method_25364() / 2.0, 0);
        return afterAction();
    }

    private String type(int index, String text) {
        class_339 widget = requireScreen().method_25396().get(index - 1);
        if (!(widget instanceof class_342 field)) {
            throw new IllegalArgumentException("Widget " + index + " is not a text field");
        }
        field.method_1852(text);
        return "";
    }

    private String drag(String[] at) {
        class_437 screen = requireScreen();
        double x1 = Double.parseDouble(at[0]);
        double y1 = Double.parseDouble(at[1]);
        double x2 = Double.parseDouble(at[2]);
        double y2 = Double.parseDouble(at[3]);
        client.field_1729.moveTo(x1, y1);
        screen.method_25402(x1, y1, 0);
        screen.method_25403(x2, y2, 0, x2 - x1, y2 - y1);
        client.field_1729.moveTo(x2, y2);
        screen.method_25406(x2, y2, 0);
        return "";
    }

    private String mouse(String[] at) {
        client.field_1729.moveTo(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
        return "";
    }

    private String onScreen(java.util.function.Consumer<class_437> action) {
        action.accept(requireScreen());
        return afterAction();
    }

    private class_437 requireScreen() {
        if (client.field_1755 == null) {
            throw new IllegalStateException("No screen is open");
        }
        return client.field_1755;
    }

    private String hud() {
        class_332 context = new class_332(client.method_22683().method_4486(), client.method_22683().method_4502());
        HudRenderCallback.EVENT.invoker().onHudRender(context, new net.minecraft.class_9779() {
        });
        return String.join("\n", context.drawnLines());
    }

    private String syncServer(int port) {
        try {
            syncServer = standin.CloudSyncServer.start(port);
            return "Cloud sync stand-in on http://127.0.0.1:" + syncServer.port();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String quit() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
        if (syncServer != null) syncServer.stop();
        return "Stopped";
    }

    /** Text without its formatting codes. */
    private static String plain(String text) {
        return text.replaceAll("\u00a7.", "");
    }
}
