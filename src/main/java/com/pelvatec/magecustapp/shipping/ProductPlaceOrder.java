/*
 * Holds one cart line: id, name, quantity, unit price and row total, all as strings, so any sum
 * needs parsing first. id and row_total have setters only; name, qty and price can be read back.
 */
package com.pelvatec.magecustapp.shipping;

/**
 * One line of the cart's totals, as the review screen lists it.
 */
public class ProductPlaceOrder {
    private String id;
    private String name;
    private String qty;
    private String price;
    private String row_total;

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setRow_total(String row_total) {
        this.row_total = row_total;
    }
}
