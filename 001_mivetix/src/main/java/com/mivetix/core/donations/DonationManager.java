/*
 * Coordinates donation work by delegating record creation to DonationService, SubscriptionManager
 * and ReceiptService, then keeping its own copies of the results in maps keyed by id. A donation
 * goes through the service, gets a receipt generated and linked, raises each campaign of the same
 * recipient, and is counted in DonationDiagnostics. Refunds and receipt lookups read only this
 * manager's maps, so they find donations made through createDonation here, not ones created
 * directly on the service.
 */
package com.mivetix.core.donations;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DonationManager {
    private static final Logger log = LoggerFactory.getLogger(DonationManager.class);

    /**
     * Local copies keyed by id; each service keeps its own separate maps of the records it
     * created.
     */
    private final Map<String, DonationRecord> donations = new ConcurrentHashMap<>();
    private final Map<String, List<String>> userDonationHistory = new ConcurrentHashMap<>();
    private final Map<String, SubscriptionRecord> subscriptions = new ConcurrentHashMap<>();
    private final Map<String, RefundRecord> refunds = new ConcurrentHashMap<>();
    private final Map<String, ReceiptRecord> receipts = new ConcurrentHashMap<>();
    private final Map<String, String> donationReceipts = new ConcurrentHashMap<>();
    private final List<CampaignRecord> campaigns = new CopyOnWriteArrayList<>();
    private final DonationService donationService;
    private final SubscriptionManager subscriptionManager;
    private final ReceiptService receiptService;
    private final DonationDiagnostics diagnostics;

    public DonationManager(DonationService donationService, SubscriptionManager subscriptionManager,
                           ReceiptService receiptService, DonationDiagnostics diagnostics) {
        this.donationService = donationService;
        this.subscriptionManager = subscriptionManager;
        this.receiptService = receiptService;
        this.diagnostics = diagnostics;
    }

    public DonationRecord createDonation(String donorId, String recipientId, double amount, String currency, boolean recurring) {
        // The service always builds its record with recurring false, so it is rebuilt here with
        // the caller's flag, keeping the service's id, timestamp and status; only this manager's
        // map holds the rebuilt copy.
        DonationRecord record = donationService.createDonation(donorId, recipientId, amount, currency);
        record = new DonationRecord(record.donationId(), donorId, recipientId, amount, currency, recurring,
                record.createdAt(), record.status());
        donations.put(record.donationId(), record);
        // A CopyOnWriteArrayList per donor lets concurrent donations by one donor append without
        // locking, and readers iterate a stable snapshot.
        userDonationHistory.computeIfAbsent(donorId, k -> new CopyOnWriteArrayList<>()).add(record.donationId());

        ReceiptRecord receipt = receiptService.generateReceipt(record.donationId(), donorId, amount, currency);
        receipts.put(receipt.receiptId(), receipt);
        // Links donation id to receipt id so getReceipt can go from a donation to its receipt.
        donationReceipts.put(record.donationId(), receipt.receiptId());

        // A donation counts toward every goal campaign of its recipient.
        synchronized (campaigns) {
            // Records are immutable, so a matching campaign is replaced by a copy with the amount
            // added: raised 50.0 plus a 25.0 donation gives 75.0. Campaigns of other recipients
            // are returned unchanged.
            campaigns.replaceAll(c -> !c.recipientId().equals(recipientId) ? c : new CampaignRecord(c.campaignId(),
                    c.recipientId(), c.title(), c.goalAmount(), c.raisedAmount() + amount, c.createdAt()));
        }

        diagnostics.recordDonation(amount);
        log.info("Donation processed: {} amount {} currency {}", record.donationId(), amount, currency);
        return record;
    }

    public List<DonationRecord> getDonationHistory(String userId) {
        // Ids map back to records in the order they were added; an unknown user gets an empty
        // list.
        return userDonationHistory.getOrDefault(userId, List.of()).stream()
                .map(donations::get)
                .toList();
    }

    public SubscriptionRecord createSubscription(String donorId, String recipientId, double amount, String currency, String interval) {
        SubscriptionRecord record = subscriptionManager.createSubscription(donorId, recipientId, amount, currency, interval);
        subscriptions.put(record.subscriptionId(), record);
        diagnostics.recordSubscription();
        log.info("Subscription created: {} interval {}", record.subscriptionId(), interval);
        return record;
    }

    public boolean cancelSubscription(String subscriptionId) {
        boolean result = subscriptionManager.cancelSubscription(subscriptionId);
        // The local copy is marked inactive only after the subscription manager accepts the
        // cancel, so an unknown or already cancelled id returns false and leaves it untouched.
        if (result) {
            SubscriptionRecord sub = subscriptions.get(subscriptionId);
            if (sub != null) {
                SubscriptionRecord updated = new SubscriptionRecord(
                        sub.subscriptionId(), sub.donorId(), sub.recipientId(),
                        sub.amount(), sub.currency(), sub.interval(),
                        sub.createdAt(), sub.nextBilling(), false
                );
                subscriptions.put(subscriptionId, updated);
            }
        }
        return result;
    }

    public RefundRecord processRefund(String donationId, String reason) {
        DonationRecord donation = donations.get(donationId);
        // Only donations made through this manager are found; any other id returns null rather
        // than throwing.
        if (donation == null) return null;

        String refundId = UUID.randomUUID().toString();
        // The refund covers the full donation amount and leaves the donation record as it is; each
        // call makes a new refund with its own random id.
        RefundRecord refund = new RefundRecord(
                refundId, donationId, donation.amount(), reason, Instant.now(), "processed"
        );
        refunds.put(refundId, refund);
        diagnostics.recordRefund();
        log.info("Refund processed for donation {} reason {}", donationId, reason);
        return refund;
    }

    public ReceiptRecord getReceipt(String donationId) {
        String receiptId = donationReceipts.get(donationId);
        if (receiptId == null) return null;
        return receipts.get(receiptId);
    }

    public CampaignRecord createCampaign(String recipientId, String title, double goalAmount) {
        CampaignRecord campaign = new CampaignRecord(UUID.randomUUID().toString(), recipientId, title, goalAmount,
                0.0, Instant.now());
        // Starts at 0.0 raised; only donations created after this point are added, since
        // createDonation updates the campaigns present at that moment.
        campaigns.add(campaign);
        log.info("Donation campaign {} created for {} with goal {}", campaign.campaignId(), recipientId, goalAmount);
        return campaign;
    }

    public List<CampaignRecord> getCampaigns() {
        // Returns an unmodifiable snapshot, so later donations don't show in a list already handed
        // out.
        return List.copyOf(campaigns);
    }
}
