package com.mivetix.core.partner;

/**
 * A signedAt of 0 marks a contract that was never signed.
 */
public record ContractRecord(String id, String partnerId, String terms, String status, long createdAt,
                             long signedAt) {}
