package com.fennolor.art.studio.network;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * Downloads a file from the app's server; the handler gets the result.
 */
public class DownloadHelper {

    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void download(Context context, String url, RequestParams params, ResponseHandlerInterface handler) {
        client.get(context, url, params, handler);
    }
}
