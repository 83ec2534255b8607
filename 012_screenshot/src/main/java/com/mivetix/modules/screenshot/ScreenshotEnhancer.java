/*
 * Builds a filename from the record's timestamp with colons replaced by hyphens, then "_", the
 * lowercased capture mode and ".png".
 */
package com.mivetix.modules.screenshot;

public class ScreenshotEnhancer {

    public String suggestFilename(ScreenshotRecord record) {
        return record.timestamp().toString().replace(":", "-") + "_"
                + record.captureMode().name().toLowerCase() + ".png";
    }
}
