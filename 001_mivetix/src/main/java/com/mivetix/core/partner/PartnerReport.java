/*
 * Value holding counts of applications, approvals, signed contracts and errors.
 */
package com.mivetix.core.partner;

public record PartnerReport(long applications, long approvedPartners, long contractsSigned, long errors) {}
