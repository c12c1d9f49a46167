/*
 * Starts the app: it sets up ads, stores the files directory in AppData, then starts an
 * asynchronous chain that loads the shop catalog and then the meme list into shared state. Every
 * path of the chain ends in exactly one call to finishLoad. finishLoad writes the status to
 * ProcessState.loadState and broadcasts it inside the app, so a screen can either read the state
 * or wait for the broadcast.
 */
package com.fennolor.art.studio;

import android.app.Application;
import android.content.Intent;

import com.fennolor.art.studio.ads.AdManager;
import com.fennolor.art.studio.ads.process.ProcessState;
import com.fennolor.art.studio.model.ShopCatalog;
import com.fennolor.art.studio.network.ApiClient;
import com.fennolor.art.studio.social.model.Meme;
import com.fennolor.art.studio.social.model.MemeData;
import com.fennolor.art.studio.util.AppData;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainApplication extends Application {

    public static final String ACTION_PROCESS_RESPONSE = "com.fennolor.art.studio.PROCESS_RESPONSE";

    /** The memes of the server's meme list, and its id; null until loaded. */
    public List<Meme> memeData;
    public String memeId;

    @Override
    public void onCreate() {
        super.onCreate();
        AdManager.getInstance().init(this);
        AppData.filesDir = getFilesDir();
        loadStartupData();
    }

    /**
     * Fetches the shop catalog, then the memes, from the app's server. The catalog decides the
     * outcome: ProcessState.loadState and the PROCESS_RESPONSE broadcast get 1 when it came, 2
     * when it did not. Memes that fail to come just stay null.
     */
    public void loadStartupData() {
        // Reset to 0 while the requests run, so a repeated call makes readers wait again for a
        // fresh result.
        ProcessState.loadState = 0;
        ApiClient.fetchCatalog(new Callback<ShopCatalog>() {
            @Override
            public void onResponse(Call<ShopCatalog> call, Response<ShopCatalog> response) {
                if (response.body() == null) {
                    finishLoad(2);
                    return;
                }
                AppData.shopCatalog = response.body();
                // Memes are only requested after the catalog arrived; a failed catalog request
                // never fetches them.
                loadMemes();
            }

            @Override
            public void onFailure(Call<ShopCatalog> call, Throwable t) {
                finishLoad(2);
            }
        });
    }

    private void loadMemes() {
        ApiClient.fetchMemes(new Callback<MemeData>() {
            @Override
            public void onResponse(Call<MemeData> call, Response<MemeData> response) {
                MemeData data = response.body();
                if (data != null && data.getMemes() != null) {
                    for (Meme meme : data.getMemes()) {
                        // Marks each meme 2 when its file already exists in storage and 0
                        // otherwise.
                        meme.setDownloadType(meme.getStorageFile(MainApplication.this).isFile() ? 2 : 0);
                    }
                    memeData = data.getMemes();
                    memeId = data.getId();
                }
                // Reached with status 1 even when the body or its meme list is null, because
                // success depends on the catalog alone.
                finishLoad(1);
            }

            @Override
            public void onFailure(Call<MemeData> call, Throwable t) {
                finishLoad(1);
            }
        });
    }

    private void finishLoad(int status) {
        ProcessState.loadState = status;
        Intent intent = new Intent(ACTION_PROCESS_RESPONSE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits the broadcast to receivers in this app's own package.
        intent.setPackage(getPackageName());
        intent.putExtra("status", status);
        sendBroadcast(intent);
    }
}
