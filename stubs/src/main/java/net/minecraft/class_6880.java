package net.minecraft;

import java.util.Optional;

/** Stand-in for Minecraft's registry entry: the value's key, when it has one. */
public record class_6880<T>(class_5321<T> key) {

    public Optional<class_5321<T>> method_40230() {
        return Optional.ofNullable(key);
    }
}
