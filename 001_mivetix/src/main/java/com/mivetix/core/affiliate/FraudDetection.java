package com.mivetix.core.affiliate;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

/**
 * Every conversion must come through a click on its link: a link with more conversions than clicks
 * makes the conversion fraudulent, as does an amount of zero or less.
 */
public class FraudDetection {

    private static final Logger log = LoggerFactory.getLogger(FraudDetection.class);

    public FraudVerdict analyzeConversion(String conversionId, double amount, int clicks, int conversions) {
        if (amount <= 0) {
            return new FraudVerdict(conversionId, "fraudulent", "No amount");
        }
        if (conversions > clicks) {
            return new FraudVerdict(conversionId, "fraudulent", "More conversions than clicks");
        }
        return new FraudVerdict(conversionId, "clean", "");
    }

    public void flagSuspicious(String linkId, String conversionId) {
        log.warn("Conversion {} on link {} flagged as fraudulent", conversionId, linkId);
    }
}
