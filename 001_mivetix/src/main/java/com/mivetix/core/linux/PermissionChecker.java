package com.mivetix.core.linux;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Checks Linux file permissions.
 */
public class PermissionChecker {

    private static final Logger log = LoggerFactory.getLogger(PermissionChecker.class);

    /**
     * Permission report.
     * @param path file path
     * @param readable readable
     * @param writable writable
     * @param executable executable
     * @param exists exists
     */
    public record PermissionReport(String path, boolean readable, boolean writable,
                                   boolean executable, boolean exists) {}

    /**
     * Checks read permission.
     * @param path file path
     * @return true if readable
     */
    public boolean checkRead(String path) {
        // A null path is never readable; any other is asked of the file system.
        if (path == null) {
            return false;
        }
        return Files.isReadable(Path.of(path));
    }

    /**
     * Checks write permission.
     * @param path file path
     * @return true if writable
     */
    public boolean checkWrite(String path) {
        if (path == null) {
            return false;
        }
        return Files.isWritable(Path.of(path));
    }

    /**
     * Checks execute permission.
     * @param path file path
     * @return true if executable
     */
    public boolean checkExecute(String path) {
        if (path == null) {
            return false;
        }
        return Files.isExecutable(Path.of(path));
    }

    /**
     * Gets full permission report.
     * @param path file path
     * @return permission report
     */
    public PermissionReport getPermissions(String path) {
        if (path == null) {
            log.warn("getPermissions called with null path");
            // The report for a null path keeps path as null with every flag false, so callers must
            // allow a null path field.
            return new PermissionReport(null, false, false, false, false);
        }
        // The flags match checkRead, checkWrite and checkExecute.
        PermissionReport report = new PermissionReport(path, checkRead(path), checkWrite(path),
                checkExecute(path), Files.exists(Path.of(path)));
        log.info("Checked permissions for: {}", path);
        return report;
    }

    /**
     * Fixes permissions for a path.
     * @param path file path
     * @return true if fixed
     */
    public boolean fixPermissions(String path) {
        // Gives the owner read and write, and for a folder also the right to enter it. A null path
        // or a missing file returns false.
        if (path == null) {
            log.warn("fixPermissions called with null path");
            return false;
        }
        File file = new File(path);
        boolean fixed = file.exists() && file.setReadable(true, true) && file.setWritable(true, true)
                && (!file.isDirectory() || file.setExecutable(true, true));
        log.info("Fixed permissions for {}: {}", path, fixed);
        return fixed;
    }
}
