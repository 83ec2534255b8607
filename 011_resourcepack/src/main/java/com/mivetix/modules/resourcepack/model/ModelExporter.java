/*
 * Turns a Model into three text formats: block-model JSON, Wavefront OBJ geometry and a
 * Blockbench-style project JSON. Each method walks the model's elements in list order and builds
 * its output without changing the model. The two JSON forms are built as Gson trees and
 * pretty-printed by one shared Gson instance. The OBJ form keeps running vertex and
 * texture-coordinate offsets, so the faces of each element index into that element's own rows.
 */
package com.mivetix.modules.resourcepack.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

public class ModelExporter {

    /**
     * Gson instances are thread-safe, so one static pretty-printing instance serves every call.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Each top-level section is written only when it has content, so a model with no textures,
     * elements or display produces just the optional parent or an empty object.
     */
    public String toJson(Model model) {
        JsonObject root = new JsonObject();

        // A null parent and an empty parent both leave the key out.
        if (model.parent() != null && !model.parent().isEmpty()) {
            root.addProperty("parent", model.parent());
        }

        if (!model.textures().isEmpty()) {
            JsonObject texturesObj = new JsonObject();
            for (Map.Entry<String, String> entry : model.textures().entrySet()) {
                texturesObj.addProperty(entry.getKey(), entry.getValue());
            }
            root.add("textures", texturesObj);
        }

        if (!model.elements().isEmpty()) {
            JsonArray elementsArr = new JsonArray();
            for (ModelElement elem : model.elements()) {
                JsonObject elemObj = new JsonObject();

                // Coordinates are written as stored, in model units, with no scaling.
                JsonArray fromArr = new JsonArray();
                fromArr.add(elem.fromX());
                fromArr.add(elem.fromY());
                fromArr.add(elem.fromZ());
                elemObj.add("from", fromArr);

                JsonArray toArr = new JsonArray();
                toArr.add(elem.toX());
                toArr.add(elem.toY());
                toArr.add(elem.toZ());
                elemObj.add("to", toArr);

                // An element with a null or empty face map gets no "faces" key at all.
                if (elem.faces() != null && !elem.faces().isEmpty()) {
                    JsonObject facesObj = new JsonObject();
                    for (Map.Entry<Direction, FaceInfo> faceEntry : elem.faces().entrySet()) {
                        JsonObject faceObj = new JsonObject();
                        FaceInfo fi = faceEntry.getValue();

                        JsonArray uvArr = new JsonArray();
                        uvArr.add(fi.u1());
                        uvArr.add(fi.v1());
                        uvArr.add(fi.u2());
                        uvArr.add(fi.v2());
                        faceObj.add("uv", uvArr);

                        // The parser stores "" for a face without a texture, so such faces come
                        // out without a texture key again.
                        if (fi.texture() != null && !fi.texture().isEmpty()) {
                            faceObj.addProperty("texture", fi.texture());
                        }

                        if (fi.cullface() != null) {
                            faceObj.addProperty("cullface", fi.cullface().getName());
                        }

                        if (fi.tintindex() >= 0) {
                            faceObj.addProperty("tintindex", fi.tintindex());
                        }

                        // Each face is keyed by its direction's name, while its cullface is
                        // written separately inside the face.
                        facesObj.add(faceEntry.getKey().getName(), faceObj);
                    }
                    elemObj.add("faces", facesObj);
                }

                // Unlike the optional face fields, rescale is always written, even when false.
                if (elem.rotation() != null) {
                    JsonObject rotObj = new JsonObject();
                    JsonArray originArr = new JsonArray();
                    originArr.add(elem.rotation().originX());
                    originArr.add(elem.rotation().originY());
                    originArr.add(elem.rotation().originZ());
                    rotObj.add("origin", originArr);
                    rotObj.addProperty("axis", elem.rotation().axis());
                    rotObj.addProperty("angle", elem.rotation().angle());
                    rotObj.addProperty("rescale", elem.rotation().rescale());
                    elemObj.add("rotation", rotObj);
                }

                elementsArr.add(elemObj);
            }
            root.add("elements", elementsArr);
        }

        // Every transform writes all three vectors, including defaulted zeros and ones, so parsed
        // defaults become explicit in the output.
        if (!model.display().isEmpty()) {
            JsonObject displayObj = new JsonObject();
            for (Map.Entry<String, Model.DisplayTransform> entry : model.display().entrySet()) {
                JsonObject transformObj = new JsonObject();
                Model.DisplayTransform dt = entry.getValue();

                transformObj.add("translation", vec3ToJson(dt.translationX(), dt.translationY(), dt.translationZ()));
                transformObj.add("rotation", vec3ToJson(dt.rotationX(), dt.rotationY(), dt.rotationZ()));
                transformObj.add("scale", vec3ToJson(dt.scaleX(), dt.scaleY(), dt.scaleZ()));

                displayObj.add(entry.getKey(), transformObj);
            }
            root.add("display", displayObj);
        }

        return GSON.toJson(root);
    }

