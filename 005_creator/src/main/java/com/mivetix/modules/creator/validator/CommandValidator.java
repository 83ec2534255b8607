/*
 * Validates and completes slash-command strings against a fixed registry of command descriptions
 * that the static initializer builds once. validate strips the text and requires a leading '/'. It
 * splits the body into tokens with splitCommandParts, which keeps quoted text and brace blocks
 * whole. It then scans the whole string for @p/@a/@r/@s/@e selectors and checks their bracketed
 * key=value arguments, and hands six commands to dedicated methods that check their leading
 * tokens. Problems collect in error, warning and suggestion lists, and the result is a failure
 * exactly when the error list is non-empty. getSuggestions reuses the registry and tokenizer for
 * name-prefix completion and a few fixed value lists, while getAllCommands and getCommandHelp
 * return registry entries.
 */
package com.mivetix.modules.creator.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The class has no instance fields. Every method reads only the static patterns, lists and the
 * COMMANDS registry, so all instances behave the same and share one registry.
 */
public class CommandValidator {

    private static final Pattern SELECTOR_PATTERN = Pattern.compile("@([parse])");
    private static final Pattern SELECTOR_ARGS_PATTERN = Pattern.compile("@[parse]\\s*\\[([^\\]]*)\\]");
    /**
     * Group 1 is the selector letter. Group 2 is the text between the brackets, or null when there
     * are no brackets. One level of nested [...] inside the arguments, as in nbt={Tags:["x"]}, is
     * kept in group 2; a ']' nested deeper ends them early.
     */
    private static final Pattern TARGET_SELECTOR_FULL = Pattern.compile("@([parse])(?:\\[((?:[^\\[\\]]|\\[[^\\[\\]]*\\])*)\\])?");
    /**
     * A plain decimal with an optional leading minus: "-3" and "2.50" match, while ".5", "1." and
     * "1e3" do not; INT_PATTERN below is the same without the fractional part.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^-?\\d+(\\.\\d+)?$");
    private static final Pattern INT_PATTERN = Pattern.compile("^-?\\d+$");
    /**
     * An optional '~' or '^' prefix followed by a required number, so "~5", "^-1.5" and "12" match
     * but a lone "~" does not; validateSelectorArgs applies it to the x, y, z, dx, dy and dz
     * selector arguments.
     */
    private static final Pattern COORDINATE_PATTERN = Pattern.compile("^[~^]?-?\\d+(\\.\\d+)?$");
    /**
     * Requires a namespace, a colon and lowercase characters only: "minecraft:stone" and
     * "pack:dir/file" match, "stone" and "Minecraft:stone" do not, and '/' is allowed only after
     * the colon.
     */
    private static final Pattern RESOURCE_LOCATION_PATTERN = Pattern.compile("^[a-z0-9._-]+:[a-z0-9._/-]+$");
    /**
     * Integer ranges in three shapes: an exact value or closed range ("5", "-3..7"), open below
     * ("..5") or open above ("5.."); a fractional bound such as "1.5..2" is rejected.
     * validateSelectorArgs applies it to distance, level, x_rotation and y_rotation.
     */
    private static final Pattern RANGE_PATTERN = Pattern.compile("^-?\\d+(\\.\\.-?\\d+)?$|^\\.\\.-?\\d+$|^-?\\d+\\.\\.$");
    /**
     * Only the hyphenated 8-4-4-4-12 hex form matches, in either letter case; the 32-digit form
     * without hyphens does not.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    /**
     * A whole-string match of the four mode words that ignores case, so "Creative" passes; the
     * gamemode selector case strips one leading '!' before matching.
     */
    private static final Pattern GAMEMODE_PATTERN = Pattern.compile("^(survival|creative|adventure|spectator)$", Pattern.CASE_INSENSITIVE);
    /**
     * Checks only that the value starts with '{' and ends with '}', without parsing what lies
     * between; since '.' excludes line terminators by default, a value containing a newline does
     * not match.
     */
    private static final Pattern NBT_PATTERN = Pattern.compile("^\\{.*}$");

    /**
     * These are the selector keys accepted by validateSelectorArgs, compared case-sensitively
     * through List.contains, so "Type=cow" is reported as unknown. Listed keys that have no case
     * in that method's switch (type, tag, team, name, predicate) accept any value.
     */
    private static final List<String> VALID_SELECTOR_ARGS = List.of(
            "x", "y", "z", "dx", "dy", "dz", "distance",
            "scores", "tag", "team", "name", "type", "predicate",
            "nbt", "advancements", "gamemode", "level",
            "limit", "sort", "x_rotation", "y_rotation"
    );

    /**
     * The sort value is compared exactly and case-sensitively against this list, unlike gamemode
     * values, which ignore case.
     */
    private static final List<String> VALID_SORT_VALUES = List.of("nearest", "furthest", "random", "arbitrary");

    /**
     * The registry is keyed by lowercase command name and written only by registerCommand from the
     * static initializer. validate, getSuggestions and getCommandHelp lowercase their input before
     * lookup. HashMap iteration order is unspecified, which is why getSuggestions sorts its
     * matches and getAllCommands returns entries in no fixed order.
     */
    private static final Map<String, CommandInfo> COMMANDS = new HashMap<>();

