package com.fennolor.art.studio.network;

/**
 * Base URL of the app's own content server (house ads, pack catalog, pack files, memes). The
 * system property "content.server.url" points it at another server, e.g. one on this machine.
 */
public class ServerConfig {

    public static final String URL_PROPERTY = "content.server.url";

    private static String baseUrl = "https://config.example/ads/";

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getBaseUrl() {
        String url = System.getProperty(URL_PROPERTY);
        if (url == null || url.isEmpty()) url = baseUrl;
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * A path from the server's lists, made absolute against the base URL.
     */
    public static String resolve(String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) return path;
        return getBaseUrl() + (path.startsWith("/") ? path.substring(1) : path);
    }
}