    /**
     * Writes geometry only. Each element becomes a cuboid of eight vertices, four texture
     * coordinates, six normals and six quad faces, and the face textures and UVs are ignored.
     */
    public String toObj(Model model) {
        StringBuilder sb = new StringBuilder();
        sb.append("# Generated by Hero Client Resource Pack Studio\n");
        sb.append("# Model: ").append(model.id()).append("\n");

        // OBJ indices are 1-based and count across the whole file, so both offsets start at 1 and
        // grow per element.
        int vertexOffset = 1;
        int vtOffset = 1;

        for (ModelElement elem : model.elements()) {
            // Dividing by 16 scales model units to blocks, so an element from 0 to 16 spans 0.0 to
            // 1.0.
            double fx = elem.fromX() / 16.0;
            double fy = elem.fromY() / 16.0;
            double fz = elem.fromZ() / 16.0;
            double tx = elem.toX() / 16.0;
            double ty = elem.toY() / 16.0;
            double tz = elem.toZ() / 16.0;

            // The first four vertices lie on the z = from plane, going (from,from), (to,from),
            // (to,to), (from,to) in x,y. The next four repeat that order on the z = to plane, so
            // vertex v+4+k sits directly behind v+k.
            sb.append("\nv ").append(fx).append(" ").append(fy).append(" ").append(fz).append("\n");
            sb.append("v ").append(tx).append(" ").append(fy).append(" ").append(fz).append("\n");
            sb.append("v ").append(tx).append(" ").append(ty).append(" ").append(fz).append("\n");
            sb.append("v ").append(fx).append(" ").append(ty).append(" ").append(fz).append("\n");
            sb.append("v ").append(fx).append(" ").append(fy).append(" ").append(tz).append("\n");
            sb.append("v ").append(tx).append(" ").append(fy).append(" ").append(tz).append("\n");
            sb.append("v ").append(tx).append(" ").append(ty).append(" ").append(tz).append("\n");
            sb.append("v ").append(fx).append(" ").append(ty).append(" ").append(tz).append("\n");

            // The same four corner coordinates are emitted again for each element, which is why
            // vtOffset advances by four.
            sb.append("\nvt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\n");
            // In the order the face lines below use them: normal 1 is down, 3 north, 5 west.
            sb.append("\nvn 0 -1 0\n"); // down
            sb.append("vn 0 1 0\n");    // up
            sb.append("vn 0 0 -1\n");   // north
            sb.append("vn 0 0 1\n");    // south
            sb.append("vn -1 0 0\n");   // west
            sb.append("vn 1 0 0\n");    // east

            // Face lines use fixed normal indices 1 to 6, which point at the first element's
            // normals. Every later element repeats the same six values.
            int v = vertexOffset;
            int vt = vtOffset;

            // The z = from face uses v..v+3 with normal 3 (0 0 -1).
            sb.append("\nf ").append(v).append("/").append(vt).append("/").append(3).append(" ")
              .append(v + 1).append("/").append(vt + 1).append("/").append(3).append(" ")
              .append(v + 2).append("/").append(vt + 2).append("/").append(3).append(" ")
              .append(v + 3).append("/").append(vt + 3).append("/").append(3).append("\n");

            // The z = to face uses v+4..v+7 with normal 4 (0 0 1).
            sb.append("f ").append(v + 4).append("/").append(vt).append("/").append(4).append(" ")
              .append(v + 5).append("/").append(vt + 1).append("/").append(4).append(" ")
              .append(v + 6).append("/").append(vt + 2).append("/").append(4).append(" ")
              .append(v + 7).append("/").append(vt + 3).append("/").append(4).append("\n");

            // The x = from face uses v, v+3, v+7 and v+4, all with x equal to fx, and normal 5.
            sb.append("f ").append(v).append("/").append(vt).append("/").append(5).append(" ")
              .append(v + 3).append("/").append(vt + 1).append("/").append(5).append(" ")
              .append(v + 7).append("/").append(vt + 2).append("/").append(5).append(" ")
              .append(v + 4).append("/").append(vt + 3).append("/").append(5).append("\n");

            // The x = to face uses v+1, v+2, v+6 and v+5, all with x equal to tx, and normal 6.
            sb.append("f ").append(v + 1).append("/").append(vt).append("/").append(6).append(" ")
              .append(v + 2).append("/").append(vt + 1).append("/").append(6).append(" ")
              .append(v + 6).append("/").append(vt + 2).append("/").append(6).append(" ")
              .append(v + 5).append("/").append(vt + 3).append("/").append(6).append("\n");

            // The y = from face uses v, v+1, v+5 and v+4, all with y equal to fy, and normal 1.
            sb.append("f ").append(v).append("/").append(vt).append("/").append(1).append(" ")
              .append(v + 1).append("/").append(vt + 1).append("/").append(1).append(" ")
              .append(v + 5).append("/").append(vt + 2).append("/").append(1).append(" ")
              .append(v + 4).append("/").append(vt + 3).append("/").append(1).append("\n");

            // The y = to face uses v+3, v+2, v+6 and v+7, all with y equal to ty, and normal 2.
            sb.append("f ").append(v + 3).append("/").append(vt).append("/").append(2).append(" ")
              .append(v + 2).append("/").append(vt + 1).append("/").append(2).append(" ")
              .append(v + 6).append("/").append(vt + 2).append("/").append(2).append(" ")
              .append(v + 7).append("/").append(vt + 3).append("/").append(2).append("\n");

            // Example: the second element's faces start at vertex 9 and texture coordinate 5.
            vertexOffset += 8;
            vtOffset += 4;
        }

        return sb.toString();
    }

