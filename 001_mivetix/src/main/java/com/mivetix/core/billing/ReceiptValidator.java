/*
 * Stores receipt data per transaction and checks incoming receipts against that store.
 * storeReceipt fills receiptStore. validate accepts a receipt only when the same data is stored
 * under some transaction and has not been invalidated. invalidateReceipt moves a receipt's data
 * from the store into the invalidated set. The source argument is only logged.
 */
package com.mivetix.core.billing;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReceiptValidator {
    public record ReceiptValidation(boolean valid, String transactionId, String message) {}
    private static final Logger log = LoggerFactory.getLogger(ReceiptValidator.class);
    private final ConcurrentHashMap<String, String> receiptStore = new ConcurrentHashMap<>();
    /**
     * Keyed by the receipt data itself, not by transaction id, so validate refuses that data even
     * if it is later stored again under another transaction.
     */
    private final ConcurrentHashMap<String, Boolean> invalidatedReceipts = new ConcurrentHashMap<>();

    public ReceiptValidation validate(String receiptData, String source) {
        if (receiptData == null || source == null) {
            return new ReceiptValidation(false, null, "Receipt data and source required");
        }
        // Invalidation is checked before format and lookup, so an invalidated receipt gets this
        // message even when it is short.
        if (invalidatedReceipts.containsKey(receiptData)) {
            return new ReceiptValidation(false, null, "Receipt has been invalidated");
        }
        // Data under 10 characters is refused without scanning the store.
        if (receiptData.length() < 10) {
            return new ReceiptValidation(false, null, "Invalid receipt format");
        }
        // A receipt is valid only as one stored for a transaction; that transaction's id is returned.
        String transactionId = receiptStore.entrySet().stream()
                .filter(e -> e.getValue().equals(receiptData))
                .map(Map.Entry::getKey).findFirst().orElse(null);
        // The lookup above scans every stored entry, so its cost grows with the store. If two
        // transactions hold the same data, whichever entry the map's stream yields first is
        // returned.
        if (transactionId == null) {
            return new ReceiptValidation(false, null, "Unknown receipt");
        }
        log.debug("Receipt validated from source {}: transaction {}", source, transactionId);
        return new ReceiptValidation(true, transactionId, "Receipt validated successfully");
    }

    public void storeReceipt(String transactionId, String receiptData) {
        if (transactionId == null || receiptData == null) {
            log.warn("Cannot store receipt with null fields");
            return;
        }
        // Storing again under the same transaction id replaces the earlier data.
        receiptStore.put(transactionId, receiptData);
        log.debug("Receipt stored for transaction: {}", transactionId);
    }

    public String getReceipt(String transactionId) {
        if (transactionId == null) return null;
        return receiptStore.get(transactionId);
    }

    public void invalidateReceipt(String transactionId) {
        if (transactionId == null) return;
        String receiptData = receiptStore.remove(transactionId);
        // Only data that was actually stored enters the invalidated set; an unknown id is logged
        // but changes nothing.
        if (receiptData != null) invalidatedReceipts.put(receiptData, true);
        log.debug("Receipt invalidated: {}", transactionId);
    }
}