    static {
        // Each entry gives a name, syntax text, description, ParamInfo list, example commands and
        // an int passed as permissionLevel. validate only asks whether the name is registered;
        // argument checks live in the per-command methods, so editing a ParamInfo list changes
        // what getCommandHelp and getAllCommands return but not what validate accepts. Registering
        // a name twice keeps only the later entry, because registerCommand uses Map.put.
        registerCommand("give", "/give <targets> <item> [<count>]", "Gives items to players",
                List.of(new ParamInfo("targets", ParamType.ENTITY, false),
                        new ParamInfo("item", ParamType.ITEM, false),
                        new ParamInfo("count", ParamType.NUMBER, true, "1")),
                List.of("/give @p minecraft:diamond 64", "/give @a minecraft:stone 1"), 2);

        registerCommand("tp", "/tp [<targets>] <location>|<destination>", "Teleports entities",
                List.of(new ParamInfo("targets", ParamType.ENTITY, true),
                        new ParamInfo("location/destination", ParamType.STRING, false)),
                List.of("/tp @p 100 64 100", "/tp @p @e[type=cow,limit=1]", "/tp 100 64 100"), 2);

        registerCommand("setblock", "/setblock <pos> <block> [destroy|keep|replace]", "Changes a block at a position",
                List.of(new ParamInfo("pos", ParamType.COORDINATE, false),
                        new ParamInfo("block", ParamType.BLOCK, false),
                        new ParamInfo("mode", ParamType.ENUM, true, "replace", List.of("destroy", "keep", "replace"))),
                List.of("/setblock ~ ~ ~ minecraft:stone", "/setblock 100 64 100 minecraft:diamond_block destroy"), 2);

        registerCommand("fill", "/fill <from> <to> <block> [destroy|hollow|keep|outline|replace]", "Fills a region with blocks",
                List.of(new ParamInfo("from", ParamType.COORDINATE, false),
                        new ParamInfo("to", ParamType.COORDINATE, false),
                        new ParamInfo("block", ParamType.BLOCK, false),
                        new ParamInfo("mode", ParamType.ENUM, true, "replace", List.of("destroy", "hollow", "keep", "outline", "replace"))),
                List.of("/fill 0 64 0 10 70 10 minecraft:stone", "/fill ~-5 ~ ~-5 ~5 ~ ~5 minecraft:air hollow"), 2);

        registerCommand("summon", "/summon <entity> [<pos>] [<nbt>]", "Summons an entity",
                List.of(new ParamInfo("entity", ParamType.RESOURCE_LOCATION, false),
                        new ParamInfo("pos", ParamType.COORDINATE, true),
                        new ParamInfo("nbt", ParamType.NBT, true)),
                List.of("/summon minecraft:creeper ~ ~ ~", "/summon minecraft:pig ~ ~ ~ {NoAI:1b}"), 2);

        registerCommand("kill", "/kill [<targets>]", "Kills entities",
                List.of(new ParamInfo("targets", ParamType.ENTITY, true, "@s")),
                List.of("/kill", "/kill @e[type=zombie]", "/kill @p"), 2);

        registerCommand("effect", "/effect give|clear <targets> [<effect>] [<seconds>] [<amplifier>] [<hideParticles>]", "Gives or clears status effects",
                List.of(new ParamInfo("action", ParamType.ENUM, false, List.of("give", "clear")),
                        new ParamInfo("targets", ParamType.ENTITY, false),
                        new ParamInfo("effect", ParamType.RESOURCE_LOCATION, true),
                        new ParamInfo("seconds", ParamType.NUMBER, true, "30"),
                        new ParamInfo("amplifier", ParamType.NUMBER, true, "0"),
                        new ParamInfo("hideParticles", ParamType.BOOLEAN, true, "false")),
                List.of("/effect give @p minecraft:speed 30 1", "/effect clear @a minecraft:poison"), 2);

        registerCommand("enchant", "/enchant <targets> <enchantment> [<level>]", "Enchants a player's item",
                List.of(new ParamInfo("targets", ParamType.ENTITY, false),
                        new ParamInfo("enchantment", ParamType.RESOURCE_LOCATION, false),
                        new ParamInfo("level", ParamType.NUMBER, true, "1")),
                List.of("/enchant @p minecraft:sharpness 5", "/enchant @p minecraft:unbreaking 3"), 2);

        // For execute, validate checks only that a 'run' token follows; validateParameters routes
        // this command to validateExecute without consulting these parameters.
        registerCommand("execute", "/execute ...", "Executes commands with context",
                List.of(new ParamInfo("subcommand", ParamType.STRING, false)),
                List.of("/execute as @p run say hi", "/execute if entity @e[type=cow] run kill @e[type=cow]",
                        "/execute positioned 0 64 0 run summon minecraft:lightning_bolt"), 2);

        // validateScoreboard keeps its own copy of this subcommand list, and that copy is what
        // validate enforces, so the two must change together.
        registerCommand("scoreboard", "/scoreboard objectives|players ...", "Manages scoreboard objectives and players",
                List.of(new ParamInfo("subcommand", ParamType.ENUM, false, List.of("objectives", "players"))),
                List.of("/scoreboard objectives add deaths deathCount", "/scoreboard players set @p kills 0"), 2);

        // validateTeam holds a separate copy of these actions and checks the second token against
        // it; keep both lists in step.
        registerCommand("team", "/team add|remove|join|leave|modify|empty|list ...", "Manages teams",
                List.of(new ParamInfo("action", ParamType.ENUM, false, List.of("add", "remove", "join", "leave", "modify", "empty", "list"))),
                List.of("/team add RedTeam", "/team join RedTeam @p", "/team modify RedTeam color red"), 2);

        registerCommand("gamerule", "/gamerule <rule> [<value>]", "Sets or queries game rules",
                List.of(new ParamInfo("rule", ParamType.STRING, false),
                        new ParamInfo("value", ParamType.STRING, true)),
                List.of("/gamerule doDaylightCycle false", "/gamerule keepInventory true"), 2);

        registerCommand("difficulty", "/difficulty [peaceful|easy|normal|hard]", "Sets the difficulty level",
                List.of(new ParamInfo("difficulty", ParamType.ENUM, true, List.of("peaceful", "easy", "normal", "hard"))),
                List.of("/difficulty hard", "/difficulty peaceful"), 2);

        registerCommand("weather", "/weather (clear|rain|thunder) [<duration>]", "Sets the weather",
                List.of(new ParamInfo("weather", ParamType.ENUM, false, List.of("clear", "rain", "thunder")),
                        new ParamInfo("duration", ParamType.NUMBER, true, "6000")),
                List.of("/weather clear 12000", "/weather thunder"), 2);

        registerCommand("time", "/time (set|add|query) <value>", "Changes or queries the world time",
                List.of(new ParamInfo("action", ParamType.ENUM, false, List.of("set", "add", "query")),
                        new ParamInfo("value", ParamType.STRING, false)),
                List.of("/time set day", "/time set 6000", "/time query daytime"), 2);

        registerCommand("locate", "/locate (structure|biome|poi) <id>", "Locates structures, biomes, or POIs",
                List.of(new ParamInfo("category", ParamType.ENUM, false, List.of("structure", "biome", "poi")),
                        new ParamInfo("id", ParamType.RESOURCE_LOCATION, false)),
                List.of("/locate structure minecraft:stronghold", "/locate biome minecraft:plains"), 0);

        // validateWorldborder repeats these six actions and checks the second token against its
        // own copy.
        registerCommand("worldborder", "/worldborder (add|set|center|damage|warning|get) ...", "Manages the world border",
                List.of(new ParamInfo("action", ParamType.ENUM, false, List.of("add", "set", "center", "damage", "warning", "get"))),
                List.of("/worldborder set 1000", "/worldborder center 0 0", "/worldborder add 100"), 2);

        registerCommand("spreadplayers", "/spreadplayers <center> <distance> <range> <respectTeams> <targets>", "Spreads entities across the world",
                List.of(new ParamInfo("x", ParamType.NUMBER, false),
                        new ParamInfo("z", ParamType.NUMBER, false),
                        new ParamInfo("distance", ParamType.NUMBER, false),
                        new ParamInfo("range", ParamType.NUMBER, false),
                        new ParamInfo("respectTeams", ParamType.BOOLEAN, false),
                        new ParamInfo("targets", ParamType.ENTITY, false)),
                List.of("/spreadplayers 0 0 10 100 true @a"), 2);

        registerCommand("playsound", "/playsound <sound> <source> <targets> [<pos>] [<volume>] [<pitch>] [<minVolume>]", "Plays a sound",
                List.of(new ParamInfo("sound", ParamType.SOUND, false),
                        new ParamInfo("source", ParamType.ENUM, false, List.of("master", "music", "record", "weather", "block", "hostile", "neutral", "player", "ambient", "voice")),
                        new ParamInfo("targets", ParamType.ENTITY, false),
                        new ParamInfo("pos", ParamType.COORDINATE, true),
                        new ParamInfo("volume", ParamType.NUMBER, true, "1.0"),
                        new ParamInfo("pitch", ParamType.NUMBER, true, "1.0"),
                        new ParamInfo("minVolume", ParamType.NUMBER, true, "0.0")),
                List.of("/playsound minecraft:block.note_block.pling block @p ~ ~ ~ 1 1"), 2);

        // validateTitle expects this same order, targets first and action second, so it reads the
        // action from the third token, and its action list mirrors this one.
        registerCommand("title", "/title <targets> (clear|reset|title|subtitle|actionbar|times)", "Controls screen titles",
                List.of(new ParamInfo("targets", ParamType.ENTITY, false),
                        new ParamInfo("action", ParamType.ENUM, false, List.of("clear", "reset", "title", "subtitle", "actionbar", "times"))),
                List.of("/title @p title {\"text\":\"Hello\"}", "/title @a subtitle {\"text\":\"World\"}"), 2);

        registerCommand("tell", "/tell <targets> <message>", "Sends a private message",
                List.of(new ParamInfo("targets", ParamType.ENTITY, false),
                        new ParamInfo("message", ParamType.STRING, false)),
                List.of("/tell PlayerName Hello there!"), 0);

        registerCommand("msg", "/msg <targets> <message>", "Sends a private message",
                List.of(new ParamInfo("targets", ParamType.ENTITY, false),
                        new ParamInfo("message", ParamType.STRING, false)),
                List.of("/msg PlayerName Hello there!"), 0);

        registerCommand("tag", "/tag <targets> (add|remove|list) [<name>]", "Manages entity tags",
                List.of(new ParamInfo("targets", ParamType.ENTITY, false),
                        new ParamInfo("action", ParamType.ENUM, false, List.of("add", "remove", "list")),
                        new ParamInfo("name", ParamType.STRING, true)),
                List.of("/tag @p add marked", "/tag @e[type=cow] remove marked"), 2);

        registerCommand("particle", "/particle <name> [<pos>] [<delta>] [<speed>] [<count>] [<mode>] [<viewers>]", "Creates particles",
                List.of(new ParamInfo("name", ParamType.PARTICLE, false),
                        new ParamInfo("pos", ParamType.COORDINATE, true),
                        new ParamInfo("delta", ParamType.COORDINATE, true, "0 0 0"),
                        new ParamInfo("speed", ParamType.NUMBER, true, "0"),
                        new ParamInfo("count", ParamType.NUMBER, true, "0"),
                        new ParamInfo("mode", ParamType.ENUM, true, "normal", List.of("normal", "force")),
                        new ParamInfo("viewers", ParamType.ENTITY, true, "@a")),
                List.of("/particle minecraft:flame ~ ~ ~ 1 1 1 0 100"), 2);

        registerCommand("gamemode", "/gamemode <mode> [<target>]", "Sets a player's game mode",
                List.of(new ParamInfo("mode", ParamType.GAMEMODE, false),
                        new ParamInfo("target", ParamType.ENTITY, true)),
                List.of("/gamemode creative", "/gamemode survival @p"), 2);

        registerCommand("clear", "/clear [<targets>] [<item>] [<maxCount>]", "Clears items from inventory",
                List.of(new ParamInfo("targets", ParamType.ENTITY, true, "@s"),
                        new ParamInfo("item", ParamType.ITEM, true),
                        new ParamInfo("maxCount", ParamType.NUMBER, true)),
                List.of("/clear", "/clear @p minecraft:stone", "/clear @p minecraft:dirt 64"), 2);

        registerCommand("clone", "/clone <begin> <end> <destination> [replace|masked|filtered]", "Clones blocks from one area to another",
                List.of(new ParamInfo("begin", ParamType.COORDINATE, false),
                        new ParamInfo("end", ParamType.COORDINATE, false),
                        new ParamInfo("destination", ParamType.COORDINATE, false),
                        new ParamInfo("maskMode", ParamType.ENUM, true, "replace", List.of("replace", "masked", "filtered"))),
                List.of("/clone 0 64 0 10 70 10 20 64 0"), 2);

        registerCommand("defaultgamemode", "/defaultgamemode <mode>", "Sets the default game mode",
                List.of(new ParamInfo("mode", ParamType.GAMEMODE, false)),
                List.of("/defaultgamemode creative"), 2);

        registerCommand("function", "/function <name>", "Runs a function",
                List.of(new ParamInfo("name", ParamType.RESOURCE_LOCATION, false)),
                List.of("/function mypack:hello", "/function minecraft:tick"), 2);

        registerCommand("kick", "/kick <targets> [<reason>]", "Kicks a player from the server",
                List.of(new ParamInfo("targets", ParamType.ENTITY, false),
                        new ParamInfo("reason", ParamType.STRING, true)),
                List.of("/kick PlayerName", "/kick PlayerName Breaking rules"), 3);

        registerCommand("op", "/op <targets>", "Grants operator status",
                List.of(new ParamInfo("targets", ParamType.ENTITY, false)),
                List.of("/op PlayerName"), 4);

        registerCommand("deop", "/deop <targets>", "Revokes operator status",
                List.of(new ParamInfo("targets", ParamType.ENTITY, false)),
                List.of("/deop PlayerName"), 4);

        registerCommand("ban", "/ban <targets> [<reason>]", "Bans a player",
                List.of(new ParamInfo("targets", ParamType.ENTITY, false),
                        new ParamInfo("reason", ParamType.STRING, true)),
                List.of("/ban PlayerName", "/ban PlayerName Griefing"), 3);

        registerCommand("pardon", "/pardon <targets>", "Unbans a player",
                List.of(new ParamInfo("targets", ParamType.STRING, false)),
                List.of("/pardon PlayerName"), 3);

        // An empty parameter list does not make validate reject extra text: "/seed extra" has no
        // dedicated check and passes, although any selectors in it are still examined.
        registerCommand("seed", "/seed", "Displays the world seed",
                List.of(), List.of("/seed"), 0);

        registerCommand("setworldspawn", "/setworldspawn [<pos>] [<angle>]", "Sets the world spawn",
                List.of(new ParamInfo("pos", ParamType.COORDINATE, true),
                        new ParamInfo("angle", ParamType.ROTATION, true)),
                List.of("/setworldspawn", "/setworldspawn 0 64 0"), 2);

        registerCommand("spectate", "/spectate [<target>] [<player>]", "Makes a player spectate an entity",
                List.of(new ParamInfo("target", ParamType.ENTITY, true),
                        new ParamInfo("player", ParamType.ENTITY, true)),
                List.of("/spectate", "/spectate @e[type=cow,limit=1]"), 2);

        registerCommand("trigger", "/trigger <objective> [add|set <value>]", "Triggers a scoreboard objective",
                List.of(new ParamInfo("objective", ParamType.STRING, false),
                        new ParamInfo("action", ParamType.ENUM, true, List.of("add", "set")),
                        new ParamInfo("value", ParamType.NUMBER, true)),
                List.of("/trigger myObjective set 10"), 0);

        registerCommand("whitelist", "/whitelist (add|remove|list|off|on|reload)", "Manages the whitelist",
                List.of(new ParamInfo("action", ParamType.ENUM, false, List.of("add", "remove", "list", "off", "on", "reload"))),
                List.of("/whitelist add PlayerName", "/whitelist on"), 4);

        registerCommand("xp", "/xp (add|set|query) <targets> <amount> [levels|points]", "Manages player experience",
                List.of(new ParamInfo("action", ParamType.ENUM, false, List.of("add", "set", "query")),
                        new ParamInfo("targets", ParamType.ENTITY, false),
                        new ParamInfo("amount", ParamType.NUMBER, false),
                        new ParamInfo("unit", ParamType.ENUM, true, "points", List.of("levels", "points"))),
                List.of("/xp add @p 10 levels", "/xp set @p 100 points"), 2);

        registerCommand("schedule", "/schedule (function|clear) <function|id>", "Schedules a function",
                List.of(new ParamInfo("action", ParamType.ENUM, false, List.of("function", "clear")),
                        new ParamInfo("target", ParamType.STRING, false)),
                List.of("/schedule function mypack:hello 5s", "/schedule clear mypack:hello"), 2);

        registerCommand("datapack", "/datapack (enable|disable|list) [<name>]", "Manages datapacks",
                List.of(new ParamInfo("action", ParamType.ENUM, false, List.of("enable", "disable", "list")),
                        new ParamInfo("name", ParamType.STRING, true)),
                List.of("/datapack enable mypack", "/datapack list"), 4);

        registerCommand("attribute", "/attribute <target> <attribute> (get|base|modifier)", "Manages entity attributes",
                List.of(new ParamInfo("target", ParamType.ENTITY, false),
                        new ParamInfo("attribute", ParamType.RESOURCE_LOCATION, false),
                        new ParamInfo("action", ParamType.ENUM, false, List.of("get", "base"))),
                List.of("/attribute @p minecraft:generic.max_health get"), 2);

        // validateData checks the second token against its own copy of these four actions.
        registerCommand("data", "/data (get|merge|modify|remove) <target> [<path>] [<value>]", "Manages entity/block NBT data",
                List.of(new ParamInfo("action", ParamType.ENUM, false, List.of("get", "merge", "modify", "remove")),
                        new ParamInfo("target", ParamType.STRING, false),
                        new ParamInfo("path", ParamType.STRING, true),
                        new ParamInfo("value", ParamType.NBT, true)),
                List.of("/data get entity @p", "/data merge entity @p {Health:20f}"), 2);

        registerCommand("forceload", "/forceload (add|remove|query) ...", "Manages force-loaded chunks",
                List.of(new ParamInfo("action", ParamType.ENUM, false, List.of("add", "remove", "query"))),
                List.of("/forceload add ~ ~", "/forceload query"), 2);

        registerCommand("list", "/list", "Lists online players",
                List.of(), List.of("/list"), 0);

        registerCommand("me", "/me <action>", "Displays a message about yourself",
                List.of(new ParamInfo("action", ParamType.STRING, false)),
                List.of("/me is happy"), 0);

        registerCommand("recipe", "/recipe (give|take) <targets> <recipe>", "Gives or takes recipes",
                List.of(new ParamInfo("action", ParamType.ENUM, false, List.of("give", "take")),
                        new ParamInfo("targets", ParamType.ENTITY, false),
                        new ParamInfo("recipe", ParamType.RESOURCE_LOCATION, true, "*")),
                List.of("/recipe give @p *", "/recipe take @p minecraft:diamond_pickaxe"), 2);

        registerCommand("reload", "/reload", "Reloads loot tables, advancements, and functions",
                List.of(), List.of("/reload"), 4);

        registerCommand("ride", "/ride <target> (mount|dismount)", "Makes entities ride others",
                List.of(new ParamInfo("target", ParamType.ENTITY, false),
                        new ParamInfo("action", ParamType.ENUM, false, List.of("mount", "dismount"))),
                List.of("/ride @p mount @e[type=horse,limit=1]", "/ride @p dismount"), 2);

        registerCommand("save-all", "/save-all", "Saves the world to disk",
                List.of(), List.of("/save-all"), 4);

        registerCommand("stop", "/stop", "Stops the server",
                List.of(), List.of("/stop"), 4);

        registerCommand("place", "/place (template|feature|jigsaw) ...", "Places structures, features, or jigsaws",
                List.of(new ParamInfo("type", ParamType.ENUM, false, List.of("template", "feature", "jigsaw"))),
                List.of("/place template minecraft:ancient_city/city_center ~ ~ ~"), 2);

        registerCommand("random", "/random (value|roll) ...", "Generates random values",
                List.of(new ParamInfo("action", ParamType.ENUM, false, List.of("value", "roll"))),
                List.of("/random roll 6", "/random value 1 100"), 2);

        registerCommand("return", "/return [run|fail]", "Returns from a function",
                List.of(new ParamInfo("mode", ParamType.ENUM, true, List.of("run", "fail"))),
                List.of("/return", "/return fail"), 2);

        registerCommand("tick", "/tick (query|rate|step|freeze|unfreeze|sprint)", "Controls game tick rate",
                List.of(new ParamInfo("action", ParamType.ENUM, false, List.of("query", "rate", "step", "freeze", "unfreeze", "sprint"))),
                List.of("/tick rate 40", "/tick freeze", "/tick step 20"), 4);

        registerCommand("loot", "/loot (give|insert|spawn|replace) ...", "Generates loot",
                List.of(new ParamInfo("action", ParamType.ENUM, false, List.of("give", "insert", "spawn", "replace"))),
                List.of("/loot give @p fish minecraft:gameplay/fishing", "/loot spawn ~ ~ ~ loot minecraft:chests/simple_dungeon"), 2);

        registerCommand("item", "/item (replace|modify) ...", "Manipulates items in inventories",
                List.of(new ParamInfo("action", ParamType.ENUM, false, List.of("replace", "modify"))),
                List.of("/item replace entity @p weapon.mainhand with minecraft:diamond_sword"), 2);

        registerCommand("damage", "/damage <target> <amount> [<type>] [by <source>] [from <cause>]", "Applies damage to entities",
                List.of(new ParamInfo("target", ParamType.ENTITY, false),
                        new ParamInfo("amount", ParamType.NUMBER, false),
                        new ParamInfo("type", ParamType.RESOURCE_LOCATION, true),
                        new ParamInfo("source", ParamType.ENTITY, true),
                        new ParamInfo("cause", ParamType.ENTITY, true)),
                List.of("/damage @p 10", "/damage @e[type=cow] 20 minecraft:magic"), 2);

        registerCommand("transfer", "/transfer <hostname> [<port>] [<targets>]", "Transfers players to another server",
                List.of(new ParamInfo("hostname", ParamType.STRING, false),
                        new ParamInfo("port", ParamType.NUMBER, true, "25565"),
                        new ParamInfo("targets", ParamType.ENTITY, true)),
                List.of("/transfer server.example.com", "/transfer server.example.com 25566 @p"), 2);

        registerCommand("bossbar", "/bossbar (add|get|list|remove|set) ...", "Manages boss bars",
                List.of(new ParamInfo("action", ParamType.ENUM, false, List.of("add", "get", "list", "remove", "set"))),
                List.of("/bossbar add mybar {\"text\":\"Boss\"}", "/bossbar set mybar players @p"), 2);

        registerCommand("fillbiome", "/fillbiome <from> <to> <biome>", "Fills a region with a biome",
                List.of(new ParamInfo("from", ParamType.COORDINATE, false),
                        new ParamInfo("to", ParamType.COORDINATE, false),
                        new ParamInfo("biome", ParamType.RESOURCE_LOCATION, false)),
                List.of("/fillbiome ~-10 ~ ~-10 ~10 ~ ~10 minecraft:plains"), 2);

        registerCommand("perf", "/perf (start|stop)", "Profiling command",
                List.of(new ParamInfo("action", ParamType.ENUM, false, List.of("start", "stop"))),
                List.of("/perf start", "/perf stop"), 4);

        registerCommand("debug", "/debug (start|stop|function)", "Debugging commands",
                List.of(new ParamInfo("action", ParamType.ENUM, false, List.of("start", "stop", "function"))),
                List.of("/debug start", "/debug stop"), 3);

        registerCommand("say", "/say <message>", "Broadcasts a message",
                List.of(new ParamInfo("message", ParamType.STRING, false)),
                List.of("/say Hello everyone!"), 2);

        registerCommand("help", "/help [<command>]", "Shows help",
                List.of(new ParamInfo("command", ParamType.STRING, true)),
                List.of("/help", "/help give"), 0);
    }