    /**
     * Builds a project JSON with fixed meta values and a creation_time of 0, then one cube per
     * element and a texture list taken from the model's texture map.
     */
    public String toBlockbench(Model model) {
        JsonObject root = new JsonObject();
        root.addProperty("name", model.id());
        JsonObject meta = new JsonObject();
        meta.addProperty("format_version", "4.10");
        meta.addProperty("creation_time", 0);
        meta.addProperty("model_format", "java_block");
        root.add("meta", meta);

        JsonArray elements = new JsonArray();

        for (ModelElement elem : model.elements()) {
            JsonObject elemObj = new JsonObject();
            // The name uses the array size before this element is added, so elements are named
            // element_0, element_1 and so on in list order.
            elemObj.addProperty("name", "element_" + elements.size());
            elemObj.addProperty("type", "cube");

            JsonArray from = new JsonArray();
            from.add(elem.fromX());
            from.add(elem.fromY());
            from.add(elem.fromZ());
            elemObj.add("from", from);

            JsonArray to = new JsonArray();
            to.add(elem.toX());
            to.add(elem.toY());
            to.add(elem.toZ());
            elemObj.add("to", to);

            // Carries the same rotation fields as toJson, written in a different key order.
            if (elem.rotation() != null) {
                JsonObject rot = new JsonObject();
                rot.addProperty("axis", elem.rotation().axis());
                rot.addProperty("angle", elem.rotation().angle());
                JsonArray orig = new JsonArray();
                orig.add(elem.rotation().originX());
                orig.add(elem.rotation().originY());
                orig.add(elem.rotation().originZ());
                rot.add("origin", orig);
                rot.addProperty("rescale", elem.rotation().rescale());
                elemObj.add("rotation", rot);
            }

            // Only null is checked here, so an empty face map still produces an empty "faces"
            // object. Cullface and tintindex are not exported in this format.
            if (elem.faces() != null) {
                JsonObject faces = new JsonObject();
                for (Map.Entry<Direction, FaceInfo> faceEntry : elem.faces().entrySet()) {
                    JsonObject faceObj = new JsonObject();
                    FaceInfo fi = faceEntry.getValue();

                    JsonArray uv = new JsonArray();
                    uv.add(fi.u1());
                    uv.add(fi.v1());
                    uv.add(fi.u2());
                    uv.add(fi.v2());
                    faceObj.add("uv", uv);

                    if (fi.texture() != null && !fi.texture().isEmpty()) {
                        // Every "#" is removed, so "#side" becomes "side".
                        faceObj.addProperty("texture", fi.texture().replace("#", ""));
                    }

                    faces.add(faceEntry.getKey().getName(), faceObj);
                }
                elemObj.add("faces", faces);
            }

            elements.add(elemObj);
        }

        root.add("elements", elements);

        // Only values with exactly one colon and text after it become entries. For example,
        // "a:block/stone" becomes path "a/block/stone". Values with no colon, or with two or more
        // colons, are dropped. "abc:" splits into one part and is dropped too.
        JsonArray textures = new JsonArray();
        for (Map.Entry<String, String> entry : model.textures().entrySet()) {
            String val = entry.getValue();
            // A texture variable reference is skipped
            if (val.startsWith("#")) {
                continue;
            }
            if (val.contains(":")) {
                String[] parts = val.split(":");
                if (parts.length == 2) {
                    JsonObject texObj = new JsonObject();
                    texObj.addProperty("path", parts[0] + "/" + parts[1]);
                    texObj.addProperty("name", entry.getKey());
                    textures.add(texObj);
                }
            }
        }
        root.add("textures", textures);

        return GSON.toJson(root);
    }

    /**
     * Packs three numbers into a JSON array in x, y, z order, for the display vectors.
     */
    private JsonArray vec3ToJson(double x, double y, double z) {
        JsonArray arr = new JsonArray();
        arr.add(x);
        arr.add(y);
        arr.add(z);
        return arr;
    }
}
