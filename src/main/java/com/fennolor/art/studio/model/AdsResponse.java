package com.fennolor.art.studio.model;

import java.util.ArrayList;

/**
 * The house-ads list of the app's server.
 */
public class AdsResponse {

    private ArrayList<AdItem> ads;

    public ArrayList<AdItem> getAds() {
        return ads;
    }
}
