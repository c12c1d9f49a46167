/*
 * Gives static fetch methods that each build a call on one shared Retrofit client, start it
 * without blocking and return it so the caller can cancel it. Gson parses each JSON response into
 * its model class. The client is created lazily and built again whenever ServerConfig reports a
 * different base URL, so a changed property or setBaseUrl takes effect on the next fetch.
 */
package com.fennolor.art.studio.network;

import android.os.Handler;
import android.os.Looper;

import com.fennolor.art.studio.model.AdsResponse;
import com.fennolor.art.studio.model.ShopCatalog;
import com.fennolor.art.studio.social.model.MemeData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

/**
 * Reads the lists of the app's content server (ServerConfig). Callbacks run on the main thread.
 */
public class ApiClient {

    interface ContentService {
        @GET("ads.json")
        Call<AdsResponse> getAds();

        @GET("catalog.json")
        Call<ShopCatalog> getCatalog();

        @GET("memes.json")
        Call<MemeData> getMemes();
    }

    private static Retrofit retrofit;

    private static ContentService service() {
        String baseUrl = ServerConfig.getBaseUrl();
        // A new client is built on first use, or when the configured base URL no longer matches
        // the one the cached client was built with.
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(mainHandler::post)
                    .build();
        }
        return retrofit.create(ContentService.class);
    }

    public static Call<AdsResponse> fetchAds(Callback<AdsResponse> callback) {
        Call<AdsResponse> call = service().getAds();
        // enqueue returns at once and the callback fires later; the returned Call lets the caller
        // cancel the request.
        call.enqueue(callback);
        return call;
    }

    public static Call<ShopCatalog> fetchCatalog(Callback<ShopCatalog> callback) {
        Call<ShopCatalog> call = service().getCatalog();
        call.enqueue(callback);
        return call;
    }

    public static Call<MemeData> fetchMemes(Callback<MemeData> callback) {
        Call<MemeData> call = service().getMemes();
        call.enqueue(callback);
        return call;
    }
}
