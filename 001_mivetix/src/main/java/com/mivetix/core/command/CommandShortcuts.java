/*
 * Keeps shortcut bindings in three concurrent maps: one by shortcut id, one by command id and one
 * by chord. The per-command and per-chord lists hold the same Shortcut objects, and bind and
 * unbind update all three. bind first unbinds the same id, so binding an id again replaces it
 * instead of adding a second entry. Lookups and conflict checks key on the Chord alone, whose
 * equality ignores modifier order, so Ctrl+Shift+P and Shift+Ctrl+P fall into the same list.
 * resolveChord picks the first shortcut in a chord's list, and getConflicts reports pairs in one
 * list that point at different commands.
 */
package com.mivetix.core.command;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.common.util.Preconditions;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 命令快捷键管理器。
 * <p>
 * 管理快捷键到命令的映射，支持键盘、鼠标、控制器、触屏多种触发类型。
 * 检测并报告快捷键冲突。
 * </p>
 */
public final class CommandShortcuts {

    private static final Logger log = LoggerFactory.getLogger(CommandShortcuts.class);

    /** 快捷键触发类型 */
    public enum ShortcutType {
        /**
         * Stored on each Shortcut; none of the lookups or conflict checks in this class read it.
         */
        KEYBOARD, MOUSE, CONTROLLER, TOUCH_GESTURE
    }

    /** 键盘修饰键组合表示 */
    public record Chord(String primaryKey, java.util.List<String> modifiers) {
        /**
         * Rejects a null or blank key and turns a null modifier list into an empty one;
         * List.copyOf makes the stored list unmodifiable and throws on null elements.
         */
        public Chord {
            Preconditions.checkNotNull(primaryKey, "primaryKey must not be null");
            Preconditions.checkArgument(!primaryKey.isBlank(), "primaryKey must not be blank");
            modifiers = modifiers != null ? java.util.List.copyOf(modifiers) : java.util.List.of();
        }

        public Chord(String primaryKey) {
            this(primaryKey, java.util.List.of());
        }

        /**
         * Varargs form used by the defaults, e.g. new Chord("S", "Ctrl"); a call with only the key
         * goes to the single-argument constructor instead.
         */
        public Chord(String primaryKey, String... modifiers) {
            this(primaryKey, java.util.List.of(modifiers));
        }

