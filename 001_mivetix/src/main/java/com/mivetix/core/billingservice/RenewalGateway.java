package com.mivetix.core.billingservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

/**
 * Stand-in for the outside billing service that charges a subscription renewal, which is not
 * rebuilt here. It takes every charge and leaves it unpaid.
 */
public class RenewalGateway {

    private static final Logger log = LoggerFactory.getLogger(RenewalGateway.class);

    public boolean charge(String subscriptionId) {
        log.info("Stand-in billing service: renewal of {} left unpaid", subscriptionId);
        return false;
    }
}
