/*
 * Holds a payment URL and a buy-now flag, which defaults to false, in one static instance reached
 * through getInstance or cb, so all callers share the same values.
 */
package com.pelvatec.magecustapp.model;

public class CommonBean {
    public static CommonBean cb = new CommonBean();
    String paymentUrl;
    Boolean isFromBuyNowScreen = false;

    public String getPaymentUrl() {
        return paymentUrl;
    }

    public void setPaymentUrl(String paymentUrl) {
        this.paymentUrl = paymentUrl;
    }

    public static CommonBean getInstance() {
        return cb;
    }

    public Boolean getFromBuyNowScreen() {
        return isFromBuyNowScreen;
    }

    public void setFromBuyNowScreen(Boolean fromBuyNowScreen) {
        isFromBuyNowScreen = fromBuyNowScreen;
    }
}
