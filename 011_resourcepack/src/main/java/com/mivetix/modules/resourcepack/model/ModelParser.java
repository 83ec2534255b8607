/*
 * Reads block-model JSON into Model objects and combines a model with one parent. A file goes
 * through parse into a JsonObject, and parseModelFromJson then fills a Model section by section,
 * with defaults for missing face and display fields. Fields it treats as required (from, to,
 * rotation origin, axis and angle) are read without checks, so malformed input surfaces as Gson or
 * runtime exceptions. mergeParent flattens a single parent level and leaves finding that parent to
 * the caller.
 */
package com.mivetix.modules.resourcepack.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class ModelParser {

    private static final Gson GSON = new GsonBuilder().create();

    public JsonObject parse(Path jsonFile) throws IOException {
        String content = Files.readString(jsonFile, StandardCharsets.UTF_8);
        return GSON.fromJson(content, JsonObject.class);
    }

    /**
     * Models parsed from a string get the id "inline" and a null path.
     */
    public Model parseModel(String json) {
        JsonObject root = GSON.fromJson(json, JsonObject.class);
        return parseModelFromJson(root, "inline", null);
    }

    public Model parseModel(Path jsonFile) throws IOException {
        JsonObject root = parse(jsonFile);
        // The model id is the file path's string form.
        return parseModelFromJson(root, jsonFile.toString(), jsonFile);
    }

    private Model parseModelFromJson(JsonObject json, String id, Path path) {
        Model model = new Model(id, path);

        if (json.has("parent")) {
            model.setParent(json.get("parent").getAsString());
        }

        if (json.has("textures")) {
            JsonObject texturesObj = json.getAsJsonObject("textures");
            for (Map.Entry<String, JsonElement> entry : texturesObj.entrySet()) {
                model.addTexture(entry.getKey(), entry.getValue().getAsString());
            }
        }

        if (json.has("elements")) {
            JsonArray elementsArr = json.getAsJsonArray("elements");
            for (JsonElement elem : elementsArr) {
                JsonObject elemObj = elem.getAsJsonObject();

                JsonArray fromArr = elemObj.getAsJsonArray("from");
                JsonArray toArr = elemObj.getAsJsonArray("to");

                // Both arrays need at least three entries, and any entries past the third are
                // ignored.
                double[] from = { fromArr.get(0).getAsDouble(), fromArr.get(1).getAsDouble(), fromArr.get(2).getAsDouble() };
                double[] to = { toArr.get(0).getAsDouble(), toArr.get(1).getAsDouble(), toArr.get(2).getAsDouble() };

                Map<Direction, FaceInfo> faces = new LinkedHashMap<>();
                if (elemObj.has("faces")) {
                    JsonObject facesObj = elemObj.getAsJsonObject("faces");
                    for (Map.Entry<String, JsonElement> faceEntry : facesObj.entrySet()) {
                        // Face keys that Direction.fromString cannot map to a direction are
                        // skipped silently.
                        Direction dir = Direction.fromString(faceEntry.getKey());
                        if (dir == null) continue;

                        JsonObject faceObj = faceEntry.getValue().getAsJsonObject();
                        // Without a "uv" array the face spans the full 0 to 16 square. A given
                        // array needs four entries.
                        double[] uv = { 0, 0, 16, 16 };
                        if (faceObj.has("uv")) {
                            JsonArray uvArr = faceObj.getAsJsonArray("uv");
                            uv[0] = uvArr.get(0).getAsDouble();
                            uv[1] = uvArr.get(1).getAsDouble();
                            uv[2] = uvArr.get(2).getAsDouble();
                            uv[3] = uvArr.get(3).getAsDouble();
                        }

                        // Absent fields become "" for the texture, null for the cullface and -1
                        // for tintindex, which the exporter treats as "not set".
                        String texRef = faceObj.has("texture") ? faceObj.get("texture").getAsString() : "";
                        Direction cullface = faceObj.has("cullface") ?
                            Direction.fromString(faceObj.get("cullface").getAsString()) : null;
                        int tintindex = faceObj.has("tintindex") ? faceObj.get("tintindex").getAsInt() : -1;

                        faces.put(dir, new FaceInfo(uv[0], uv[1], uv[2], uv[3], texRef, cullface, tintindex));
                    }
                }

                ModelElement.Rotation rotation = null;
                if (elemObj.has("rotation")) {
                    JsonObject rotObj = elemObj.getAsJsonObject("rotation");
                    JsonArray originArr = rotObj.getAsJsonArray("origin");
                    double ox = originArr.get(0).getAsDouble();
                    double oy = originArr.get(1).getAsDouble();
                    double oz = originArr.get(2).getAsDouble();
                    String axis = rotObj.get("axis").getAsString();
                    double angle = rotObj.get("angle").getAsDouble();
                    // rescale is false unless the key is present and true.
                    boolean rescale = rotObj.has("rescale") && rotObj.get("rescale").getAsBoolean();
                    rotation = new ModelElement.Rotation(ox, oy, oz, axis, angle, rescale);
                }

                model.addElement(new ModelElement(from[0], from[1], from[2], to[0], to[1], to[2], faces, rotation));
            }
        }

        if (json.has("display")) {
            JsonObject displayObj = json.getAsJsonObject("display");
            for (Map.Entry<String, JsonElement> entry : displayObj.entrySet()) {
                String displayKey = entry.getKey();
                JsonObject transformObj = entry.getValue().getAsJsonObject();
                double[] trans = readVec3(transformObj, "translation");
                double[] rot = readVec3(transformObj, "rotation");
                // Translation and rotation default to zeros through readVec3, and scale defaults
                // to ones here.
                double[] scale = transformObj.has("scale") ? readVec3(transformObj, "scale") : new double[] { 1, 1, 1 };
                model.display().put(displayKey, new Model.DisplayTransform(
                    trans[0], trans[1], trans[2], rot[0], rot[1], rot[2], scale[0], scale[1], scale[2]
                ));
            }
        }

        return model;
    }

    /**
     * A missing key gives {0,0,0}. A short array fills only its leading slots, so [2] gives
     * {2,0,0], and entries past three are ignored.
     */
    private double[] readVec3(JsonObject obj, String key) {
        double[] result = { 0, 0, 0 };
        if (obj.has(key)) {
            JsonArray arr = obj.getAsJsonArray(key);
            for (int i = 0; i < Math.min(arr.size(), 3); i++) {
                result[i] = arr.get(i).getAsDouble();
            }
        }
        return result;
    }

    /**
     * Textures and display transforms start from the parent's entries and are then overwritten by
     * the child's on equal keys. Elements come whole from the child if it has any, otherwise from
     * the parent, and are never mixed. The result keeps the child's id and path, shares element
     * objects by reference, and has no parent set. A null parent returns the child object itself.
     */
    public Model mergeParent(Model child, Model parent) {
        if (parent == null) return child;

        Model merged = new Model(child.id(), child.path());
        for (Map.Entry<String, String> entry : parent.textures().entrySet()) {
            merged.addTexture(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, String> entry : child.textures().entrySet()) {
            merged.addTexture(entry.getKey(), entry.getValue());
        }

        if (!child.elements().isEmpty()) {
            for (ModelElement elem : child.elements()) {
                merged.addElement(elem);
            }
        } else if (!parent.elements().isEmpty()) {
            for (ModelElement elem : parent.elements()) {
                merged.addElement(elem);
            }
        }

        for (Map.Entry<String, Model.DisplayTransform> entry : parent.display().entrySet()) {
            merged.display().put(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, Model.DisplayTransform> entry : child.display().entrySet()) {
            merged.display().put(entry.getKey(), entry.getValue());
        }

        return merged;
    }

    /**
     * Works like Model.resolveTextureReference, but against a caller-supplied map. That map must
     * be non-null whenever ref starts with "#". Both an unknown key and a key mapped to null give
     * back ref unchanged.
     */
    public String resolveTextureReference(String ref, Map<String, String> textureVars) {
        if (ref == null) return null;
        if (ref.startsWith("#")) {
            String key = ref.substring(1);
            String resolved = textureVars.get(key);
            if (resolved != null) return resolved;
        }
        return ref;
    }
}
