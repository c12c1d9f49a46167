package com.fennolor.art.studio.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The pack shop (the "Packs" area writes it). This minimal form hands nothing back: it closes at
 * once with RESULT_CANCELED, so the caller keeps its packs.
 */
public class ShopActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
