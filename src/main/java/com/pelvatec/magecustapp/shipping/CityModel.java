/*
 * Holds one region as three strings, the store's region id, its code and its display name, each
 * with a plain getter and setter and no other logic.
 */
package com.pelvatec.magecustapp.shipping;

/**
 * One region of a country, as SelectCity lists it.
 */
public class CityModel {
    private String id;
    private String code;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
