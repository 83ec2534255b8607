/*
 * Saves and loads HeroProfile objects as pretty-printed JSON through one shared Gson instance that
 * carries a type adapter for Instant fields. serializeToFile creates any missing parent folders
 * before writing. deserializeFromFile turns a file with no JSON into an IllegalArgumentException,
 * and both methods wrap IOException in UncheckedIOException.
 */
package com.mivetix.modules.profiles.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

/**
 * Writes a hero profile to a JSON file and reads it back. Times are ISO-8601 strings. The file
 * keeps the profile's schemaVersion, so a file from an older schema reads back at that version
 * and {@code ProfileMigrator} brings it up to date.
 */
public final class ProfileSerializer {

    /**
     * Gson instances are thread-safe, so this single static instance serves every call.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .registerTypeAdapter(Instant.class, new TypeAdapter<Instant>() {
                // A null Instant is written as JSON null and read back as null, so unset times
                // survive a round trip.
                @Override
                public void write(JsonWriter out, Instant value) throws IOException {
                    if (value == null) out.nullValue(); else out.value(value.toString());
                }

                @Override
                public Instant read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    // A malformed time makes Instant.parse throw DateTimeParseException, which is
                    // not an IOException.
                    return Instant.parse(in.nextString());
                }
            })
            .create();

    /**
     * The class holds only static methods and is never instantiated.
     */
    private ProfileSerializer() {}

    public static void serializeToFile(HeroProfile profile, Path file) {
        try {
            // toAbsolutePath gives a bare file name the working directory as its parent, and
            // createDirectories does nothing when the folders already exist.
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) Files.createDirectories(parent);
            // Files.writeString replaces any existing file and writes UTF-8.
            Files.writeString(file, GSON.toJson(profile));
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write profile: " + file, e);
        }
    }

    public static HeroProfile deserializeFromFile(Path file) {
        try {
            // Files.readString decodes UTF-8, matching the writer.
            HeroProfile profile = GSON.fromJson(Files.readString(file), HeroProfile.class);
            // Gson returns null rather than throwing when the file holds no JSON, so an empty file
            // becomes an error here.
            if (profile == null) throw new IllegalArgumentException("Empty profile file: " + file);
            return profile;
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read profile: " + file, e);
        }
    }
}