    /**
     * The name is stored exactly as given, without lowercasing, so it must already be lowercase to
     * be found by the lookups, all of which lowercase their input.
     */
    private static void registerCommand(String name, String syntax, String description, List<ParamInfo> parameters, List<String> examples, int permissionLevel) {
        COMMANDS.put(name, new CommandInfo(name, syntax, description, parameters, examples, permissionLevel));
    }

    /**
     * Returns failure at once for null or blank input, a missing '/', or nothing after the '/'.
     * Otherwise it runs the selector and per-command checks and collects their results before
     * deciding. An unknown name is only a warning, so "/foo" succeeds with the warning "Unknown
     * command: foo", while selector errors are still reported for unknown commands.
     */
    public ValidationResult validate(String command) {
        if (command == null || command.isBlank()) {
            // Blank means empty or whitespace only; the result carries immutable empty lists from
            // List.of for warnings and suggestions.
            return ValidationResult.failure(List.of(new ValidationError(0, 0, "Command is empty", Severity.ERROR, "")), List.of(), List.of());
        }

        List<ValidationError> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        List<String> suggestions = new ArrayList<>();

        // Surrounding whitespace is removed first, so "  /kill @p  " is checked as "/kill @p";
        // selector offsets reported later are indices into this stripped string, counting the '/'.
        String trimmed = command.strip();

        if (!trimmed.startsWith("/")) {
            // Without a leading '/', neither the name nor the selectors are examined.
            errors.add(new ValidationError(0, 0, "Command must start with '/'", Severity.ERROR, ""));
            return ValidationResult.failure(errors, warnings, suggestions);
        }

        // Whitespace between the '/' and the name is allowed: "/ give" leaves body "give".
        String body = trimmed.substring(1).stripLeading();
        if (body.isEmpty()) {
            errors.add(new ValidationError(0, 1, "Command name is missing after '/'", Severity.ERROR, ""));
            return ValidationResult.failure(errors, warnings, suggestions);
        }

        String[] parts = splitCommandParts(body);
        if (parts.length == 0) {
            errors.add(new ValidationError(0, 1, "Could not parse command", Severity.ERROR, ""));
            return ValidationResult.failure(errors, warnings, suggestions);
        }

        // The lookup ignores case, so "/GIVE" resolves to give, and the lowercased name is what
        // validateParameters compares against.
        String commandName = parts[0].toLowerCase();
        CommandInfo info = COMMANDS.get(commandName);
        if (info == null) {
            // With no registry entry, info stays null and the per-command checks below are
            // skipped.
            warnings.add("Unknown command: " + commandName);
        }

        // The scan runs over the whole stripped text rather than the tokens, so selectors anywhere
        // are checked, including those inside quoted strings or after 'run' in execute, and it
        // runs even for unknown commands.
        validateSelectors(trimmed, errors);

        // Per-command checks need a known command and at least one token after the name, so
        // "/title" on its own never reaches the "Missing title target" check and passes.
        if (info != null && parts.length > 1) {
            validateParameters(commandName, parts, info, errors, warnings, suggestions);
        }

        // Any entry in errors makes the result a failure, including the Severity.WARN entries that
        // validateSelectorArgs adds for unknown selector keys; strings in warnings never do.
        if (!errors.isEmpty()) {
            return ValidationResult.failure(errors, warnings, suggestions);
        }

        // Success can still carry warnings, such as the unknown-command note or the execute 'run'
        // note.
        return ValidationResult.success(warnings, suggestions);
    }

