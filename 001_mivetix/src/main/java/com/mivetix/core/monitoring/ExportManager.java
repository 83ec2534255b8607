/*
 * Turns a map of metric id to value into the chosen export format and writes the result to the
 * debug log. A volatile flag is set while an export runs so other threads can see it. A preferred
 * format is stored separately and is only read back through its getter.
 */
package com.mivetix.core.monitoring;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;

public class ExportManager {

    private static final Logger log = LoggerFactory.getLogger(ExportManager.class);

    private volatile boolean exporting = false;
    private volatile ExportFormat preferredFormat = ExportFormat.JSON;

    public void export(Map<String, Double> data, ExportFormat format) {
        exporting = true;
        try {
            // A switch over all five enum constants; a null format throws before any branch runs.
            switch (format) {
                case CSV -> exportCsv(data);
                case JSON -> exportJson(data);
                case DATABASE -> exportDatabase(data);
                case CLOUD -> exportCloud(data);
                case ENTERPRISE -> exportEnterprise(data);
            }
            log.info("Export completed in format: {}", format);
        } finally {
            // Cleared in finally so a failing exporter does not leave the flag stuck at true.
            exporting = false;
        }
    }

    public void setPreferredFormat(ExportFormat format) {
        this.preferredFormat = format;
    }

    public ExportFormat preferredFormat() {
        return preferredFormat;
    }

    public boolean isExporting() {
        return exporting;
    }

    private void exportCsv(Map<String, Double> data) {
        StringBuilder sb = new StringBuilder("metric_id,value\n");
        data.forEach((k, v) -> sb.append(k).append(",").append(v).append("\n"));
        log.debug("CSV export: \n{}", sb);
    }

    private void exportJson(Map<String, Double> data) {
        StringBuilder sb = new StringBuilder("{");
        data.forEach((k, v) -> sb.append("\"").append(k).append("\":").append(v).append(","));
        if (!data.isEmpty()) {
            // Drops the trailing comma after the last pair, so {a=1.0} becomes {"a":1.0}; an empty
            // map skips this and gives just "{}".
            sb.setLength(sb.length() - 1);
        }
        sb.append("}");
        log.debug("JSON export: {}", sb);
    }

    private void exportDatabase(Map<String, Double> data) {
        log.debug("Database export of {} metrics", data.size());
    }

    private void exportCloud(Map<String, Double> data) {
        log.debug("Cloud export of {} metrics", data.size());
    }

    private void exportEnterprise(Map<String, Double> data) {
        log.debug("Enterprise export of {} metrics", data.size());
    }
}
