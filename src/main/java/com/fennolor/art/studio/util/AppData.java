package com.fennolor.art.studio.util;

import com.fennolor.art.studio.model.ShopCatalog;

/**
 * Data loaded from the app's server at startup; null until the load has finished.
 */
public class AppData {

    public static ShopCatalog shopCatalog;
}