    /**
     * Splits on single space characters that lie outside braces and quoted strings; only ' '
     * separates, so a tab stays inside a token, and quote and bracket characters are kept.
     * Example: 'summon minecraft:pig ~ ~ ~ {NoAI:1b, Silent:1b}' yields six tokens with the whole
     * NBT last, and 'say "a b"' yields two, the second being '"a b"'.
     */
    private String[] splitCommandParts(String body) {
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inString = false;
        // inBrace is what stops splitting. Only '{' sets it, and a '}' or ']' that brings
        // braceDepth back to zero clears it. Square brackets move braceDepth but never set inBrace,
        // so a space inside [...] still splits: @e[type=cow, limit=1] becomes two tokens.
        boolean inBrace = false;
        // braceDepth counts '{' and '[' together against '}' and ']', so in "{a:[1, 2]}" the inner
        // ']' brings the depth from 2 to 1 and inBrace stays set until the final '}'.
        int braceDepth = 0;

        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);

            // Inside a quoted string every character is copied, including spaces and braces, which
            // therefore never change braceDepth; a '"' ends the string unless the character before
            // it is a backslash, so \" stays inside.
            if (inString) {
                current.append(c);
                if (c == '"' && (i == 0 || body.charAt(i - 1) != '\\')) {
                    inString = false;
                }
                continue;
            }

