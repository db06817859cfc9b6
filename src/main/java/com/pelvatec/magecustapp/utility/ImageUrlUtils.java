package com.pelvatec.magecustapp.utility;

/**
 * Image URL lists per grid type. The store gives each product its own image, so no list is kept
 * here and each getter returns an empty one.
 */
public class ImageUrlUtils {

    public static String[] getImageUrls() {
        return new String[0];
    }

    public static String[] getOffersUrls() {
        return new String[0];
    }

    public static String[] getElectronicsUrls() {
        return new String[0];
    }

    public static String[] getLifeStyleUrls() {
        return new String[0];
    }

    public static String[] getHomeApplianceUrls() {
        return new String[0];
    }

    public static String[] getBooksUrls() {
        return new String[0];
    }
}
