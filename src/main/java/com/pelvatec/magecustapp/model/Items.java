/*
 * Holds one product as strings for id, sku, name, price and type_id, plus its custom_attributes
 * kept as a raw Gson array that callers search themselves. id can be set but not read back through
 * this class.
 */
package com.pelvatec.magecustapp.model;

import com.google.gson.JsonArray;

/**
 * One product of the grid, as the products list gives it.
 */
public class Items {
    private String id;
    private String sku;
    private String name;
    private String price;
    private String type_id;
    private JsonArray custom_attributes;

    public void setId(String id) {
        this.id = id;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getType_id() {
        return type_id;
    }

    public void setType_id(String type_id) {
        this.type_id = type_id;
    }

    public JsonArray getCustom_attributes() {
        return custom_attributes;
    }

    public void setCustom_attributes(JsonArray custom_attributes) {
        this.custom_attributes = custom_attributes;
    }
}