            // The opening quote is kept in the token, so callers see the original quoted text.
            if (c == '"') {
                inString = true;
                current.append(c);
                continue;
            }

            if (c == '{') {
                braceDepth++;
                inBrace = true;
                current.append(c);
                continue;
            }

            if (c == '}') {
                braceDepth--;
                current.append(c);
                if (braceDepth == 0) inBrace = false;
                continue;
            }

            if (c == '[') {
                braceDepth++;
                current.append(c);
                continue;
            }

            if (c == ']') {
                braceDepth--;
                current.append(c);
                if (braceDepth == 0) inBrace = false;
                continue;
            }

            // A space splits only outside braces; the isEmpty check keeps a run of spaces from
            // producing empty tokens.
            if (c == ' ' && !inBrace) {
                if (!current.isEmpty()) {
                    parts.add(current.toString());
                    current.setLength(0);
                }
            } else {
                current.append(c);
            }
        }

        // The last token is flushed here, so no trailing space is needed. An unclosed quote or
        // brace does not raise an error: everything after it ends up in this final token, as with
        // "{a b", which stays one token.
        if (!current.isEmpty()) {
            parts.add(current.toString());
        }

        // The array is empty only when body is empty or made of spaces alone, since every other
        // character is appended to some token.
        return parts.toArray(new String[0]);
    }

    private void validateSelectors(String command, List<ValidationError> errors) {
        Matcher m = TARGET_SELECTOR_FULL.matcher(command);
        while (m.find()) {
            String selectorType = m.group(1);
            if (!"parse".contains(selectorType)) {
                errors.add(new ValidationError(0, m.start(), "Invalid selector type: '@" + selectorType + "'", Severity.ERROR, ""));
            }

            String argsStr = m.group(2);
            if (argsStr != null && !argsStr.isBlank()) {
                validateSelectorArgs(argsStr, m.start(), errors);
            }
        }
    }

    /**
     * Each top-level key=value piece is checked on its own, and problems are appended rather than
     * stopping the loop, so one selector can add several entries, all with the same baseOffset.
     */
    private void validateSelectorArgs(String argsStr, int baseOffset, List<ValidationError> errors) {
        // Only top-level commas split, so scores={a=1,b=2} stays one pair: they are marked with
        // '\0' while commas inside braces or brackets are kept. String.split drops trailing empty
        // pieces, so "type=cow," yields one pair. An empty piece in the middle, as in
        // "tag=x,,tag=y", is reported as an invalid argument.
        char[] chars = argsStr.toCharArray();
        int depth = 0;
        for (int c = 0; c < chars.length; c++) {
            if (chars[c] == '{' || chars[c] == '[') depth++;
            else if (chars[c] == '}' || chars[c] == ']') depth--;
            else if (chars[c] == ',' && depth == 0) chars[c] = '\0';
        }
        String[] argPairs = new String(chars).split("\0");
        for (int i = 0; i < argPairs.length; i++) {
            // Pieces are stripped, and validateSelectors passes the raw text rather than tokens,
            // so "@e[type=cow, limit=1]" is checked as two pairs even though splitCommandParts
            // breaks it at the space.
            String pair = argPairs[i].strip();
            int eqIdx = pair.indexOf('=');
            // With no '=', the whole piece is reported, including an empty middle piece, which
            // shows as "Invalid selector argument: ''".
            if (eqIdx == -1) {
                errors.add(new ValidationError(0, baseOffset, "Invalid selector argument: '" + pair + "'", Severity.ERROR, ""));
                continue;
            }

            // The split is at the first '=', so later '=' signs stay in the value, as in
            // scores={a=1}; key and value are stripped, so "limit = 5" reads as key "limit" and
            // value "5".
            String key = pair.substring(0, eqIdx).strip();
            String value = pair.substring(eqIdx + 1).strip();

            // An unknown key gets Severity.WARN but still goes into errors, so validate returns
            // failure; the continue skips all value checks for it.
            if (!VALID_SELECTOR_ARGS.contains(key)) {
                errors.add(new ValidationError(0, baseOffset, "Unknown selector argument: '" + key + "'", Severity.WARN, ""));
                continue;
            }

            // The switch has no default branch, so a known key without a case passes with any
            // value, even an empty one.
            switch (key) {
                case "x", "y", "z", "dx", "dy", "dz" -> {
                    if (!COORDINATE_PATTERN.matcher(value).matches()) {
                        errors.add(new ValidationError(0, baseOffset, "Invalid coordinate value for '" + key + "': " + value, Severity.ERROR, ""));
                    }
                }
                // RANGE_PATTERN allows integers only, so "distance=..5" and "level=1..3" pass
                // while "distance=..2.5" is rejected.
                case "distance", "level", "x_rotation", "y_rotation" -> {
                    if (!RANGE_PATTERN.matcher(value).matches()) {
                        errors.add(new ValidationError(0, baseOffset, "Invalid range value for '" + key + "': " + value, Severity.ERROR, ""));
                    }
                }
                // The regex admits only unsigned digit strings, so "-1" is reported as an invalid
                // value. parseInt then catches digits beyond Integer.MAX_VALUE: "99999999999"
                // throws NumberFormatException and gets the same message. Values that parse to 0,
                // such as "0" or "00", fail the minimum check.
                case "limit" -> {
                    if (!value.matches("^\\d+$")) {
                        errors.add(new ValidationError(0, baseOffset, "Invalid limit value: " + value, Severity.ERROR, ""));
                    } else {
                        try {
                            int limit = Integer.parseInt(value);
                            if (limit < 1) {
                                errors.add(new ValidationError(0, baseOffset, "Limit must be at least 1", Severity.ERROR, ""));
                            }
                        } catch (NumberFormatException e) {
                            errors.add(new ValidationError(0, baseOffset, "Invalid limit value: " + value, Severity.ERROR, ""));
                        }
                    }
                }
                case "sort" -> {
                    if (!VALID_SORT_VALUES.contains(value)) {
                        errors.add(new ValidationError(0, baseOffset, "Invalid sort value: " + value, Severity.ERROR, ""));
                    }
                }
                case "gamemode" -> {
                    // One leading '!' is removed before matching, so "!creative" and "!Survival"
                    // pass but "!!creative" does not.
                    String gmValue = value.startsWith("!") ? value.substring(1) : value;
                    if (!GAMEMODE_PATTERN.matcher(gmValue).matches()) {
                        errors.add(new ValidationError(0, baseOffset, "Invalid gamemode value: " + value, Severity.ERROR, ""));
                    }
                }
                case "nbt" -> {
                    if (!NBT_PATTERN.matcher(value).matches()) {
                        errors.add(new ValidationError(0, baseOffset, "Invalid NBT format for '" + key + "'", Severity.ERROR, ""));
                    }
                }
                // As with nbt, only the outer braces are checked, with startsWith and endsWith;
                // the entries inside are not, so "{kills=abc}" passes and "{}" passes.
                case "scores" -> {
                    if (!value.startsWith("{") || !value.endsWith("}")) {
                        errors.add(new ValidationError(0, baseOffset, "Invalid scores format", Severity.ERROR, ""));
                    }
                }
                case "advancements" -> {
                    if (!value.startsWith("{") || !value.endsWith("}")) {
                        errors.add(new ValidationError(0, baseOffset, "Invalid advancements format", Severity.ERROR, ""));
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the lowercased name to the six commands that have dedicated checks: execute,
     * scoreboard, team, worldborder, title and data. Each branch returns after its check, and any
     * other registered command is accepted here whatever its arguments.
     */
    private void validateParameters(String commandName, String[] parts, CommandInfo info, List<ValidationError> errors, List<String> warnings, List<String> suggestions) {
        if (commandName.equals("execute")) {
            validateExecute(parts, errors, warnings);
            return;
        }
        if (commandName.equals("scoreboard")) {
            validateScoreboard(parts, errors, warnings);
            return;
        }
        if (commandName.equals("team")) {
            validateTeam(parts, errors, warnings);
            return;
        }
        if (commandName.equals("worldborder")) {
            validateWorldborder(parts, errors, warnings);
            return;
        }
        if (commandName.equals("title")) {
            validateTitle(parts, errors, warnings);
            return;
        }
        if (commandName.equals("data")) {
            validateData(parts, errors, warnings);
        }
    }

    private void validateExecute(String[] parts, List<ValidationError> errors, List<String> warnings) {
        boolean hasRun = false;
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].equalsIgnoreCase("run")) {
                hasRun = true;
                break;
            }
        }
        if (!hasRun && parts.length > 1) {
            warnings.add("Execute command should contain 'run' to execute a chained command");
        }
    }

    private void validateScoreboard(String[] parts, List<ValidationError> errors, List<String> warnings) {
        if (parts.length < 2) {
            errors.add(new ValidationError(0, 0, "Missing scoreboard subcommand", Severity.ERROR, ""));
            return;
        }
        String sub = parts[1].toLowerCase();
        if (!sub.equals("objectives") && !sub.equals("players")) {
            errors.add(new ValidationError(0, 0, "Invalid scoreboard subcommand: " + sub, Severity.ERROR, ""));
        }
    }

    private void validateTeam(String[] parts, List<ValidationError> errors, List<String> warnings) {
        if (parts.length < 2) {
            errors.add(new ValidationError(0, 0, "Missing team action", Severity.ERROR, ""));
            return;
        }
        String action = parts[1].toLowerCase();
        List<String> validActions = List.of("add", "remove", "join", "leave", "modify", "empty", "list");
        if (!validActions.contains(action)) {
            errors.add(new ValidationError(0, 0, "Invalid team action: " + action, Severity.ERROR, ""));
        }
    }

    /**
     * Checks only the second token, lowercased: "/worldborder set 1000" passes, and "/worldborder
     * grow 5" gives "Invalid worldborder action: grow".
     */
    private void validateWorldborder(String[] parts, List<ValidationError> errors, List<String> warnings) {
        if (parts.length < 2) {
            errors.add(new ValidationError(0, 0, "Missing worldborder action", Severity.ERROR, ""));
            return;
        }
        String action = parts[1].toLowerCase();
        List<String> validActions = List.of("add", "set", "center", "damage", "warning", "get");
        if (!validActions.contains(action)) {
            errors.add(new ValidationError(0, 0, "Invalid worldborder action: " + action, Severity.ERROR, ""));
        }
    }

    private void validateTitle(String[] parts, List<ValidationError> errors, List<String> warnings) {
        if (parts.length < 2) {
            errors.add(new ValidationError(0, 0, "Missing title target", Severity.ERROR, ""));
            return;
        }
        if (parts.length < 3) {
            errors.add(new ValidationError(0, 0, "Missing title action", Severity.ERROR, ""));
            return;
        }
        if (parts.length >= 2) {
            String action = parts[2].toLowerCase();
            List<String> validActions = List.of("clear", "reset", "title", "subtitle", "actionbar", "times");
            if (!validActions.contains(action)) {
                errors.add(new ValidationError(0, 0, "Invalid title action: " + action, Severity.ERROR, ""));
            }
        }
    }

    private void validateData(String[] parts, List<ValidationError> errors, List<String> warnings) {
        if (parts.length < 2) {
            errors.add(new ValidationError(0, 0, "Missing data action", Severity.ERROR, ""));
            return;
        }
        String action = parts[1].toLowerCase();
        List<String> validActions = List.of("get", "merge", "modify", "remove");
        if (!validActions.contains(action)) {
            errors.add(new ValidationError(0, 0, "Invalid data action: " + action, Severity.ERROR, ""));
        }
    }

    /**
     * Returns an empty list for null or blank input or text without a leading '/'. If the body has
     * no space, it prefix-matches command names, so "/ti" gives ["/tick", "/time", "/title"] and
     * "/" alone gives every name. Otherwise it completes the last token, for gamemode,
     * defaultgamemode, difficulty and weather only.
     */
    public List<String> getSuggestions(String partialCommand) {
        if (partialCommand == null || partialCommand.isBlank()) return List.of();

        // Stripping drops a trailing space, so "/gamemode " is treated as a name prefix and
        // returns ["/gamemode"]; value suggestions start once part of a value is typed, as in
        // "/gamemode cr" giving ["creative"].
        String trimmed = partialCommand.strip();

        if (!trimmed.startsWith("/")) return List.of();

        String body = trimmed.substring(1);

        if (body.isBlank() || !body.contains(" ")) {
            String prefix = body.toLowerCase();
            List<String> matches = new ArrayList<>();
            for (String cmd : COMMANDS.keySet()) {
                if (cmd.startsWith(prefix)) {
                    matches.add("/" + cmd);
                }
            }
            // Names are sorted because COMMANDS has no order; every registered name is lowercase,
            // so ignoring case does not change the result here.
            matches.sort(String::compareToIgnoreCase);
            return matches;
        }

        String[] parts = splitCommandParts(body);
        if (parts.length == 0) return List.of();

        String commandName = parts[0].toLowerCase();
        CommandInfo info = COMMANDS.get(commandName);
        if (info == null) return List.of();

        List<String> suggestions = new ArrayList<>();
        // The last token is used whatever its position, so "/gamemode creative @p" looks at "@p"
        // and returns nothing, and a fully typed value such as "/difficulty hard" returns
        // ["hard"].
        String lastPart = parts[parts.length - 1].toLowerCase();

        // These fixed lists repeat the values of GAMEMODE_PATTERN and the difficulty and weather
        // registrations; a change there must be repeated here.
        if (commandName.equals("gamemode") || commandName.equals("defaultgamemode")) {
            for (String mode : List.of("survival", "creative", "adventure", "spectator")) {
                if (mode.startsWith(lastPart)) suggestions.add(mode);
            }
        } else if (commandName.equals("difficulty")) {
            for (String diff : List.of("peaceful", "easy", "normal", "hard")) {
                if (diff.startsWith(lastPart)) suggestions.add(diff);
            }
        } else if (commandName.equals("weather")) {
            for (String w : List.of("clear", "rain", "thunder")) {
                if (w.startsWith(lastPart)) suggestions.add(w);
            }
        }

        return suggestions;
    }

    /**
     * Returns a new list on each call, so callers can change it without touching the registry; the
     * CommandInfo objects inside are the registry's own, and their order is unspecified.
     */
    public List<CommandInfo> getAllCommands() {
        return new ArrayList<>(COMMANDS.values());
    }

    /**
     * Lowercases the name but does not strip a leading '/', so "GIVE" finds give while "/give"
     * gives an empty Optional; null also gives an empty Optional.
     */
    public Optional<CommandInfo> getCommandHelp(String commandName) {
        if (commandName == null) return Optional.empty();
        return Optional.ofNullable(COMMANDS.get(commandName.toLowerCase()));
    }
}
