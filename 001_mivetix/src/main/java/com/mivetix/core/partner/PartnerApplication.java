/*
 * Value holding an applicant's name, email, company and application status.
 */
package com.mivetix.core.partner;

public record PartnerApplication(String id, String name, String email, String company, String status) {}
