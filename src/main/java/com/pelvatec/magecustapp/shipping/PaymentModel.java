package com.pelvatec.magecustapp.shipping;

/**
 * One payment method that the store offers for the cart.
 */
public class PaymentModel {
    private String code;
    private String title;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
