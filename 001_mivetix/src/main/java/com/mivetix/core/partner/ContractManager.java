/*
 * Keeps partner contracts in memory and moves them through draft, signed and terminated by
 * replacing the stored record. signedAt stays 0 until sign runs. Each operation on an unknown id
 * returns false or null without storing anything.
 */
package com.mivetix.core.partner;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ContractManager {
    private static final Logger log = LoggerFactory.getLogger(ContractManager.class);
    private final Map<String, ContractRecord> contracts = new ConcurrentHashMap<>();

    public ContractRecord create(String partnerId, String terms) {
        String id = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        // A new contract is a draft with signedAt 0.
        ContractRecord record = new ContractRecord(id, partnerId, terms, "draft", now, 0L);
        contracts.put(id, record);
        log.info("Contract created: {} for partner {}", id, partnerId);
        return record;
    }

    public ContractRecord get(String contractId) {
        return contracts.get(contractId);
    }

    public boolean sign(String contractId) {
        ContractRecord c = contracts.get(contractId);
        if (c == null) return false;
        long now = System.currentTimeMillis();
        // Sets signedAt to the current time and keeps the original createdAt and terms.
        contracts.put(contractId, new ContractRecord(c.id(), c.partnerId(), c.terms(),
                "signed", c.createdAt(), now));
        log.info("Contract signed: {}", contractId);
        return true;
    }

    public boolean terminate(String contractId) {
        ContractRecord c = contracts.get(contractId);
        if (c == null) return false;
        // signedAt is kept as it was, so a contract terminated while still a draft shows 0.
        contracts.put(contractId, new ContractRecord(c.id(), c.partnerId(), c.terms(),
                "terminated", c.createdAt(), c.signedAt()));
        log.info("Contract terminated: {}", contractId);
        return true;
    }

    public List<ContractRecord> getPartnerContracts(String partnerId) {
        // Scans every contract and returns a new list in no set order.
        return contracts.values().stream()
                .filter(c -> c.partnerId().equals(partnerId))
                .collect(Collectors.toList());
    }
}
