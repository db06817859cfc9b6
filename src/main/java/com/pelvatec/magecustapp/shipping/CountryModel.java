/*
 * Holds one country: its id, its two- and three-letter abbreviations, its English and local names,
 * and its regions as a raw Gson array. Only id, the English name and the regions have getters, so
 * the abbreviations and local name are written here but never read back through this class.
 */
package com.pelvatec.magecustapp.shipping;

import com.google.gson.JsonArray;

/**
 * One country of the store's directory. available_regions stays null for a country without
 * regions; SelectCountry reads the field directly.
 */
public class CountryModel {
    private String id;
    private String two_letter_abbreviation;
    private String three_letter_abbreviation;
    private String full_name_english;
    private String full_name_locale;
    /**
     * Package-private, unlike the other fields, so same-package code can read it without the
     * getter; each reader must handle null.
     */
    JsonArray available_regions;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTwo_letter_abbreviation(String two_letter_abbreviation) {
        this.two_letter_abbreviation = two_letter_abbreviation;
    }

    public void setThree_letter_abbreviation(String three_letter_abbreviation) {
        this.three_letter_abbreviation = three_letter_abbreviation;
    }

    public String getFull_name_english() {
        return full_name_english;
    }

    public void setFull_name_english(String full_name_english) {
        this.full_name_english = full_name_english;
    }

    public void setFull_name_locale(String full_name_locale) {
        this.full_name_locale = full_name_locale;
    }

    public JsonArray getAvailable_regions() {
        return available_regions;
    }

    public void setAvailable_regions(JsonArray available_regions) {
        this.available_regions = available_regions;
    }
}
