/*
 * Records rollback requests and answers whether an update id has been rolled back. rollback
 * appends a successful result for any non-null id and returns it. canRollback turns false once an
 * id appears in that history, so an id counts as rollback-able only until its first rollback.
 * cleanupOldBackups trims the backup list from its oldest end.
 */
package com.mivetix.core.autoupdater;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RollbackController {
    private static final Logger log = LoggerFactory.getLogger(RollbackController.class);

    private final CopyOnWriteArrayList<RollbackResult> rollbackHistory = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<String> backups = new CopyOnWriteArrayList<>();

    public RollbackResult rollback(String updateId) {
        if (updateId == null) {
            // A null id gets a failed result with an empty id and is kept out of the history, so
            // the equals call in canRollback never meets a null id there.
            return new RollbackResult(false, "", "No update ID");
        }
        RollbackResult result = new RollbackResult(true, updateId, "Rollback completed");
        rollbackHistory.add(result);
        log.info("Rollback performed for: {}", updateId);
        return result;
    }

    public boolean canRollback(String updateId) {
        // Scans every past rollback, so its cost grows with the history.
        return updateId != null && rollbackHistory.stream().noneMatch(r -> r.updateId().equals(updateId));
    }

    public List<RollbackResult> getRollbackHistory() {
        return List.copyOf(rollbackHistory);
    }

    public void cleanupOldBackups(int keepCount) {
        // Removes from the front and keeps the last keepCount entries; a zero or negative count
        // empties the list. Example: five entries with keepCount 2 lose three and keep the last
        // two.
        while (backups.size() > keepCount) {
            backups.remove(0);
        }
        log.info("Cleaned up backups, keeping {}", keepCount);
    }

    public List<String> getAvailableBackups() {
        return List.copyOf(backups);
    }
}
