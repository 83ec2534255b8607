/*
 * Keeps API documentation in a concurrent map keyed by API name and renders one entry as Markdown.
 * registerApi stores an ApiDoc, replacing any earlier one with the same name. generateMarkdown
 * reads it back and writes a level-one title and the description, then a level-three heading for
 * each method with its parameters and return type.
 */
package com.mivetix.core.developer;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * API文档生成器实现。
 *
 * 提供API注册/文档查询/Markdown生成功能。
 *
 */
public class DocGenerator {

    private static final Logger log = LoggerFactory.getLogger(DocGenerator.class);

    private final Map<String, ApiDoc> apiDocs = new ConcurrentHashMap<>();

    public void registerApi(String name, String description, List<ApiMethod> methods) {
        // ConcurrentHashMap rejects null keys and values, so a null name throws here.
        apiDocs.put(name, new ApiDoc(name, description, methods));
        log.info("Registered API documentation: {}", name);
    }

    public ApiDoc getDoc(String name) {
        return apiDocs.get(name);
    }

    public Map<String, ApiDoc> getAllDocs() {
        // Unmodifiable snapshot, so later registrations do not appear in it.
        return Map.copyOf(apiDocs);
    }

    /** 生成指定API的Markdown文档 */
    public String generateMarkdown(String name) {
        ApiDoc doc = apiDocs.get(name);
        // An unknown name returns a message string rather than null or an exception, so callers
        // get a String either way.
        if (doc == null) return "Documentation not found: " + name;

        StringBuilder sb = new StringBuilder();
        sb.append("# ").append(doc.name()).append("\n\n");
        sb.append(doc.description()).append("\n\n");
        sb.append("## Methods\n\n");

        for (ApiMethod method : doc.methods()) {
            sb.append("### `").append(method.signature()).append("`\n\n");
            sb.append(method.description()).append("\n\n");
            // The Parameters block and its trailing blank line appear only when the method has
            // parameters. params must be non-null for this check.
            if (!method.params().isEmpty()) {
                sb.append("**Parameters:**\n\n");
                for (ApiParam param : method.params()) {
                    sb.append("- `").append(param.name())
                      .append("` (").append(param.type())
                      .append("): ").append(param.description())
                      .append("\n");
                }
                sb.append("\n");
            }
            // Written for every method; for example, returnType void yields **Returns:** `void`.
            sb.append("**Returns:** `").append(method.returnType()).append("`\n\n");
        }

        return sb.toString();
    }

    public record ApiDoc(String name, String description, List<ApiMethod> methods) {}
    public record ApiMethod(String signature, String description, String returnType, List<ApiParam> params) {}
    public record ApiParam(String name, String type, String description) {}
}