        /** 生成可读字符串 */
        public String toDisplayString() {
            StringBuilder sb = new StringBuilder();
            // Sorts a copy so the text does not depend on the order modifiers were given:
            // modifiers (Shift, Ctrl) with key P both give "Ctrl+Shift+P". The sort is
            // case-sensitive String order.
            java.util.List<String> sorted = new java.util.ArrayList<>(modifiers);
            java.util.Collections.sort(sorted);
            for (String mod : sorted) {
                sb.append(mod).append("+");
            }
            sb.append(primaryKey);
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Chord that)) return false;
            if (!primaryKey.equals(that.primaryKey)) return false;
            // Sizes are compared before sets so that [Ctrl, Ctrl] and [Ctrl] stay unequal even
            // though their sets match; with equal sizes, order is ignored.
            if (modifiers.size() != that.modifiers.size()) return false;
            java.util.Set<String> thisMods = new java.util.HashSet<>(modifiers);
            java.util.Set<String> thatMods = new java.util.HashSet<>(that.modifiers);
            return thisMods.equals(thatMods);
        }

        @Override
        public int hashCode() {
            // A sorted set gives the same hash for any order of the same modifiers, which matches
            // equals; duplicates collapse, which only means some unequal chords share a hash.
            java.util.Set<String> modSet = new java.util.TreeSet<>(modifiers);
            return Objects.hash(primaryKey, modSet);
        }
    }

    /** 快捷键绑定 */
    public record Shortcut(
        String id,
        String commandId,
        Chord chord,
        ShortcutType type,
        java.util.List<String> modifiers,
        String description
    ) {
        /**
         * The separate modifiers list is copied like Chord's, but the maps and conflict checks key
         * on chord() only.
         */
        public Shortcut {
            Preconditions.checkNotNull(id, "id must not be null");
            Preconditions.checkArgument(!id.isBlank(), "id must not be blank");
            Preconditions.checkNotNull(commandId, "commandId must not be null");
            Preconditions.checkNotNull(chord, "chord must not be null");
            Preconditions.checkNotNull(type, "type must not be null");
            modifiers = modifiers != null ? java.util.List.copyOf(modifiers) : java.util.List.of();
        }
    }

    /** 冲突报告 */
    public record ConflictReport(
        String firstShortcutId,
        String secondShortcutId,
        Chord conflictingChord
    ) {
        public ConflictReport {
            Preconditions.checkNotNull(firstShortcutId, "firstShortcutId must not be null");
            Preconditions.checkNotNull(secondShortcutId, "secondShortcutId must not be null");
            Preconditions.checkNotNull(conflictingChord, "conflictingChord must not be null");
        }
    }

    /** shortcutId -> Shortcut */
    private final Map<String, Shortcut> shortcutsById = new ConcurrentHashMap<>();

    /** commandId -> 快捷键列表 */
    private final Map<String, java.util.List<Shortcut>> bindingsByCommand = new ConcurrentHashMap<>();

    /** chord -> 快捷键列表（可能多个） */
    private final Map<Chord, java.util.List<Shortcut>> bindingsByChord = new ConcurrentHashMap<>();

    /** 将命令绑定到快捷键 */
    public void bind(Shortcut shortcut) {
        Preconditions.checkNotNull(shortcut, "shortcut must not be null");
        // Removing any earlier binding with this id first keeps each id in at most one list per
        // map; otherwise a rebind would leave the old chord still resolving to it.
        unbind(shortcut.id());
        shortcutsById.put(shortcut.id(), shortcut);

        // 为命令维护快捷键列表
        bindingsByCommand.merge(shortcut.commandId(), new java.util.concurrent.CopyOnWriteArrayList<>(java.util.List.of(shortcut)),
            (old, added) -> { old.addAll(added); return old; });

        // 为快捷键组合维护命令列表
        bindingsByChord.merge(shortcut.chord(), new java.util.concurrent.CopyOnWriteArrayList<>(java.util.List.of(shortcut)),
            (old, added) -> { old.addAll(added); return old; });

        // Reached only after all three maps hold the shortcut, but they are updated in separate
        // steps, not as one atomic change.
        log.info("Bound shortcut '{}' to command '{}': {}", shortcut.id(), shortcut.commandId(),
            shortcut.chord().toDisplayString());
    }

    /** 按 ID 解除绑定 */
    public void unbind(String id) {
        Preconditions.checkNotNull(id, "id must not be null");
        // The id map decides whether anything is bound; the other two maps are cleaned only when
        // it held an entry, so an unknown id returns without logging.
        Shortcut shortcut = shortcutsById.remove(id);
        if (shortcut == null) {
            return;
        }

        // 从命令绑定中移除
        bindingsByCommand.computeIfPresent(shortcut.commandId(), (k, byCmd) -> {
            byCmd.removeIf(s -> s.id().equals(id));
            // Returning null removes the key, so no map keeps an empty list after its last
            // shortcut is unbound.
            return byCmd.isEmpty() ? null : byCmd;
        });

        // 从快捷键组合绑定中移除
        bindingsByChord.computeIfPresent(shortcut.chord(), (k, byChord) -> {
            byChord.removeIf(s -> s.id().equals(id));
            return byChord.isEmpty() ? null : byChord;
        });

        log.info("Unbound shortcut: {}", id);
    }

    /** 获取快捷键绑定详情 */
    public Optional<Shortcut> getBinding(String id) {
        Preconditions.checkNotNull(id, "id must not be null");
        return Optional.ofNullable(shortcutsById.get(id));
    }

    /** 获取命令关联的所有快捷键 */
    public java.util.List<Shortcut> getBindingsForCommand(String commandId) {
        Preconditions.checkNotNull(commandId, "commandId must not be null");
        // Returns a snapshot in binding order; later binds do not show up in it, and a command
        // with no bindings gives an empty list.
        return java.util.List.copyOf(bindingsByCommand.getOrDefault(commandId, java.util.List.of()));
    }

    /** 根据快捷键组合解析对应的命令 ID */
    public Optional<String> resolveChord(Chord chord) {
        Preconditions.checkNotNull(chord, "chord must not be null");
        java.util.List<Shortcut> matches = bindingsByChord.getOrDefault(chord, java.util.List.of());
        if (matches.isEmpty()) {
            return Optional.empty();
        }
        // More than one match is only logged, even when all of them target the same command.
        if (matches.size() > 1) {
            log.warn("Multiple shortcuts bound to chord {}: {}", chord.toDisplayString(),
                matches.stream().map(Shortcut::id).toList());
        }
        // Since bind appends, index 0 is the earliest still-bound shortcut for this chord, and its
        // command is returned.
        return Optional.of(matches.get(0).commandId());
    }

    /** 获取所有检测到的冲突 */
    public java.util.List<ConflictReport> getConflicts() {
        java.util.List<ConflictReport> conflicts = new java.util.ArrayList<>();
        // Chords are visited in ConcurrentHashMap iteration order, which is not defined, so the
        // order of reports is not stable.
        for (Map.Entry<Chord, java.util.List<Shortcut>> entry : bindingsByChord.entrySet()) {
            java.util.List<Shortcut> bindings = entry.getValue();
            if (bindings.size() > 1) {
                // 检查是否绑定到不同命令
                java.util.List<String> commandIds = bindings.stream()
                    .map(Shortcut::commandId)
                    .distinct()
                    .toList();
                // Chords whose bindings all run the same command are skipped here, since they are
                // not conflicts.
                if (commandIds.size() > 1) {
                    for (int i = 0; i < bindings.size(); i++) {
                        for (int j = i + 1; j < bindings.size(); j++) {
                            Shortcut a = bindings.get(i);
                            Shortcut b = bindings.get(j);
                            // Pairs with the same command are skipped: for A→save, B→open, C→save
                            // on one chord the reports are (A,B) and (B,C), but not (A,C).
                            if (!a.commandId().equals(b.commandId())) {
                                conflicts.add(new ConflictReport(a.id(), b.id(), entry.getKey()));
                            }
                        }
                    }
                }
            }
        }
        return java.util.List.copyOf(conflicts);
    }

    /** 获取所有绑定 */
    public java.util.List<Shortcut> getAllBindings() {
        // Snapshot of the id map's values in its iteration order.
        return java.util.List.copyOf(shortcutsById.values());
    }

    /** 注册默认快捷键 */
    public void registerDefaultShortcuts() {
        // Fixed ids mean a second call rebinds the same eight entries instead of duplicating them;
        // each default uses its own chord, e.g. Ctrl+Z and Ctrl+Shift+Z differ by a modifier.
        bind(new Shortcut("default.cmd_palette", "command.palette",
            new Chord("P", "Ctrl", "Shift"), ShortcutType.KEYBOARD,
            java.util.List.of(), "Open command palette"));
        bind(new Shortcut("default.save", "file.save",
            new Chord("S", "Ctrl"), ShortcutType.KEYBOARD,
            java.util.List.of(), "Save current file"));
        bind(new Shortcut("default.undo", "edit.undo",
            new Chord("Z", "Ctrl"), ShortcutType.KEYBOARD,
            java.util.List.of(), "Undo last action"));
        bind(new Shortcut("default.redo", "edit.redo",
            new Chord("Z", "Ctrl", "Shift"), ShortcutType.KEYBOARD,
            java.util.List.of(), "Redo last undone action"));
        bind(new Shortcut("default.debug", "debug.toggle",
            new Chord("F3"), ShortcutType.KEYBOARD,
            java.util.List.of(), "Toggle debug overlay"));
        bind(new Shortcut("default.settings", "settings.open",
            new Chord("Enter", "Alt"), ShortcutType.KEYBOARD,
            java.util.List.of(), "Open settings"));
        bind(new Shortcut("default.new_file", "file.new",
            new Chord("N", "Ctrl"), ShortcutType.KEYBOARD,
            java.util.List.of(), "Create new file"));
        bind(new Shortcut("default.search", "search.global",
            new Chord("F", "Ctrl"), ShortcutType.KEYBOARD,
            java.util.List.of(), "Global search"));
        // The count is a literal and has to be edited by hand when a default is added or removed.
        log.info("Registered {} default shortcuts", 8);
    }

    /** 清除所有快捷键 */
    public void clear() {
        // The three clears are separate steps, not one atomic reset.
        shortcutsById.clear();
        bindingsByCommand.clear();
        bindingsByChord.clear();
    }
}
