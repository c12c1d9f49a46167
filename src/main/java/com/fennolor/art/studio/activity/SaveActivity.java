/*
 * Builds the result screen from the launching intent's extras. Only the image path and the ads
 * flag are kept in fields; the folder and the share texts are read back from the intent when
 * needed. The share button sends the image through the system chooser. Both the back button and
 * system back go through onBackPressed, so the optional interstitial shows on either way out.
 */
package com.fennolor.art.studio.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fennolor.art.studio.ads.AdActionListener;
import com.fennolor.art.studio.ads.AdHelper;
import com.fennolor.art.studio.image.loader.BitmapLoader;
import com.fennolor.art.studio.util.AppUtils;

import java.io.File;

import cas.flower.photo.frames.photo.editor.R;

/**
 * The screen after a save or an instant share: it shows the image of "imagePath" (turned by
 * "orientationImage"), says where it was saved when "is_save_image" is set, and shares it with
 * "twitter_message" and "saveMessage" as the text. With "should_show_ads" a banner shows, and
 * with "show_inter_ad" as well an interstitial comes before the screen closes.
 */
public class SaveActivity extends AppCompatActivity {

    private String imagePath;
    private boolean showAds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);
        Intent intent = getIntent();
        imagePath = intent.getStringExtra("imagePath");
        showAds = intent.getBooleanExtra("should_show_ads", false);

        // The screen width in pixels is passed to the loader as its maximum size. The image view
        // keeps whatever its layout set when loading returns null.
        int maxSize = getResources().getDisplayMetrics().widthPixels;
        Bitmap image = BitmapLoader.loadFromPath(imagePath, maxSize, intent.getIntExtra("orientationImage", 0));
        ImageView imageView = findViewById(R.id.imv_save_image);
        if (image != null) {
            imageView.setImageBitmap(image);
        }
        TextView message = findViewById(R.id.txt_save_message);
        if (intent.getBooleanExtra("is_save_image", false)) {
            // The folder extra fills the format placeholder of the save message.
            message.setText(String.format(getString(R.string.save_image_message), intent.getStringExtra("folder")));
        } else {
            message.setVisibility(View.GONE);
        }
        findViewById(R.id.btn_save_share).setOnClickListener(v -> share());
        findViewById(R.id.btn_save_back).setOnClickListener(v -> onBackPressed());

        FrameLayout banner = findViewById(R.id.fl_save_banner);
        if (showAds) {
            AdHelper.loadBanner(this, banner, 1);
        } else {
            banner.setVisibility(View.GONE);
        }
    }

    private void share() {
        if (imagePath == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        // Grants the app picked in the chooser read access to the URI put in the stream extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra(Intent.EXTRA_STREAM, AppUtils.getFileUri(this, new File(imagePath), false));
        String text = getIntent().getStringExtra("twitter_message");
        String saveMessage = getIntent().getStringExtra("saveMessage");
        if (!TextUtils.isEmpty(saveMessage)) {
            // The two texts are joined with no separator: "Made with app" and " #tag" give "Made
            // with app #tag". An empty saveMessage leaves the twitter text alone. With both
            // absent, no text extra is added.
            text = text == null ? saveMessage : text + saveMessage;
        }
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        // Starting the chooser can throw; the user then gets a toast instead of a crash.
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        } catch (Exception e) {
            Toast.makeText(this, R.string.no_share_app, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // The interstitial needs both extras. In that case the screen closes only when the
        // listener reports the ad closed.
        if (showAds && getIntent().getBooleanExtra("show_inter_ad", false)) {
            AdHelper.showInterstitial(this, new AdActionListener() {
                @Override
                public void onAdClosed() {
                    finish();
                }
            });
        } else {
            finish();
        }
    }
}
