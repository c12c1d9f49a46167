package com.fennolor.art.studio.util;

import com.fennolor.art.studio.model.ShopCatalog;

import java.io.File;

/**
 * Data loaded from the app's server at startup; null until the load has finished.
 */
public class AppData {

    public static ShopCatalog shopCatalog;

    /** The app's files folder, where downloaded packs are kept (set when the app starts). */
    public static File filesDir;
}
