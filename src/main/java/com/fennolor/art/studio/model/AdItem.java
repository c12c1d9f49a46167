package com.fennolor.art.studio.model;

import com.fennolor.art.studio.network.ServerConfig;

/**
 * One house ad from the app's server. A package id leads to the store page, otherwise the link
 * is opened on the web.
 */
public class AdItem {

    private String headline;
    private String body;
    private String callToAction;
    private String icon;
    private String cover;
    private String link;
    private String packageId;

    public String getCallToAction() {
        return callToAction;
    }

    public String getHeadline() {
        return headline;
    }

    public String getCoverUrl() {
        return ServerConfig.resolve(cover);
    }

    public String getBody() {
        return body;
    }

    public String getIconUrl() {
        return ServerConfig.resolve(icon);
    }

    public String getLink() {
        return link;
    }

    public String getPackageId() {
        return packageId;
    }
}
