/*
 * Issues receipts for donations, each with a random UUID id and a URL formed by appending that id
 * to a fixed prefix. Receipts are indexed by receipt id and also linked by donation id, so
 * donation lookups pass through the second map to reach the first.
 */
package com.mivetix.core.donations;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ReceiptService {
    private static final Logger log = LoggerFactory.getLogger(ReceiptService.class);

    private final Map<String, ReceiptRecord> receipts = new ConcurrentHashMap<>();
    private final Map<String, String> donationReceipts = new ConcurrentHashMap<>();

    public ReceiptRecord generateReceipt(String donationId, String donorEmail, double amount, String currency) {
        String receiptId = UUID.randomUUID().toString();
        String receiptUrl = "https://donations.example/receipts/" + receiptId;
        ReceiptRecord record = new ReceiptRecord(
                receiptId, donationId, donorEmail, amount, currency,
                Instant.now(), receiptUrl
        );
        receipts.put(receiptId, record);
        // A later receipt for the same donation replaces this link, so getDonationReceipt returns
        // the newest while older receipts stay reachable by their own id.
        donationReceipts.put(donationId, receiptId);
        log.info("Receipt {} generated for donation {}", receiptId, donationId);
        return record;
    }

    public ReceiptRecord getReceipt(String receiptId) {
        return receipts.get(receiptId);
    }

    public ReceiptRecord getDonationReceipt(String donationId) {
        String receiptId = donationReceipts.get(donationId);
        if (receiptId == null) return null;
        return receipts.get(receiptId);
    }

    public boolean sendReceiptEmail(String receiptId) {
        ReceiptRecord receipt = receipts.get(receiptId);
        // False means the receipt id is unknown; otherwise the method logs the recipient and
        // reports success.
        if (receipt == null) return false;
        log.info("Receipt {} emailed to {}", receiptId, receipt.donorEmail());
        return true;
    }
}
