/*
 * Loads one photo from the launching intent, shows it in the nested FrameEditorView, and lets the
 * user fit it into a frame, move, scale, rotate, flip, crop, blur and filter it, then add sticker
 * and text layers before saving. Footer buttons go through myClickHandler, which calls
 * switchToPage to flip the tool panel and restyle the footer. The shared state is the photo
 * bitmaps (originalBitmap, and processedBitmap for filter or blur results), the frame pair
 * (overlayBitmap on top, frameBitmap as a black clip layer beneath), and the three matrices that
 * FrameEditorView.resetLayout rebuilds. Sticker and text views sit in stickerContainer, and their
 * matrices follow the photo through buildTransform and applyMatricesToStickers. Saving passes the
 * storage-permission check, then SaveImageTask draws everything into a new bitmap off the main
 * thread, writes it to a file, and hands the path to a share or save screen.
 */
package com.fennolor.art.studio.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.adapter.ItemAdapter;
import com.fennolor.art.studio.adapter.pattern.PatternManager;
import com.fennolor.art.studio.ads.AdActionListener;
import com.fennolor.art.studio.ads.AdHelper;
import com.fennolor.art.studio.favorite.FavoriteCatalog;
import com.fennolor.art.studio.crop.CropFragment;
import com.fennolor.art.studio.filter.EffectFragment;
import com.fennolor.art.studio.filter.FilterSettings;
import com.fennolor.art.studio.filter.StickerShopFragment;
import com.fennolor.art.studio.eraser.BlurEraserFragment;
import com.fennolor.art.studio.effect.EffectParams;
import com.fennolor.art.studio.image.loader.BitmapLoader;
import com.fennolor.art.studio.sticker.EraserView;
import com.fennolor.art.studio.sticker.PackSelectionListener;
import com.fennolor.art.studio.sticker.StickerData;
import com.fennolor.art.studio.sticker.StickerItem;
import com.fennolor.art.studio.sticker.StickerSelector;
import com.fennolor.art.studio.sticker.StickerView;
import com.fennolor.art.studio.sticker.StrokeSettingsDialog;
import com.fennolor.art.studio.community.analytics.Analytics;
import com.fennolor.art.studio.social.ui.TutorialHelper;
import com.fennolor.art.studio.social.ui.UserPrefs;
import com.fennolor.art.studio.task.BaseAsyncTask;
import com.fennolor.art.studio.text.DecorateData;
import com.fennolor.art.studio.text.DecorateMatrix;
import com.fennolor.art.studio.text.DecorateView;
import com.fennolor.art.studio.text.FontList;
import com.fennolor.art.studio.text.TextItemData;
import com.fennolor.art.studio.text.TextStickerView;
import com.fennolor.art.studio.util.AppData;
import com.fennolor.art.studio.util.AppUtils;
import com.fennolor.art.studio.util.DialogHelper;
import com.fennolor.art.studio.widget.RotationDetector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.wasabeef.blurry.Blurry;
import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)

@RuntimePermissions
public class FrameEditorActivity extends FragmentActivity
        implements PackSelectionListener {
    /**
     * Parallel to whiteIcons and indexed by footer position 0 to 5, in the same order that
     * selectFooterButton fills footerButtons. These are the drawables a footer button gets back
     * when it stops being the selected one.
     */
    private static final int[] pinkIcons = {R.drawable.ic_overlay,
            R.drawable.ic_frame_pink,
            R.drawable.ic_tool_pink,
            R.drawable.ic_sticker_pink,
            R.drawable.ic_blend_pink,
            R.drawable.collage_blur_pink};
    /**
     * Top drawables for the selected footer button, which also gets a red background and white
     * text. Both arrays need six entries because selectFooterButton checks its index against
     * whiteIcons.length.
     */
    private static final int[] whiteIcons = {R.drawable.ic_overlay_white,
            R.drawable.ic_frame_white,
            R.drawable.ic_tool_white,
            R.drawable.ic_sticker_white,
            R.drawable.ic_blend_white,
            R.drawable.ic_blur_white};
    /**
     * Holds the latest filter, overlay or blur result. drawContent, showCropFragment and
     * showBlurFragment use it instead of originalBitmap when it exists, is not recycled, and
     * imageMode is 0 or 2.
     */
    Bitmap processedBitmap;
    RelativeLayout pipMainLayout;
    /**
     * imageMatrix places the photo on screen, displayMatrix places the overlay, and sourceMatrix
     * places the black frame background. All three are rebuilt by FrameEditorView.resetLayout, and
     * touch, rotation and transform buttons then edit imageMatrix in place.
     */
    Matrix imageMatrix, displayMatrix, sourceMatrix;
    Bitmap originalBitmap;
    Bitmap frameBitmap;
    Bitmap overlayBitmap;
    /**
     * Overwritten in onCreate by the MAX_SIZE extra, which is passed to BitmapLoader as the decode
     * size limit.
     */
    int maxSize = 600;
    /**
     * The three action codes are the argument to saveImage and SaveImageTask. After the write, 3
     * opens the share screen, 4 shows a toast and closes the editor, and 5 sends the file to one
     * fixed app.
     */
    int saveQuitAction = 4;
    int shareAction = 5;
    int saveNormalAction = 3;
    FragmentActivity hostActivity = this;
    Context context = this;
    FrameEditorView editorView;
    /**
     * Starts at 2. Values 0 and 2 make drawing, crop and blur prefer processedBitmap over
     * originalBitmap.
     */
    int imageMode = 2;

    /**
     * buildTransform refills this one object and returns it, so every caller gets the same
     * instance. The next call changes what earlier callers are holding.
     */
    Matrix transformMatrix = new Matrix();
    /**
     * Reset to identity before each use, so concatenating it leaves transformMatrix equal to
     * imageMatrix.
     */
    Matrix tempMatrix = new Matrix();

    /**
     * Filled in onCreate before FrameEditorView is built, because the view's constructor and
     * resetLayout size everything from these values.
     */
    int screenHeight = 0;
    int screenWidth = 0;

    /**
     * -1 means no frame is applied. In that state the photo is drawn alone, drags are ignored, and
     * saving sizes the output from the photo rather than the overlay.
     */
    int frameIndex = -1;
    Bitmap scaleIcon;
    Bitmap removeIcon;
    /**
     * Container id that FontList uses for its text editor fragment. onCreate brings it to the
     * front so the editor sits above the canvas.
     */
    int textEditorContainerId = R.id.pip_text_view_fragment_container;
    FrameLayout stickerContainer;
    /**
     * Built lazily by selectFooterButton, in the same order as the icon arrays.
     */
    Button[] footerButtons;
    /**
     * Index of the highlighted footer button. -1 means none is highlighted, so there is nothing to
     * restore.
     */
    private int selectedFooterIndex = -1;
    StickerSelector stickerSelector;
    FontList textLayerManager;
    ViewFlipper toolFlipper;
    private Animation slideInLeft;
    private Animation slideOutLeft;
    private Animation slideInRight;
    private Animation slideOutRight;
    private int orientation;
    /**
     * 140 dp converted to pixels in onCreate and subtracted from the screen height in
     * updateViewBounds. At density 3 this is 420 px.
     */
    float reservedHeight;
    private SeekBar opacitySeekBar;
    private StickerShopFragment stickerShopFragment;
    private EraserView eraserView;
    private StickerView activeSticker;
    private FrameLayout stickerEditLayout;
    private FrameLayout eraserLayout;
    private LinearLayout stickerEditOptions;
    private LinearLayout eraserOptions;
    private LinearLayout transparentOptions;
    private FilterSettings fullEffectFragment;
    private EffectFragment filterFragment;
    private CropFragment cropFragment;
    private BlurEraserFragment blurFragment;
    private ItemAdapter overlayAdapter = null;
    private TextView blurValueText;
    /**
     * Height of a smart banner in pixels. Vertical centring uses (screenHeight + adBannerHeight) /
     * 2, which pushes the content down by half the banner.
     */
    private float adBannerHeight;
    private EffectParams filterSettings;
    private LinearLayout transparentPhotoLayout;
    private TextView transparentFrameText;
    private LinearLayout patternContainer;
    private RecyclerView patternRecycler;
    private LinearLayout colorContainer;
    private RecyclerView colorRecycler;
    private PatternManager patternManager;
    /**
     * Id of the footer button whose page is open. Pressing the same button again returns to the
     * empty page 7 and resets this to -1.
     */
    private int selectedButtonId;
    /**
     * 0 until the footer's first global layout runs. resetLayout falls back to a dimension while
     * it is 0.
     */
    private int footerHeight;


    /**
     * On confirm, the crop is applied to the photo, the fragment's bitmap reference is cleared,
     * and the fragment is removed. On cancel, the fragment is only removed.
     */
    CropFragment.CropCallback cropListener = new CropFragment.CropCallback() {

        @Override
        public void onCrop(int startX, int startY, int endX, int endY) {
            // cropImage clamps the end point to the photo size and ignores rectangles with no
            // width or height.
            editorView.cropImage(startX, startY, endX, endY);
            cropFragment.setBitmap(null);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(cropFragment);
            transaction.commit();
        }

        @Override
        public void onCancel() {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(cropFragment);
            transaction.commit();
        }
    };

    /**
     * One listener serves the sticker-opacity, background, foreground and blur bars, and tells
     * them apart by view id.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Sticker opacity changes live and only while a sticker is in edit mode, because
            // activeSticker is null otherwise.
            if (seekBar.getId() == R.id.seekbar_sticker_opacity) {
                if (activeSticker != null) {
                    activeSticker.setBitmapAlpha(progress);
                }
            } else {
                if (seekBar.getId() == R.id.skb_pip_background) {
                    // backgroundPaint draws the black frame layer that the photo is clipped into
                    // with SRC_IN. Lowering its alpha therefore fades the photo inside the frame.
                    // Any alpha below 255 also makes the save use PNG.
                    editorView.backgroundPaint.setAlpha(progress);
                    editorView.postInvalidate();
                } else if (seekBar.getId() == R.id.skb_pip_foreground) {
                    // framePaint draws the overlay, and the photo when there is no frame, so this
                    // bar fades whichever of those is on screen.
                    editorView.framePaint.setAlpha(progress);
                    editorView.postInvalidate();
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Blur runs only when the finger is lifted, so one slide does not recompute the blur
            // on every progress step.
            final int id = seekBar.getId();
            final int progress = seekBar.getProgress();
            if (id == R.id.pip_blur_seek_bar) {
                // Progress is divided by 4 and clamped to 0 through 25. For example, progress 60
                // gives radius 15, and progress 120 gives 30, which is clamped to 25.
                float radius = progress / 4.0f;

                if (radius > 25) {
                    radius = 25;
                }
                if (radius < 0) {
                    radius = 0.0f;
                }
                // The label shows the whole-number radius, which is the same value applyBlur
                // receives.
                blurValueText.setText("" + (int) radius);
                editorView.applyBlur((int) radius);
            }
        }

    };

    /**
     * Reuses the fragment found by its tag if one exists, otherwise creates and adds it. Either
     * way the callback and source bitmap are set again, using the same processed-or-original rule
     * as drawing.
     */
    private void showBlurFragment() {
        ((FrameLayout) findViewById(R.id.blur_fragment_container)).bringToFront();

        blurFragment = (BlurEraserFragment) getSupportFragmentManager().findFragmentByTag("blur_fragment");

        if (blurFragment == null) {
            blurFragment = BlurEraserFragment.newInstance("blur");
            blurFragment.setCallback(blurListener);
            if (processedBitmap != null && !processedBitmap.isRecycled()) {
                if (imageMode == 0 || imageMode == 2) {
                    blurFragment.setBitmap(processedBitmap);
                } else {
                    blurFragment.setBitmap(originalBitmap);
                }
            } else {
                blurFragment.setBitmap(originalBitmap);
            }

            // Only a newly created fragment receives the intent extras as its arguments.
            blurFragment.setArguments(getIntent().getExtras());

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.blur_fragment_container, blurFragment, "blur_fragment");
            // commitAllowingStateLoss lets the add go through even after the activity state has
            // been saved, at the cost of this transaction possibly not being restored.
            transaction.commitAllowingStateLoss();
        } else {
            blurFragment.setCallback(blurListener);

            if (processedBitmap != null && !processedBitmap.isRecycled()) {
                if (imageMode == 0 || imageMode == 2) {
                    blurFragment.setBitmap(processedBitmap);
                } else {
                    blurFragment.setBitmap(originalBitmap);
                }
            } else {
                blurFragment.setBitmap(originalBitmap);
            }
        }
    }

    /**
     * Mirrors the eraser's undo and redo availability onto the two buttons. startStickerEraser
     * disables both first.
     */
    private EraserView.EraserStageListener eraserListener = new EraserView.EraserStageListener() {

        @Override
        public void onUndoEnabled() {
            findViewById(R.id.btn_eraser_undo).setEnabled(true);
        }

        @Override
        public void onUndoDisabled() {
            findViewById(R.id.btn_eraser_undo).setEnabled(false);
        }

        @Override
        public void onRedoEnabled() {
            findViewById(R.id.btn_eraser_redo).setEnabled(true);
        }

        @Override
        public void onRedoDisabled() {
            findViewById(R.id.btn_eraser_redo).setEnabled(false);
        }
    };

    /**
     * Entering edit mode closes any tool page, records the sticker as active, and shows the edit
     * panel with its main option row. Leaving edit mode clears activeSticker and hides the panel.
     */
    private StickerView.StickerEditModeListener stickerEditListener = new StickerView.StickerEditModeListener() {

        @Override
        public void onEditModeExited(StickerView sticker) {
            activeSticker = null;
            stickerEditLayout.setVisibility(View.GONE);
        }

        @Override
        public void onEditModeEntered(StickerView sticker) {
            // switchToPage(7) also clears the footer highlight.
            switchToPage(7);
            selectedButtonId = -1;
            activeSticker = sticker;
            stickerEditLayout.setVisibility(View.VISIBLE);
            stickerEditOptions.setVisibility(View.VISIBLE);
            eraserOptions.setVisibility(View.GONE);
            transparentOptions.setVisibility(View.GONE);
            stickerEditLayout.bringToFront();
        }
    };

    /**
     * Created once and never added to the fragment manager here. It is used as a processor:
     * overlay selection, crop and base-image changes call startProcessing, and every result lands
     * in processedBitmap.
     */
    private void initFilterFragment() {
        if (filterFragment == null) {
            filterFragment = new EffectFragment();
            filterFragment.setSourceBitmap(originalBitmap);

            filterFragment.setPreviewEnabled(true);
            filterFragment.attachActivity(FrameEditorActivity.this);

            filterFragment.setResultCallback(new EffectFragment.BitmapCallback() {

                @Override
                public void onBitmapReady(Bitmap bitmap) {
                    // The result replaces what drawContent shows. postInvalidate allows the
                    // callback to arrive off the main thread.
                    processedBitmap = bitmap;
                    editorView.postInvalidate();
                }
            });
        }
    }

    private void showDiscardDialog() {
        // Confirming the dialog closes the activity without saving.
        DialogHelper.showConfirmDialog(this, null, getString(R.string.discard_unsave_change), getString(R.string.discard), true, true,
                (dialogInterface, i) -> finish());
    }

    /**
     * true is used when no frame is applied. It hides the transparent-photo controls and shows the
     * transparent_photo label. false shows those controls with the transparent_frame label.
     */
    private void updateTransparentOptions(boolean isDefault) {
        if (isDefault) {

            transparentPhotoLayout.setVisibility(View.GONE);
            transparentFrameText.setText(getString(R.string.transparent_photo));
        } else {

            transparentPhotoLayout.setVisibility(View.VISIBLE);
            transparentFrameText.setText(getString(R.string.transparent_frame));
        }
    }

    /**
     * onSave swaps the base photo through setBaseImage, which restarts filter processing and
     * resets the layout. onClose only removes the fragment.
     */
    BlurEraserFragment.EraserCallback blurListener = new BlurEraserFragment.EraserCallback() {

        @Override
        public void onSave(Bitmap image) {
            editorView.setBaseImage(image);
            blurFragment.setBitmap(null);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(blurFragment);
            transaction.commit();
        }

        @Override
        public void onClose(boolean hasChanged) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(blurFragment);
            transaction.commit();
        }

    };

    /**
     * Does nothing unless the eraser is open. With apply set, the erased bitmap replaces the
     * sticker's bitmap. In every case the sticker gets back the eraser's alpha, because
     * startStickerEraser set it to 0.
     */
    private void finishStickerEraser(boolean apply) {
        if (eraserView == null) {
            return;
        }
        if (apply) {
            // activeSticker has to be non-null here. The eraser only exists while a sticker is in
            // edit mode.
            activeSticker.stickerBitmap = eraserView.getSourceBitmap();
        }
        activeSticker.setBitmapAlpha(eraserView.getBitmapAlpha());
        // Removing the view and nulling the field is what later calls rely on to see the eraser as
        // closed.
        eraserLayout.removeView(eraserView);
        eraserView = null;

        eraserOptions.setVisibility(View.GONE);
        stickerEditOptions.setVisibility(View.VISIBLE);
    }

    private void startStickerEraser() {
        // The eraser takes over the sticker's drawing. The sticker's own alpha goes to 0 so the
        // two are not drawn twice.
        eraserView = new EraserView(this, activeSticker);
        eraserView.setUndoRedoStageChangeListener(eraserListener);
        eraserLayout.addView(eraserView);
        activeSticker.setBitmapAlpha(0);
        eraserOptions.setVisibility(View.VISIBLE);
        stickerEditOptions.setVisibility(View.GONE);

        findViewById(R.id.btn_eraser_undo).setEnabled(false);
        findViewById(R.id.btn_eraser_redo).setEnabled(false);
        // The header is raised so it stays above the eraser layer that was just added.
        findViewById(R.id.pip_header).bringToFront();
    }

    /**
     * Swaps the colour picker for the pattern list. colorContainer is looked up again if it was
     * not yet found.
     */
    private void hideColorContainer() {

        if (colorContainer == null) {
            colorContainer = findViewById(R.id.color_container);
        }

        colorContainer.setVisibility(View.INVISIBLE);
        patternContainer.setVisibility(View.VISIBLE);
    }

    private void selectPipButton() {
        selectedButtonId = R.id.button_pip;
        switchToPage(1);
    }

    /**
     * Builds the button array on first use, restores the previous button's pink look, then
     * highlights the new one. An index outside 0 to 5, such as -1, only clears the highlight. For
     * example, going from 2 to -1 restores button 2 and leaves selectedFooterIndex at -1.
     */
    private void selectFooterButton(int index) {
        if (footerButtons == null) {
            footerButtons = new Button[6];
            footerButtons[0] = findViewById(R.id.button_frame_overlay);
            footerButtons[1] = findViewById(R.id.button_pip);
            footerButtons[2] = findViewById(R.id.button_pip_layout);
            footerButtons[3] = findViewById(R.id.button_pip_sticker);
            footerButtons[4] = findViewById(R.id.button_pip_blender);
            footerButtons[5] = findViewById(R.id.button_pip_blur);
        }
        if (selectedFooterIndex >= 0) {
            Button currentFooterButton = footerButtons[selectedFooterIndex];
            currentFooterButton.setBackgroundResource(R.drawable.collage_footer_button);
            currentFooterButton.setCompoundDrawablesWithIntrinsicBounds(null,
                    ContextCompat.getDrawable(this, pinkIcons[selectedFooterIndex]), null, null);
            currentFooterButton.setTextColor(ContextCompat.getColor(this, R.color.black_30));
        }
        // The range check guards the array reads, so switchToPage(7) can pass -1 safely.
        if (index >= 0 && index < whiteIcons.length) {

            footerButtons[index].setBackgroundResource(R.color.red_main);
            footerButtons[index].setCompoundDrawablesWithIntrinsicBounds(null,
                    ContextCompat.getDrawable(this, whiteIcons[index]), null, null);
            footerButtons[index].setTextColor(ContextCompat.getColor(this, R.color.white_fa));
        }
        selectedFooterIndex = index;

    }

    /**
     * Adds a default meme caption in the Impact font at the top or bottom of the fitted photo. The
     * y position is built from the view's offsetY, a margin of one fourteenth of the screen width,
     * and the text height.
     */
    private void addMemeText(String text, boolean isTop) {
        TextItemData textData = new TextItemData(getResources().getDimension(R.dimen.frame_make_meme));
        textData.setFont("fonts/impact.ttf", this);
        textData.text = text;

        float yStart = editorView.offsetY;
        float initialOffsetY = getResources().getDisplayMetrics().widthPixels / 14f;
        Rect textRect = new Rect();
        textData.paint.getTextBounds(textData.text, 0, textData.text.length(), textRect);

        // This simplifies to 2 × margin + text height. With a 1080 px screen the margin is about
        // 77.1, so text 60 px tall gives about 214.3.
        float defaultY = yStart + initialOffsetY - (yStart - textRect.height() - initialOffsetY);
        // Top text goes to offsetY + margin/2 + text height. Bottom text goes to offsetY +
        // scaledHeight - margin/2. With offsetY 400, margin 77.1, text 60 and scaledHeight 1000,
        // that gives about 498.6 for the top and 1361.4 for the bottom.
        float drawY = isTop ? yStart + (defaultY - initialOffsetY * 3 / 2) : yStart + (editorView.scaledHeight - initialOffsetY / 2);
        textLayerManager.addText(hostActivity, stickerContainer, textData, textEditorContainerId, -1f, drawY);
    }

    public void setBaseBitmap(Bitmap bitmap) {
    }

    /**
     * Installs a frame's overlay and black background, or clears the frame. A negative index is
     * treated as 0.
     */
    private void setFrameBitmaps(int stickerIndex, Bitmap overlay, Bitmap background) {
        if (stickerIndex < 0) {
            stickerIndex = 0;
        }

        // Only a complete pair applies a frame. The old bitmaps are recycled before being
        // replaced, so nothing else may still be holding them.
        if ((overlay != null) && (background != null)) {
            frameIndex = stickerIndex;
            if (overlayBitmap != null) {
                overlayBitmap.recycle();
            }
            overlayBitmap = overlay;

            if (frameBitmap != null) {
                frameBitmap.recycle();
            }
            frameBitmap = background;

            // editorView can be null while the activity is still being created. The layout and
            // matrices are then built later by the view's constructor.
            if (editorView != null) {
                editorView.resetLayout();
                editorView.invalidate();
            }

            AppUtils.onFrameApplied(context);
        } else {
            // Clearing sets only the index. The frame bitmaps keep their current values, and
            // resetLayout still reads frameBitmap and overlayBitmap for sizing.
            frameIndex = -1;
            if (editorView != null) {
                editorView.resetLayout();
                editorView.invalidate();
            }
        }
    }

    /**
     * Same show-or-reuse pattern as showBlurFragment, applied to the crop fragment and its tag.
     */
    void showCropFragment() {
        ((FrameLayout) findViewById(R.id.crop_fragment_container)).bringToFront();

        cropFragment = (CropFragment) getSupportFragmentManager().findFragmentByTag("crop_fragment");

        if (cropFragment == null) {
            cropFragment = new CropFragment();
            cropFragment.setCropCallback(cropListener);

            if (processedBitmap != null && !processedBitmap.isRecycled()) {
                if (imageMode == 0 || imageMode == 2) {
                    cropFragment.setBitmap(processedBitmap);
                } else {
                    cropFragment.setBitmap(originalBitmap);
                }
            } else {
                cropFragment.setBitmap(originalBitmap);
            }

            cropFragment.setArguments(getIntent().getExtras());

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.crop_fragment_container, cropFragment, "crop_fragment");
            transaction.commitAllowingStateLoss();
        } else {
            cropFragment.setCropCallback(cropListener);

            if (processedBitmap != null && !processedBitmap.isRecycled()) {
                if (imageMode == 0 || imageMode == 2) {
                    cropFragment.setBitmap(processedBitmap);
                } else {
                    cropFragment.setBitmap(originalBitmap);
                }
            } else {
                cropFragment.setBitmap(originalBitmap);
            }
        }
    }

    /**
     * Decodes the remove and scale handle icons once and shares them with every sticker. Type 0
     * loads from assets and type 2 from a file. Any other type is ignored, and a failed decode
     * shows a toast.
     */
    @Override
    public void addSticker(StickerItem mSticker, int stickerType) {
        if (removeIcon == null) {
            removeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.remove_text);
        }
        if (scaleIcon == null) {
            scaleIcon = BitmapFactory.decodeResource(getResources(), R.drawable.scale_text);
        }

        if (mSticker.getType() == 0) {
            final Bitmap bitmap = BitmapLoader.loadFromAsset(getResources(), mSticker.assetPath, -1);
            if (bitmap != null) {
                StickerView ds = new StickerView(this, bitmap, null, removeIcon, scaleIcon,
                        mSticker.assetPath, null);
                ds.setTextAndStickerSelectedListner(StickerSelector.createSelectedListener(stickerContainer));
                ds.setStickerViewEditModeListener(stickerEditListener);
                // Selecting before adding means every sticker already in the container is
                // deselected first, so only the new one shows its handles.
                selectSticker(ds);
                stickerContainer.addView(ds);
            } else {
                Toast.makeText(this, getString(R.string.sticker_loading_error_message), Toast.LENGTH_LONG)
                        .show();
            }
        } else if (mSticker.getType() == 2) {
            final Bitmap bitmap = BitmapLoader.loadFromFile(mSticker.filePath, -1);
            if (bitmap != null) {
                StickerView ds = new StickerView(this, bitmap, null, removeIcon, scaleIcon,
                        mSticker.assetPath, mSticker.filePath);
                ds.setTextAndStickerSelectedListner(StickerSelector.createSelectedListener(stickerContainer));
                ds.setStickerViewEditModeListener(stickerEditListener);
                selectSticker(ds);
                stickerContainer.addView(ds);
            } else {
                Toast.makeText(this, getString(R.string.sticker_loading_error_message), Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Runs once per activity instance. It finds the fragment by tag or creates it, hides it, wires
     * its listener, and raises its container. showAdjustmentFragment depends on this having run.
     */
    void showEffectFragment() {
        if (fullEffectFragment == null) {
            fullEffectFragment = (FilterSettings) getSupportFragmentManager().findFragmentByTag("FULL_FRAGMENT");
            if (fullEffectFragment == null) {
                fullEffectFragment = new FilterSettings();

                fullEffectFragment.setArguments(getIntent().getExtras());

                try {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.pip_effect_fragment_container, fullEffectFragment, "FULL_FRAGMENT");
                    transaction.commitAllowingStateLoss();
                } catch (Exception e) {
                }
            } else {
                // A fragment restored by the fragment manager gets the current photo and settings
                // here. A newly created one only gets the intent extras.
                fullEffectFragment.setSource(originalBitmap, filterSettings);
            }

            // The fragment starts hidden. setEffectFragmentVisible shows it when the adjustment
            // button is pressed.
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.hide(fullEffectFragment);
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
            }

            fullEffectFragment.setEffectListener(new FilterSettings.EffectListener() {

                @Override
                public void onEffectClosed() {
                    setEffectFragmentVisible(false);
                    editorView.postInvalidate();
                }

                @Override
                public void onEffectApplied(Bitmap bitmap, EffectParams params) {
                    // Both the image and the parameters are kept. The parameters go into
                    // filterSettings and are passed back to the fragment the next time it opens.
                    processedBitmap = bitmap;
                    editorView.setFilterSettings(params);
                    editorView.postInvalidate();

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.hide(fullEffectFragment);
                    transaction.commitAllowingStateLoss();

                    editorView.postInvalidate();
                }
            });

            findViewById(R.id.pip_effect_fragment_container).bringToFront();
        }
    }

    /**
     * Adds the sticker shop fragment once, or reuses one restored under its tag. Unlike the other
     * fragments it uses a plain commit.
     */
    void showShopFragment() {
        if (stickerShopFragment == null) {
            stickerShopFragment = (StickerShopFragment) getSupportFragmentManager().findFragmentByTag("ShopFragmentTab");
            if (stickerShopFragment == null) {
                stickerShopFragment = new StickerShopFragment();
                stickerShopFragment.setArguments(getIntent().getExtras());
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.fml_sticker_shop_container, stickerShopFragment, "ShopFragmentTab");
                transaction.commit();
            }
        }
    }

    /**
     * Deselects every StickerView in the container and then selects the given one. Text views and
     * null children are skipped.
     */
    void selectSticker(StickerView selectedSticker) {
        final FrameLayout layout = stickerContainer;
        if (layout != null && layout.getChildCount() > 0) {
            for (int i = 0; i < layout.getChildCount(); i++) {
                final View currentView = layout.getChildAt(i);
                if (currentView == null) {
                    continue;
                }

                if (!(currentView instanceof StickerView)) {
                    continue;
                }

                ((StickerView) currentView).setViewSelected(false);
            }
        }

        selectedSticker.setViewSelected(true);
    }

    /**
     * Re-applies the photo transform to every decoration that has a stored parent matrix. Callers
     * pass buildTransform(), which returns transformMatrix itself, so the parameter and the field
     * used below are the same object.
     */
    void applyMatricesToStickers(Matrix parentMatrix) {
        if (parentMatrix == null) {
            return;
        }
        FrameLayout layout = stickerContainer;
        if (layout == null || layout.getChildCount() <= 0) {
            return;
        }

        final int childCount = layout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View currentView = layout.getChildAt(i);
            // This cast requires every child of stickerContainer to be a DecorateView, the same
            // rule FrameHierarchyListener relies on.
            final DecorateView currentDecorateView = (DecorateView) currentView;

            final DecorateData data = currentDecorateView.getData();
            final DecorateMatrix dataParentMatrix = data.getParentMatrix();
            // Decorations with no parent matrix yet keep their own matrix. A parent matrix is set
            // on touch-up by DecorateTouchUpListener.
            if (dataParentMatrix == null) {
                continue;
            }

            currentDecorateView.setMatrix(dataParentMatrix);

            // The view first receives its stored parent matrix. It then receives a new matrix
            // built from its data matrix with the current photo transform concatenated after it.
            final DecorateMatrix newMatrix = new DecorateMatrix(data.getMatrix());
            newMatrix.postConcat(transformMatrix);

            currentDecorateView.setMatrix(newMatrix);
            currentDecorateView.postInvalidate();
        }
    }

    @Override
    public void onPackSelected(String packName) {
    }

    @Override
    public void onPackPositionChanged(int position) {
    }

    /**
     * Returns an opaque black bitmap the size of the frame. It is used as frameBitmap, and because
     * the photo is drawn onto it with SRC_IN, the photo is clipped to the frame's rectangle.
     */
    public Bitmap createBlackBackground(Bitmap bitmap) {
        Bitmap blackBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        new Canvas(blackBitmap).drawColor(Color.BLACK);
        return blackBitmap;
    }

    /**
     * Returns transformMatrix set to imageMatrix. tempMatrix is identity at that point, so the
     * concatenation adds nothing.
     */
    Matrix buildTransform() {
        transformMatrix.reset();
        tempMatrix.reset();

        transformMatrix.set(imageMatrix);
        transformMatrix.postConcat(tempMatrix);
        return transformMatrix;
    }

    /**
     * Needs fullEffectFragment, which showEffectFragment creates in onCreate. Fresh photo and
     * settings are passed each time before the fragment is shown.
     */
    public void showAdjustmentFragment() {
        fullEffectFragment.setSource(originalBitmap, filterSettings);
        setEffectFragmentVisible(true);
    }

    /**
     * Entry point for footer and tool buttons. Every click first closes the sticker eraser without
     * applying it and deselects the active sticker. Pressing the button that is already open
     * returns to page 7.
     */
    public void myClickHandler(View view) {
        finishStickerEraser(false);
        if (activeSticker != null) {
            activeSticker.setViewSelected(false);
        }

        final int id = view.getId();

        if (selectedButtonId == id) {

            switchToPage(7);
            selectedButtonId = -1;

        } else if (id == R.id.button_frame_overlay) {
            switchToPage(0);
            selectedButtonId = id;
            Analytics.logEvent(this, "Frame-Overlay");
        } else if (id == R.id.button_pip_sticker) {
            switchToPage(3);
            selectedButtonId = id;
            if (!UserPrefs.isStickerTutorialShown(this)) {
                // The tutorial waits one second so the shop fragment's items are laid out. It is
                // marked as shown only if the target view was found.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {

                    final View target = stickerShopFragment.getItemView(0, 6);
                    if (target != null) {
                        TutorialHelper.showTutorial(FrameEditorActivity.this, target,
                                getString(R.string.tutorial_select_sticker_title),
                                getString(R.string.tutorial_select_sticker), true);
                        UserPrefs.setStickerTutorialShown(FrameEditorActivity.this, true);
                    }
                }, 1000);
            }
            Analytics.logEvent(this, "Frame-Sticker");
        } else if (id == R.id.button_pip_text) {
            switchToPage(7);
            if (textLayerManager != null) {
                // Text editing has no page of its own. The panel returns to page 7 and the editor
                // fragment opens in textEditorContainerId.
                textLayerManager.showTextEditor(hostActivity, stickerContainer, textEditorContainerId);
            }
            selectedButtonId = -1;
            Analytics.logEvent(this, "Frame-Text");
        } else if (id == R.id.button_pip_adj) {
            switchToPage(7);
            showAdjustmentFragment();
            selectedButtonId = -1;
            Analytics.logEvent(this, "Frame-Adjustment");
        } else if (id == R.id.button_pip) {
            switchToPage(1);
            selectedButtonId = id;
            Analytics.logEvent(this, "Frame-FrameBtn");
        } else if (id == R.id.button_save_pip_image) {
            // Goes through the generated dispatcher. saveImage runs at once if the permission is
            // granted, and otherwise after the request or rationale.
            FrameEditorActivityPermissionsDispatcher.saveImageWithPermissionCheck(this, saveNormalAction);

        } else if (id == R.id.button_cancel_pip_image) {
            showDiscardDialog();

        } else if (id == R.id.button_pip_layout) {
            switchToPage(2);
            selectedButtonId = id;
            Analytics.logEvent(this, "Frame-Tool");
        } else if (id == R.id.button_straighten_rotate_left) {

            // apply transform rotate left
            editorView.applyTransform(3);

        } else if (id == R.id.button_straighten_rotate_right) {
            editorView.applyTransform(2);

        } else if (id == R.id.button_straighten_flip_horizontal) {
            editorView.applyTransform(4);

        } else if (id == R.id.button_straighten_flip_vertical) {
            editorView.applyTransform(5);

        } else if (id == R.id.nocrop_center) {
            editorView.applyTransform(0);

        } else if (id == R.id.button_pip_crop) {
            switchToPage(7);
            showCropFragment();

            selectedButtonId = -1;
            Analytics.logEvent(this, "Frame-Crop");
        } else if (id == R.id.button_pip_blur) {
            switchToPage(7);
            showBlurFragment();
            selectedButtonId = -1;
            Analytics.logEvent(this, "Frame-Blur");
        } else if (id == R.id.button_pip_blender) {
            switchToPage(4);
            selectedButtonId = id;
            Analytics.logEvent(this, "Frame-Transparent");

        } else if (id == R.id.button_collage_pattern_download) {
            // The shop needs the network and an already-loaded catalog with frame packs. Otherwise
            // it shows a connection error and opens nothing.
            if (!AppUtils.isNetworkAvailable(this) || AppData.shopCatalog == null
                    || AppData.shopCatalog.getFramePacks() == null) {
                Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                return;
            }
            Analytics.logEvent(this, "Frame-FrameShop");
            Intent intent = new Intent(this, ShopActivity.class);
            intent.putExtra("is_frame_shop", true);
            // Request code 2312 marks the frame shop in onActivityResult, and 2311 below marks the
            // sticker shop.
            startActivityForResult(intent, 2312);
        } else if (id == R.id.rlt_fragment_sticker_shop) {
            if (!AppUtils.isNetworkAvailable(this) || AppData.shopCatalog == null
                    || AppData.shopCatalog.getStickerPacks() == null) {
                Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                return;
            }
            Analytics.logEvent(this, "Frame-StickerShop");
            Intent intent = new Intent(this, ShopActivity.class);
            intent.putExtra("is_frame_shop", false);
            startActivityForResult(intent, 2311);
        } else if (id == R.id.hide_color_container) {
            hideColorContainer();
        } else if (fullEffectFragment != null && fullEffectFragment.isVisible()) {
            fullEffectFragment.myClickHandler(view);
        }

    }

    /**
     * Shown before the storage request when a rationale is due. The two buttons proceed with or
     * cancel the pending request.
     */
    @OnShowRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void showPermissionDialog(final PermissionRequest permissionRequest) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.positive_dialog_button, (dialog, which) -> permissionRequest.proceed());
        builder.setNegativeButton(R.string.negative_dialog_button, (dialog, which) -> permissionRequest.cancel());
        builder.setTitle(R.string.permission_education_title);
        builder.setCancelable(false);
        builder.setMessage(R.string.permission_write_storage_rationale);
        builder.show();
    }

    /**
     * Builds a new PatternManager each time, which is also how downloaded frame packs become
     * visible after the shop returns. colorContainer must already be found, because it is passed
     * in here.
     */
    void initPatternAdapter() {
        if (colorRecycler == null) {
            // colorRecycler gets its horizontal layout manager only the first time.
            colorRecycler = (RecyclerView) findViewById(R.id.recyclerView_color);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            colorRecycler.setLayoutManager(layoutManager);
        }

        final Resources resource = getResources();
        int backgroundChoice = resource.getColor(R.color.white_fa);
        int selectedColor = resource.getColor(R.color.red_main);
        patternContainer = findViewById(R.id.pattern_container);
        patternManager = new PatternManager(this,
                new FramePickListener(), patternContainer, colorContainer, colorRecycler, backgroundChoice,
                selectedColor);
        patternManager.setup(this, backgroundChoice, selectedColor, true);
    }

    /**
     * The task is started first and the event logged after. The action code passes through to
     * SaveImageTask.onPostExecute.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void saveImage(int action) {
        new SaveImageTask().execute(action);
        if (action == saveNormalAction) {
            Analytics.logEvent(this, "Frame-SaveNormal");
        } else if (action == saveQuitAction) {
            Analytics.logEvent(this, "Frame-SaveQuit");
        }
    }

    /**
     * Handles the sticker edit panel. The size, hardness, undo, redo and done buttons belong to
     * the eraser row, which is only shown after startStickerEraser has set eraserView.
     */
    public void onEditStickerBtnClick(View view) {
        switch (view.getId()) {
            case R.id.btn_sticker_eraser:
                startStickerEraser();
                break;
            case R.id.btn_sticker_eraser_size:
                StrokeSettingsDialog.show(FrameEditorActivity.this, StrokeSettingsDialog.StrokeMode.SIZE,
                        eraserView.getStrokeWidth(), new StrokeSettingsDialog.ValueListener() {
                            @Override
                            public void onValueChanged(int value) {
                                eraserView.setStrokeWidth(value);
                            }
                        });
                break;
            case R.id.btn_sticker_eraser_hardness:
                StrokeSettingsDialog.show(FrameEditorActivity.this, StrokeSettingsDialog.StrokeMode.HARDNESS,
                        eraserView.getBlurRadius(), new StrokeSettingsDialog.ValueListener() {
                            @Override
                            public void onValueChanged(int value) {
                                eraserView.setBlurRadius(value);
                            }
                        });
                break;
            case R.id.btn_eraser_undo:
                eraserView.undo();
                break;
            case R.id.btn_eraser_redo:
                eraserView.redo();
                break;
            case R.id.btn_eraser_sticker_done:
                finishStickerEraser(true);
                break;
            case R.id.btn_sticker_transparent:
                stickerEditOptions.setVisibility(View.GONE);
                transparentOptions.setVisibility(View.VISIBLE);
                // The opacity bar opens at the sticker's current alpha, so dragging continues from
                // where it is.
                opacitySeekBar.setProgress(activeSticker.getBitmapAlpha());
                break;
            case R.id.btn_transparent_sticker_done:
                stickerEditOptions.setVisibility(View.VISIBLE);
                transparentOptions.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Sets up the full-screen editor. The order matters: the photo is loaded and the screen
     * measured before FrameEditorView is built, and the fragments and pattern manager are ready
     * before the intent's initial selection is applied.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_frame);

        // 140 dp in pixels. For example, density 2.625 gives 367.5 px.
        reservedHeight = 140 * getResources().getDisplayMetrics().density;

        // The extras are required, and getString on them is called without a null check.
        Bundle extras = getIntent().getExtras();
        String imagePath = extras.getString("selectedImagePath");
        maxSize = extras.getInt("MAX_SIZE");
        orientation = extras.getInt("orientationImage");
        originalBitmap = BitmapLoader.loadFromPath(imagePath, maxSize, orientation);
        // When decoding fails, the activity finishes and returns before any view or field is set
        // up.
        if (originalBitmap == null) {
            Toast errorToast = Toast.makeText(context,
                    getString(R.string.save_image_lib_loading_error_message), Toast.LENGTH_LONG);
            errorToast.setGravity(Gravity.CENTER, errorToast.getXOffset() / 2,
                    errorToast.getYOffset() / 2);
            errorToast.show();
            finish();
            return;
        }

        setBaseBitmap(originalBitmap);
        WindowManager wm = getWindowManager();

        // Point-based getSize is used from API 13. Older devices read the deprecated width and
        // height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);

            screenWidth = size.x;
            screenHeight = size.y;
        } else {
            Display display = wm.getDefaultDisplay();

            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }

        pipMainLayout = (RelativeLayout) findViewById(R.id.layout_pip_main);

        adBannerHeight = com.google.android.gms.ads.AdSize.SMART_BANNER
                .getHeightInPixels(hostActivity);
        // The constructor runs resetLayout while stickerContainer is still null, so the sticker
        // sync inside returns early.
        editorView = new FrameEditorView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        pipMainLayout.addView(editorView, params);
        toolFlipper = (ViewFlipper) findViewById(R.id.pip_view_flipper);

        slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        slideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);

        // Must come before the overlay adapter below, whose click listener calls filterFragment.
        initFilterFragment();
        FrameLayout adaptiveLayout = (FrameLayout) findViewById(R.id.ll_frame_sponsored);
        if (UserPrefs.isPremium(this)) {
            adaptiveLayout.setVisibility(View.GONE);
        } else {
            AdHelper.loadBanner(this, adaptiveLayout, 1);
        }

        patternRecycler = (RecyclerView) findViewById(R.id.recyclerView_pattern);
        final LinearLayoutManager patternLayoutManager = new LinearLayoutManager(context);
        patternLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        // colorContainer must be set before initPatternAdapter passes it to PatternManager.
        colorContainer = (LinearLayout) findViewById(R.id.color_container);
        patternRecycler.setLayoutManager(patternLayoutManager);

        initPatternAdapter();
        patternRecycler.setAdapter(patternManager.adapter);
        patternRecycler.setItemAnimator(new DefaultItemAnimator());
        colorRecycler = (RecyclerView) findViewById(R.id.recyclerView_color);
        final LinearLayoutManager colorLayoutManager = new LinearLayoutManager(context);
        colorLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorRecycler.setLayoutManager(colorLayoutManager);

        stickerContainer = (FrameLayout) findViewById(R.id.sticker_view_container);
        stickerContainer.bringToFront();
        // Every view added to the container gets a touch-up listener that stores the current photo
        // transform. This is why applyMatricesToStickers can cast each child to DecorateView.
        stickerContainer.setOnHierarchyChangeListener(new FrameHierarchyListener());

        // The overlay button and list are set up only when the favourite overlay list has entries.
        boolean isShowFavoriteOverlay = FavoriteCatalog.overlays != null && FavoriteCatalog.overlays.size() > 0;
        LinearLayoutManager overlayLayoutManager = null;

        if (isShowFavoriteOverlay) {
            ((Button) findViewById(R.id.button_frame_overlay)).setVisibility(View.VISIBLE);

            overlayAdapter = new ItemAdapter(FavoriteCatalog.overlays, this,
                    R.layout.item_overlay_pattern);
            overlayAdapter.setEditMode(false);
            overlayAdapter.setSelectable(true);

            overlayAdapter.setOnItemClickListener(new ItemAdapter.ItemClickListener() {

                @Override
                public void onItemClick(StickerItem item, int position) {
                    // Tapping the overlay that is already selected does not re-run the filter.
                    if (overlayAdapter.getSelectedPosition() != position) {
                        filterFragment.setResourceFilter(true, FavoriteCatalog.overlayArt[position]);
                        filterFragment.startProcessing();
                        overlayAdapter.setSelectedPosition(position);
                    }
                }
            });

            overlayLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            final RecyclerView frameOverlayRv = (RecyclerView) findViewById(R.id.rcv_frame_overlay_list);
            frameOverlayRv.setLayoutManager(overlayLayoutManager);

            frameOverlayRv.setAdapter(overlayAdapter);

            final SeekBar overlaySb = (SeekBar) findViewById(R.id.skb_frame_overlay_transparent);
            AppUtils.tintSeekBar(this, overlaySb);

            overlaySb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    final int progress = seekBar.getProgress();
                    filterFragment.setEffectAlpha(progress);
                }
            });
        }

        final FrameLayout stickerShopLayout = (FrameLayout) findViewById(R.id.fml_sticker_shop_container);
        final ViewGroup.LayoutParams layoutParams = stickerShopLayout.getLayoutParams();
        float catalogImageSize = getResources().getDimension(R.dimen.sticker_gllery_grid_item_image_size);
        int navBarHeight = AppUtils.getNavigationBarHeight(this);
        // Height is 2.5 grid items plus the header and the navigation bar. For example, items of
        // 100 px, a 50 px header and a 120 px bar give 420 px.
        layoutParams.height =
                (int) (catalogImageSize * 2 + catalogImageSize / 2
                        + getResources().getDimension(R.dimen.height_header_sticker_frame)
                        + navBarHeight);
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        stickerShopLayout.setLayoutParams(layoutParams);

        toolFlipper.bringToFront();
        findViewById(R.id.rlt_pip_decoration_line).bringToFront();
        final HorizontalScrollView footerScrollView = (HorizontalScrollView) findViewById(R.id.pip_footer);
        // Measures the footer once on its first layout and unregisters straight away. resetLayout
        // reads footerHeight afterwards.
        footerScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16. Older devices use the
                // deprecated name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    footerScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    footerScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                footerHeight = footerScrollView.getHeight();
            }
        });
        footerScrollView.bringToFront();
        findViewById(R.id.pip_header).bringToFront();
        findViewById(R.id.rlt_collage_decoration).bringToFront();

        findViewById(textEditorContainerId).bringToFront();

        textLayerManager = new FontList();
        stickerSelector = new StickerSelector();
        // After a recreate, text layers and stickers are rebuilt into stickerContainer from the
        // saved state.
        if (savedInstanceState != null) {
            if (textLayerManager != null) {
                textLayerManager.restoreFragments(hostActivity, stickerContainer, textEditorContainerId);
            }
            if (stickerSelector != null) {
                stickerSelector.restoreStickers(hostActivity, stickerContainer, stickerEditListener);
            }
        }

        SeekBar skb_pip_foreground = (SeekBar) findViewById(R.id.skb_pip_foreground);
        skb_pip_foreground.setOnSeekBarChangeListener(seekBarListener);
        // The foreground bar is tinted by hand. The thumb tint uses getThumb, which exists from
        // API 16.
        skb_pip_foreground.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.red_main),
                PorterDuff.Mode.SRC_IN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            skb_pip_foreground.getThumb().setColorFilter(ContextCompat.getColor(this, R.color.red_main),
                    PorterDuff.Mode.SRC_IN);
        }
        SeekBar skb_pip_background = (SeekBar) findViewById(R.id.skb_pip_background);
        skb_pip_background.setOnSeekBarChangeListener(seekBarListener);
        AppUtils.tintSeekBar(this, skb_pip_background);

        SeekBar blurSeekBar = (SeekBar) findViewById(R.id.pip_blur_seek_bar);
        blurSeekBar.setOnSeekBarChangeListener(seekBarListener);
        AppUtils.tintSeekBar(this, blurSeekBar);

        transparentPhotoLayout = (LinearLayout) findViewById(R.id.ll_frame_transparent_photo);
        transparentFrameText = (TextView) findViewById(R.id.txt_frame_transparent_frame);
        blurValueText = (TextView) findViewById(R.id.pip_blur_text_view);
        filterSettings = new EffectParams();
        // The shop fragment is added and the effect fragment is created hidden before the initial
        // selection below can switch pages.
        showShopFragment();
        showEffectFragment();

        // Meme mode hides the frame button. Default captions are added only when no sticker was
        // chosen, and on the first opening only: a recreate restores the ones there were.
        if (extras.getBoolean("meme", false)) {
            findViewById(R.id.button_pip).setVisibility(View.GONE);
            String stickerName = extras.getString("selectedSticker", null);
            if (TextUtils.isEmpty(stickerName) && savedInstanceState == null) {
                addMemeText("TOP TEXT", true);
                addMemeText("BOTTOM TEXT", false);
            }
            switchToPage(7);
        } else {
            // Without meme mode, a preselected sticker name opens either the overlay page or the
            // sticker page. With no sticker, selectedFrameType decides the opening state.
            String stickerName = extras.getString("selectedSticker", null);
            if (stickerName != null && !stickerName.equals("")) {
                // The "_default_overlay" name preselects an overlay at selectedStickerPos, if that
                // index is inside the favourite list, and scrolls the list to it.
                if (stickerName.equals("_default_overlay")) {
                    switchToPage(0);
                    if (overlayAdapter != null) {
                        final int selectedOverlayPos = extras.getInt("selectedStickerPos", -1);
                        if (selectedOverlayPos >= 0 && FavoriteCatalog.overlays != null
                                && FavoriteCatalog.overlays.size() > selectedOverlayPos) {
                            filterFragment.setResourceFilter(true, FavoriteCatalog.overlayArt[selectedOverlayPos]);
                            filterFragment.startProcessing();
                            overlayAdapter.setSelectedPosition(selectedOverlayPos);

                            if (overlayLayoutManager != null) {
                                overlayLayoutManager.scrollToPosition(selectedOverlayPos);
                            }
                        }
                    }
                } else {
                    switchToPage(3);
                }
                if (colorContainer.getVisibility() == View.VISIBLE) {
                    hideColorContainer();
                }
            } else {
                // Type 0 selects one frame resource in a pack, type 2 selects a whole pack, and
                // type -2 starts with no frame and the default transparent options. Any other
                // value asks PatternManager for the frame at frameIndex, which is still -1 at this
                // point.
                final int frameType = extras.getInt("selectedFrameType", -1);
                final String framePackFolder = extras.getString("selectedPackFrame", null);
                if (frameType == 0) {
                    final int selectedFrameRes = extras.getInt("selectedFrameRes", 0);
                    patternManager.selectFrame(framePackFolder, selectedFrameRes);
                    selectPipButton();
                } else if (frameType == 2) {
                    patternManager.selectPack(framePackFolder);
                    selectPipButton();
                } else if (frameType == -2) {
                    switchToPage(7);
                    if (colorContainer.getVisibility() == View.VISIBLE) hideColorContainer();
                    updateTransparentOptions(true);
                } else {
                    patternManager.selectFrameAt(frameIndex, 0);
                    selectPipButton();
                }
            }
        }

        // When footer hints are on and the tab tutorial has been seen, the footer scrolls right by
        // one button's width after 0.5 s and back to the start at 1.5 s. Child 1 is used when the
        // overlay button was not made visible.
        boolean isTutorialShown = UserPrefs.isStickerTabTutorialShown(this);
        if (UserPrefs.isFooterHintEnabled(this) && isTutorialShown) {
            final LinearLayout innerContainer = (LinearLayout) findViewById(R.id.square_footer_inner_container);
            footerScrollView.postDelayed(() -> {
                footerScrollView.scrollTo(
                        innerContainer.getChildAt(!isShowFavoriteOverlay ? 1 : 0).getMeasuredWidth(),
                        0);
            }, 500);

            footerScrollView.postDelayed(() -> footerScrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT), 1500);
        }
        // On first use, a tutorial pointing at the sticker button appears after one second and is
        // marked as shown.
        if (!isTutorialShown) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                TutorialHelper.showTutorial(FrameEditorActivity.this,
                        findViewById(R.id.button_pip_sticker),
                        getString(R.string.tutorial_select_sticker_tab_title),
                        getString(R.string.tutorial_select_sticker_tab), true);
                UserPrefs.setStickerTabTutorialShown(FrameEditorActivity.this, true);
            }, 1000);

        }

        // These sticker-edit views are looked up last. stickerEditListener and finishStickerEraser
        // use them.
        stickerEditLayout = (FrameLayout) findViewById(R.id.fl_sticker_edit);
        eraserLayout = (FrameLayout) findViewById(R.id.fl_eraser_sticker);
        stickerEditOptions = (LinearLayout) findViewById(R.id.ll_sticker_edit_option);
        eraserOptions = (LinearLayout) findViewById(R.id.ll_sticker_edit_eraser);
        transparentOptions = (LinearLayout) findViewById(R.id.ll_sticker_edit_transparent);
        opacitySeekBar = (SeekBar) findViewById(R.id.seekbar_sticker_opacity);
        AppUtils.tintSeekBar(this, opacitySeekBar);
        opacitySeekBar.setOnSeekBarChangeListener(seekBarListener);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Returning from the sticker shop refreshes packs after a download and opens the pack
        // named in is_use_sticker, if there is one.
        if (requestCode == 2311) {
            if (resultCode == RESULT_OK) {
                if (intent != null) {
                    boolean isDownloadSuccess = intent.getBooleanExtra("is_download_completed", false);
                    if (isDownloadSuccess && stickerShopFragment != null) {
                        stickerShopFragment.refreshPacks();
                    }

                    String savedUsedAsset = intent.getStringExtra("is_use_sticker");
                    if (savedUsedAsset != null && !savedUsedAsset.equals("")
                            && stickerShopFragment != null) {
                        stickerShopFragment.selectPack(savedUsedAsset);
                    }
                }
            }
        } else if (requestCode == 2312
                && resultCode == RESULT_OK) {
            if (intent != null) {
                boolean isDownloadSuccess = intent.getBooleanExtra("is_download_completed", false);

                if (isDownloadSuccess) {

                    // The pattern manager is rebuilt so new frame packs appear, then its adapter
                    // is set on the pattern list again.
                    initPatternAdapter();
                    patternRecycler.setAdapter(patternManager.adapter);
                    patternManager.adapter.notifyDataSetChanged();
                }

                String savedUsedAsset = intent.getStringExtra("is_use_sticker");
                if (savedUsedAsset != null && !savedUsedAsset.equals("")) {
                    // frameIndex is cleared before the pack is selected, so the view draws without
                    // a frame until PatternManager delivers the new one.
                    frameIndex = -1;
                    patternManager.selectPack(savedUsedAsset);
                }
            }
        }

    }

    /**
     * Back is handled in order: sticker edit rows, crop, blur, text editor, effect fragment, the
     * colour list, any open tool page, then text and sticker deselection. If none of these handle
     * it, the discard dialog appears.
     */
    @Override
    public void onBackPressed() {
        // While the sticker edit area is showing, Back only steps back inside it and never reaches
        // the other cases.
        if (eraserLayout.isShown()) {
            if (transparentOptions.isShown()) {
                stickerEditOptions.setVisibility(View.VISIBLE);
                transparentOptions.setVisibility(View.GONE);
            } else if (eraserOptions.isShown()) {
                finishStickerEraser(false);
            } else if (stickerEditOptions.isShown()) {
                if (activeSticker != null) {
                    activeSticker.setViewSelected(false);
                }
            }
            return;
        }
        // The managers are recreated if missing, so the checks below can call into them.
        if (stickerSelector == null) {
            stickerSelector = new StickerSelector();
        }
        if (textLayerManager == null) {
            textLayerManager = new FontList();
        }
        if (cropFragment != null && cropFragment.isVisible()) {
            cropFragment.cancel();
        } else if (blurFragment != null && blurFragment.isVisible()) {
            blurFragment.notifyClose();
        } else if (textLayerManager == null || !textLayerManager.onBackPressed(hostActivity)) {

            if (fullEffectFragment != null && fullEffectFragment.isVisible()) {
                if (!fullEffectFragment.onBackPressed()) {
                    setEffectFragmentVisible(false);
                }
            } else if (toolFlipper.getDisplayedChild() == 0
                    && colorContainer.getVisibility() == View.VISIBLE) {
                hideColorContainer();
            } else if (toolFlipper.getDisplayedChild() != 7) {
                switchToPage(7);
                selectedButtonId = -1;
            } else {

                // On page 7, open editors and selections are closed one per press before the
                // discard dialog is offered.
                if (textLayerManager != null && textLayerManager.closeEditorFragment(hostActivity)) {
                    return;
                } else if (stickerSelector != null && stickerSelector.onBackPressed()) {
                    return;
                } else if (textLayerManager != null && stickerContainer != null && FontList.deselectTexts(stickerContainer)) {
                    return;
                }

                showDiscardDialog();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (textLayerManager != null) {
            // Text layers are written before super saves the view hierarchy, into the same Bundle
            // that onRestoreInstanceState reads.
            textLayerManager.saveState(outState, stickerContainer, null);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // The container and managers may be missing here. They are recreated so restoreState has
        // somewhere to put the text layers.
        super.onRestoreInstanceState(savedInstanceState);
        if (textLayerManager == null) {
            textLayerManager = new FontList();
        }
        if (stickerSelector == null) {
            stickerSelector = new StickerSelector();
        }
        if (stickerContainer == null) {
            stickerContainer = (FrameLayout) findViewById(R.id.sticker_view_container);
            stickerContainer.bringToFront();
        }

        if (textLayerManager != null) {
            textLayerManager.restoreState(hostActivity, savedInstanceState, stickerContainer,
                    textEditorContainerId, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The generated dispatcher matches the request code and runs or cancels the pending
        // saveImage.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FrameEditorActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Recycles the frame, overlay, photo and pattern bitmaps.
     */
    @Override
    public void onDestroy() {

        // Recycling here means no bitmap may be drawn after destruction, and the fields are nulled
        // so the draw checks skip them.
        if (frameBitmap != null) {
            frameBitmap.recycle();
        }
        frameBitmap = null;

        if (overlayBitmap != null) {
            overlayBitmap.recycle();
        }
        overlayBitmap = null;

        if (originalBitmap != null) {
            originalBitmap.recycle();
        }
        originalBitmap = null;

        if (patternManager != null && patternManager.patternBitmap != null) {
            patternManager.patternBitmap.recycle();
        }
        super.onDestroy();
    }

    /**
     * Shows tool page pageIndex and highlights its footer button even when the page is already
     * shown. The slide direction depends on the current page. Index 6 is not handled and changes
     * nothing.
     */
    void switchToPage(int pageIndex) {
        if (toolFlipper != null) {
            final int currentIndex = toolFlipper.getDisplayedChild();
            // Page 0 always slides in from the left.
            if (pageIndex == 0) {
                selectFooterButton(0);
                if (currentIndex == 0) {
                    return;
                }

                toolFlipper.setInAnimation(slideInLeft);
                toolFlipper.setOutAnimation(slideOutRight);
                toolFlipper.setDisplayedChild(0);

            } else if (pageIndex == 1) {
                selectFooterButton(1);
                if (currentIndex == 1) {
                    return;
                }
                // Page 1 slides in from the right when coming from page 0, and from the left
                // otherwise.
                if (currentIndex == 0) {
                    toolFlipper.setInAnimation(slideInRight);
                    toolFlipper.setOutAnimation(slideOutLeft);
                } else {
                    toolFlipper.setInAnimation(slideInLeft);
                    toolFlipper.setOutAnimation(slideOutRight);
                }
                toolFlipper.setDisplayedChild(1);

            } else if (pageIndex == 2) {
                selectFooterButton(2);
                if (currentIndex == 2) {
                    return;
                }

                // Pages 2 to 5 slide in from the left when coming from the empty page 7, and from
                // the right otherwise. For example, going from 1 to 3 slides in from the right.
                if (currentIndex == 7) {
                    toolFlipper.setInAnimation(slideInLeft);
                    toolFlipper.setOutAnimation(slideOutRight);
                } else {
                    toolFlipper.setInAnimation(slideInRight);
                    toolFlipper.setOutAnimation(slideOutLeft);
                }

                toolFlipper.setDisplayedChild(2);

            } else if (pageIndex == 3) {
                selectFooterButton(3);
                if (currentIndex == 3) {
                    return;
                }

                if (currentIndex == 7) {
                    toolFlipper.setInAnimation(slideInLeft);
                    toolFlipper.setOutAnimation(slideOutRight);
                } else {
                    toolFlipper.setInAnimation(slideInRight);
                    toolFlipper.setOutAnimation(slideOutLeft);
                }

                toolFlipper.setDisplayedChild(3);

            } else if (pageIndex == 4) {
                selectFooterButton(4);
                if (currentIndex == 4) {
                    return;
                }

                if (currentIndex == 7) {
                    toolFlipper.setInAnimation(slideInLeft);
                    toolFlipper.setOutAnimation(slideOutRight);
                } else {
                    toolFlipper.setInAnimation(slideInRight);
                    toolFlipper.setOutAnimation(slideOutLeft);
                }

                toolFlipper.setDisplayedChild(4);

            } else if (pageIndex == 5) {
                selectFooterButton(5);
                if (currentIndex == 5) {
                    return;
                }

                if (currentIndex == 7) {
                    toolFlipper.setInAnimation(slideInLeft);
                    toolFlipper.setOutAnimation(slideOutRight);
                } else {
                    toolFlipper.setInAnimation(slideInRight);
                    toolFlipper.setOutAnimation(slideOutLeft);
                }

                toolFlipper.setDisplayedChild(5);

            } else if (pageIndex == 7) {
                // Page 7 has no footer button, so the highlight is cleared, and the page slides in
                // from the right.
                selectFooterButton(-1);
                if (currentIndex == 7) {
                    return;
                }

                toolFlipper.setInAnimation(slideInRight);
                toolFlipper.setOutAnimation(slideOutLeft);
                toolFlipper.setDisplayedChild(7);
            }
        }
    }

    /**
     * Show and hide run only when the fragment's state actually differs, so repeated calls add no
     * transactions. The container is raised in either case.
     */
    void setEffectFragmentVisible(boolean isVisible) {
        if (isVisible && fullEffectFragment.isHidden()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.show(fullEffectFragment);
            transaction.commitAllowingStateLoss();
        }

        if (!isVisible && fullEffectFragment.isVisible()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.hide(fullEffectFragment);
            transaction.commitAllowingStateLoss();
        }
        findViewById(R.id.pip_effect_fragment_container).bringToFront();
    }

    /**
     * Opens the save and share screen once the interstitial is closed. A null path starts nothing.
     */
    void shareImage(final String picturePath) {
        AdHelper.showInterstitial(this, new AdActionListener() {

            @Override
            public void onAdClosed() {
                Intent intent = new Intent(context, SaveActivity.class);
                if (picturePath != null) {
                    intent.putExtra("imagePath", picturePath);
                    intent.putExtra("is_save_image", true);
                    intent.putExtra("folder", getString(R.string.directory));
                    intent.putExtra("twitter_message", getString(R.string.hashtag_twitter) + " ");
                    intent.putExtra("should_show_ads", !UserPrefs.isPremium(context));

                    if (getIntent() != null && getIntent().getExtras() != null) {
                        // The caller's saveMessage is forwarded. A non-empty one is also logged as
                        // a save event.
                        intent.putExtra("saveMessage", getIntent().getExtras().getString("saveMessage"));

                        if (!TextUtils.isEmpty(getIntent().getExtras().getString("saveMessage"))) {
                            Analytics.logSave(FrameEditorActivity.this,
                                    false,
                                    true, false);
                        }
                    }
                    intent.putExtra("show_inter_ad", true);
                    startActivity(intent);

                }
            }
        });

    }

    /**
     * Connects in the constructor, scans the file once connected, and disconnects once the scan
     * completes, so each instance makes one file visible to the media store.
     */
    final class MediaScanNotifier implements
            MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection scanner;
        private String filePath;
        private String mimeType;

        public MediaScanNotifier(Context context, File file, String fileType) {
            filePath = file.getAbsolutePath();
            scanner = new MediaScannerConnection(context, this);
            scanner.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            // mimeType is never assigned, so scanFile receives null, and the scanner then infers
            // the type from the file extension.
            scanner.scanFile(filePath, mimeType);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            scanner.disconnect();
        }

    }

    /**
     * Shows a progress dialog, renders and writes the image in the background, then acts on the
     * action code on the main thread.
     */
    private class SaveImageTask extends BaseAsyncTask<Object, Object, Object> {

        /**
         * Stays 0 when execute gets no arguments, and 0 matches none of the action codes.
         */
        int actIndex = 0;
        ProgressDialog progressDialog;
        String savedPath = null;

        @Override
        protected Object doInBackground(Object... objects) {
            if (objects != null) {
                actIndex = (Integer) objects[0];
            }
            // Reads the view's matrices, bitmaps and sticker views from the worker thread. The
            // progress dialog is the only thing in front of the editor while this runs.
            savedPath = editorView.saveEditedImage();
            return null;
        }

        @Override
        protected void onPostExecute(Object unused) {
            try {
                // Closing the dialog is wrapped in a try block, so a window that has already gone
                // does not stop the result handling.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
            } catch (Exception e) {
            }
            // A failed write leaves nothing to show, share or scan, and the editor stays open.
            if (savedPath == null) {
                Toast.makeText(context, getString(R.string.save_image_error_message), Toast.LENGTH_LONG).show();
                return;
            }
            // Save-and-quit shows where the file went, starts a media scan, and finishes the
            // activity.
            if (actIndex == saveQuitAction) {
                super.onPostExecute(unused);
                Toast toast = Toast.makeText(context,
                        String.format(getString(R.string.save_image_message), getString(R.string.directory)),
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
                new MediaScanNotifier(getApplicationContext(), new File(savedPath), null);
                finish();
            } else if (actIndex == shareAction) {
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    // From API 24 the stream is passed as a content URI, and this flag lets the
                    // receiving app read it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    intent.putExtra(Intent.EXTRA_STREAM,
                            AppUtils.getFileUri(FrameEditorActivity.this, new File(savedPath), false));
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.hashtag_twitter) + " ");
                    // Limiting the intent to one package makes startActivity throw when that app
                    // is missing. The catch then shows a toast and falls back to shareImage.
                    intent.setPackage("com.instagram.android");
                    startActivity(intent);

                } catch (Exception e) {
                    Toast toast = Toast.makeText(context,
                            getString(R.string.no_instagram_app_install), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                    toast.show();

                    shareImage(savedPath);
                }
            } else if (actIndex == saveNormalAction) {
                shareImage(savedPath);

            }
            new MediaScanNotifier(getApplicationContext(), new File(savedPath), null);
        }

        @Override
        protected void onPreExecute() {
            // A new dialog is created for each run of the task.
            if (progressDialog != null) {
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Saving image ...");
            progressDialog.show();
        }
    }

    /**
     * Custom view that draws the photo, frame and overlay, and turns touches into changes of
     * imageMatrix. It also renders the final image for saving. Layout values come from the outer
     * activity's screen size, banner height and footer height.
     */
    class FrameEditorView extends View {
        private static final int INVALID_POINTER_ID = -1;
        /**
         * Last radius applied by applyBlur. Starting at 0 means a first request for 0 does
         * nothing.
         */
        public int blurRadius = 0;
        /**
         * Upper bound passed to AppUtils.getMaxImageSize, which gives the saved image's longest
         * edge.
         */
        int sizeLimit = 1280;
        RectF imageBounds = new RectF();
        RectF imageOriginalBounds = new RectF();
        float lastTouchX;
        float lastTouchY;
        private ScaleGestureDetector scaleDetector;
        private int activePointerId = INVALID_POINTER_ID;
        /**
         * Fit scale of the overlay, or of the photo when there is no overlay. It is set by
         * resetLayout and also used as the saved fit scale for a tall overlay.
         */
        private float scale;
        /**
         * Fit scale and position of the photo when there is no frame. The photo is fitted to the
         * width when it fits, otherwise to availableHeight.
         */
        private float baseScale;
        private float baseTranslateX;
        private float baseTranslateY;
        /**
         * fitWidth is the screen width. imageWidth and imageHeight track the current photo and are
         * updated after crop and base-image changes.
         */
        float fitWidth, imageWidth, imageHeight;
        /**
         * Screen height minus padding, banner, header and footer. Every fit decision compares
         * heights against this value.
         */
        private float availableHeight;
        /**
         * The frame's rectangle on screen. A drag only moves the photo when it starts inside this
         * rectangle.
         */
        RectF touchBounds = new RectF();
        float offsetX;
        float offsetY;
        /**
         * framePaint draws the overlay, and the photo when there is no frame. photoPaint uses
         * SRC_IN for clipping inside the frame layer. backgroundPaint draws the black frame layer.
         */
        Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Paint photoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float[] centerPoints = new float[2];
        RectF drawBounds = new RectF();
        private float scaledHeight;
        /**
         * true until a down event lands inside touchBounds, so moves that start outside the frame
         * are dropped.
         */
        boolean touchOutside = true;
        Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private RotationDetector rotationDetector;
        private int rotationDegrees = 0;
        float[] mapPoints = new float[2];
        PointF rotationCenter = new PointF();
        Path verticalGuideSource = new Path();
        Path horizontalGuideSource = new Path();
        Path guideVertical = new Path();
        Path guideHorizontal = new Path();
        /**
         * true while a rotation is held at a snapped angle. drawContent draws the dashed centre
         * guides only then.
         */
        boolean rotationSnapping = false;
        private RectF contentRect = new RectF();
        /**
         * Detector angle consumed by the last rotate step. It is reset to 0 when a pointer goes
         * up, so each gesture starts from 0.
         */
        float currentRotation = 0f;
        float viewHeight;
        float viewWidth;
        /**
         * Degrees within which a rotation snaps to 0, ±90 or 180.
         */
        float snapThreshold = 4; //degrees
        /**
         * Rotates the photo by the change in detector angle since the last step, about the photo's
         * centre, and snaps near right angles.
         */
        RotationDetector.RotationListener rotationListener = new RotationDetector.RotationListener() {

            @Override
            public void onRotate(RotationDetector rotationDetector) {
                float rotationDelta = rotationDetector.getAngle();
                float currentRotationValue = getRotationAngle(imageMatrix);
                // getRotationAngle rounds to whole degrees, so exact comparisons work. When the
                // photo is already square, small moves return without updating currentRotation.
                // The offset then builds up until it passes the threshold and is applied all at
                // once.
                if (currentRotationValue == 0
                        || currentRotationValue == 90
                        || currentRotationValue == 180
                        || currentRotationValue == -180
                        || currentRotationValue == -90) {
                    float diff = Math.abs(currentRotation - rotationDelta);
                    if (diff < snapThreshold) {
                        rotationSnapping = true;
                        return;
                    }
                }

                // Predicted measured angle after this step. getRotationAngle reads the opposite
                // sign of postRotate, so this is the current value minus the applied step.
                final float snappedCurrent = currentRotationValue - currentRotation + rotationDelta;
                // The delta is replaced so the result lands exactly on the angle. For example,
                // with a current value of 10, currentRotation 5 and an angle of -2, the prediction
                // is 3, so the delta becomes -5. postRotate(10) then brings the measured angle to
                // 0.
                if (Math.abs(snappedCurrent) < snapThreshold) {
                    rotationDelta = currentRotation - currentRotationValue;
                    rotationSnapping = true;
                } else if (Math.abs(90 - snappedCurrent) < snapThreshold) {
                    rotationDelta = currentRotation + 90 - currentRotationValue;
                    rotationSnapping = true;
                } else if (Math.abs(180 - snappedCurrent) < snapThreshold) {
                    rotationDelta = currentRotation + 180 - currentRotationValue;
                    rotationSnapping = true;
                } else if (Math.abs(-180 - snappedCurrent) < snapThreshold) {
                    rotationDelta = currentRotation - 180 - currentRotationValue;
                    rotationSnapping = true;
                } else if (Math.abs(-90 - snappedCurrent) < snapThreshold) {
                    rotationDelta = currentRotation - 90 - currentRotationValue;
                    rotationSnapping = true;
                } else {
                    rotationSnapping = false;
                }
                PointF center = getRotationCenter();
                // The rotation is currentRotation minus the new detector angle, taken about the
                // photo's mapped centre.
                imageMatrix.postRotate(currentRotation - rotationDelta, center.x, center.y);
                currentRotation = rotationDelta;
                invalidate();
            }
        };
        Paint guidePaint = new Paint();

        /**
         * fitWidth and the view bounds are set before resetLayout, which needs them and
         * originalBitmap. The guides are built last, once imageWidth and imageHeight are known.
         */
        public FrameEditorView(Context context) {
            super(context);
            // SRC_IN keeps the photo only where the black frame layer already has pixels, and
            // scales its alpha by that layer's alpha.
            photoPaint.setXfermode(
                    new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            fitWidth = screenWidth;

            updateViewBounds();

            resetLayout();

            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            imageWidth = originalBitmap.getWidth();
            imageHeight = originalBitmap.getHeight();

            rotationDetector = new RotationDetector(rotationListener);
            contentRect.set(0, 0, imageWidth, imageHeight);

            // Dash length is one fortieth of the screen width and stroke width a sixth of that.
            // With a 1080 px screen this gives 27 px dashes and a 4.5 px stroke. A zero width
            // falls back to 5.
            float guideStroke = screenWidth / 40f;
            if (guideStroke <= 0) {
                guideStroke = 5f;
            }
            float guideStrokeWidth = guideStroke / 6f;
            if (guideStrokeWidth <= 0) {
                guideStrokeWidth = 5f;
            }
            guidePaint.setStrokeWidth(guideStrokeWidth);
            guidePaint.setPathEffect(new DashPathEffect(new float[]{guideStroke, guideStroke}, 0f));
            guidePaint.setStyle(Paint.Style.STROKE);
            resetGuides();
        }

        /**
         * Refreshes the photo's on-screen bounds, then re-applies the photo transform to every
         * decoration. Drag and pinch call this after each step.
         */
        private void updateBoundsAndTransform() {
            imageBounds.set(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());

            imageMatrix.mapRect(imageBounds);

            imageOriginalBounds.set(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
            applyMatricesToStickers(buildTransform());
        }

        /**
         * Used for both the screen and the saved bitmap. The only difference is the canvas matrix
         * the caller sets.
         */
        private void drawContent(Canvas canvas) {
            if (frameIndex != -1) {
                int saveCount;
                drawBounds.set(0, 0, screenWidth, screenHeight);
                if (frameBitmap != null
                        && !frameBitmap.isRecycled()) {
                    // The frame background and photo are composed in their own layer, so SRC_IN
                    // clips the photo to the frame rectangle without touching what is already on
                    // the canvas.
                    saveCount = canvas.saveLayer(drawBounds, null, Canvas.ALL_SAVE_FLAG);
                    canvas.drawBitmap(frameBitmap, sourceMatrix, backgroundPaint);

                    if (originalBitmap != null
                            && !originalBitmap.isRecycled()) {
                        if (processedBitmap != null
                                && !processedBitmap.isRecycled()) {
                            if (imageMode == 0 || imageMode == 2) {

                                canvas.drawBitmap(processedBitmap, imageMatrix,
                                        photoPaint);
                            } else {
                                canvas.drawBitmap(originalBitmap, imageMatrix,
                                        photoPaint);
                            }
                        } else {
                            canvas.drawBitmap(originalBitmap, imageMatrix, photoPaint);
                        }
                    }
                    canvas.restoreToCount(saveCount);
                }
                // The overlay is drawn after the layer is restored, so it sits on top of the
                // clipped photo.
                if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
                    canvas.drawBitmap(overlayBitmap, displayMatrix, framePaint);
                }
            } else {
                if (originalBitmap != null && !originalBitmap.isRecycled()) {
                    if (processedBitmap != null
                            && !processedBitmap.isRecycled()) {
                        if (imageMode == 0 || imageMode == 2) {

                            canvas.drawBitmap(processedBitmap, imageMatrix, framePaint);
                        } else {
                            canvas.drawBitmap(originalBitmap, imageMatrix, framePaint);
                        }
                    } else {
                        canvas.drawBitmap(originalBitmap, imageMatrix, framePaint);
                    }
                }
            }
            // The guide paths are kept in photo coordinates and mapped through imageMatrix on each
            // draw, so they turn with the photo.
            if (rotationSnapping) {
                verticalGuideSource.transform(imageMatrix, guideVertical);
                horizontalGuideSource.transform(imageMatrix, guideHorizontal);
                canvas.drawPath(guideVertical, guidePaint);
                canvas.drawPath(guideHorizontal, guidePaint);
            }
        }

        /**
         * Renders the current screen composition into a new bitmap whose longest edge equals
         * AppUtils.getMaxImageSize. The file is written as PNG when any paint alpha is below 255
         * and as JPEG otherwise. The path is returned on success, null on failure.
         */
        private String saveEditedImage() {
            Bitmap saveBitmap;
            Canvas canvas;
            float newLeft, newTop;
            float resizeScale;
            int maxHeightDestination = AppUtils.getMaxImageSize(context, sizeLimit);
            // Without a frame, the output is the photo's fitted on-screen rectangle, using the
            // same fit rule as resetLayout.
            if (frameIndex == -1) {
                float widthSource = originalBitmap.getWidth();
                float heightSource = originalBitmap.getHeight();
                float fitScale;
                if (isWiderThanView(originalBitmap)) {
                    // match View's width
                    fitScale = fitWidth / originalBitmap.getWidth();

                    newLeft = (int) ((screenWidth - viewWidth) / 2);
                } else {
                    // match View's height
                    fitScale = availableHeight / originalBitmap.getHeight();

                    newLeft = (screenWidth / 2.0f - (originalBitmap.getWidth() * fitScale / 2.0f));
                }

                // The same vertical centring as offsetY in resetLayout, so newLeft and newTop are
                // the photo's top-left corner on screen.
                newTop = (((screenHeight + adBannerHeight) / 2.0f)
                        - (originalBitmap.getHeight() * fitScale / 2.0f));

                int targetWidth = (int) (widthSource * fitScale);
                int targetHeight = (int) (heightSource * fitScale);

                int maxEdge = Math.max(targetHeight, targetWidth);
                // Scales the longest fitted edge to the target. For example, a 1200×800 photo
                // fitted at 0.9 is 1080×720, and a 1280 target gives a scale of about 1.185 and an
                // output of 1280×853.
                resizeScale = maxHeightDestination / (float) maxEdge;

                int nw = (int) (targetWidth * resizeScale);
                int nh = (int) (targetHeight * resizeScale);
                // A zero size after scaling falls back to the unscaled fitted size.
                if (nw <= 0) {
                    nw = targetWidth;
                }

                if (nh <= 0) {
                    nh = targetHeight;
                }
                saveBitmap = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(saveBitmap);
                Matrix saveMatrix = new Matrix();
                saveMatrix.reset();
                // The translation is applied first, then the scale. Screen coordinates at the
                // output's top-left become 0,0, and everything is magnified to the output size.
                saveMatrix.postTranslate(-newLeft, -newTop);
                saveMatrix.postScale(resizeScale,
                        resizeScale);
                canvas.setMatrix(saveMatrix);
            } else {
                // not default overlay
                newLeft = offsetX;
                newTop = offsetY;
                float widthSource = overlayBitmap.getWidth();
                float heightSource = overlayBitmap.getHeight();
                float fitScale;
                if (isWiderThanView(overlayBitmap)) {
                    // A wide overlay uses the smaller of the view-width and view-height ratios. A
                    // tall one reuses the view's current scale.
                    fitScale = Math.min(viewWidth / widthSource, viewHeight / heightSource);
                } else {
                    fitScale = scale;
                }

                int targetWidth = (int) (widthSource * fitScale);
                int targetHeight = (int) (heightSource * fitScale);

                int maxEdge = Math.max(targetHeight, targetWidth);
                resizeScale = maxHeightDestination / (float) maxEdge;
                int nw = (int) (targetWidth * resizeScale);
                int nh = (int) (targetHeight * resizeScale);
                if (nw <= 0) {
                    nw = targetWidth;
                }

                if (nh <= 0) {
                    nh = targetHeight;
                }
                saveBitmap = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(saveBitmap);
                Matrix saveMatrix = new Matrix();
                saveMatrix.reset();
                saveMatrix.postTranslate(-newLeft, -newTop);
                saveMatrix.postScale(resizeScale,
                        resizeScale);
                canvas.setMatrix(saveMatrix);
            }

            // The same drawing as on screen, now through the output matrix.
            drawContent(canvas);
            Matrix stickerMatrix;
            // Each sticker is drawn through its own matrix followed by the same shift and scale,
            // so its position relative to the photo is kept.
            for (int i = 0; i < stickerContainer.getChildCount(); i++) {
                stickerMatrix = new Matrix();
                View view = stickerContainer.getChildAt(i);

                if (view instanceof StickerView) {
                    StickerView sticker = (StickerView) view;
                    StickerData data = sticker.getStickerData();
                    stickerMatrix.set(data.getMatrix());

                    stickerMatrix.postTranslate(-newLeft, -newTop);
                    stickerMatrix.postScale(resizeScale,
                            resizeScale);

                    canvas.setMatrix(stickerMatrix);
                    if (sticker.stickerBitmap != null && !sticker.stickerBitmap.isRecycled()) {
                        canvas.drawBitmap(sticker.stickerBitmap,
                                data.left,
                                data.top, sticker.stickerPaint);
                    }
                } else if (view instanceof TextStickerView) {
                    TextStickerView textSticker = (TextStickerView) view;
                    TextItemData data = textSticker.getTextData();

                    // A text layer with an empty matrix is drawn with only the output shift and
                    // scale.
                    if (!data.isMatrixEmpty()) {
                        stickerMatrix.set(data.getMatrix());
                    }

                    stickerMatrix.postTranslate(-newLeft, -newTop);
                    stickerMatrix.postScale(resizeScale,
                            resizeScale);

                    canvas.setMatrix(stickerMatrix);
                    FontList.drawText(canvas, data, screenWidth);
                }

            }
            // Any faded frame or background layer needs transparency, which JPEG cannot store, so
            // PNG is used.
            boolean hasAlpha = framePaint.getAlpha() < 255
                    || backgroundPaint.getAlpha() < 255;
            // The file name is the current time in milliseconds under the app's directory on
            // external storage. mkdirs creates the folder if it is missing.
            String dest = Environment.getExternalStorageDirectory().toString()
                    + getString(R.string.directory) + String.valueOf(System.currentTimeMillis())
                    + (hasAlpha ? ".png" : ".jpg");
            File outputFile = new File(dest);
            outputFile.getParentFile().mkdirs();
            boolean written = false;
            // try-with-resources closes the stream on every path. written stays false if the file
            // cannot be opened.
            try (FileOutputStream outputStream = new FileOutputStream(dest)) {

                if (hasAlpha) {
                    written = saveBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                } else {
                    written = saveBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                }

                outputStream.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                written = false;
            }

            // The path is returned only when the write succeeded, else null.
            saveBitmap.recycle();
            // The output bitmap is recycled before returning, whether or not the write succeeded.
            if (!written) {
                return null;
            }

            return dest;
        }

        /**
         * Builds the two centre guides in photo coordinates, each reaching a fifth beyond the
         * photo's edges. For a 1000×500 photo, the vertical guide runs at x 500 from -100 to 600,
         * and the horizontal one at y 250 from -200 to 1200.
         */
        private void resetGuides() {
            verticalGuideSource.reset();
            horizontalGuideSource.reset();
            verticalGuideSource.moveTo(imageWidth / 2f, -imageHeight / 5f);
            verticalGuideSource.lineTo(imageWidth / 2f, imageHeight * 6f / 5f);

            horizontalGuideSource.moveTo(-imageWidth / 5f, imageHeight / 2f);
            horizontalGuideSource.lineTo(imageWidth * 6f / 5f, imageHeight / 2f);
        }

        /**
         * Maps the photo's centre through imageMatrix. The same PointF is returned each time, so
         * its value must be read before the next call.
         */
        PointF getRotationCenter() {
            if (rotationCenter == null) {
                rotationCenter = new PointF();
            }

            if (mapPoints == null) {
                mapPoints = new float[2];
            }
            final float rotX = imageWidth / 2f;
            final float rotY = imageHeight / 2f;
            mapPoints[0] = rotX;
            mapPoints[1] = rotY;
            imageMatrix.mapPoints(mapPoints);
            rotationCenter.set(mapPoints[0], mapPoints[1]);
            return rotationCenter;
        }

        /**
         * Maps the frame background's centre through sourceMatrix, which is the pivot for pinch
         * scaling. frameBitmap must be set. The array is reused between calls.
         */
        float[] getFrameCenter() {
            centerPoints[0] = frameBitmap.getWidth() / 2f;
            centerPoints[1] = frameBitmap.getHeight() / 2f;
            sourceMatrix.mapPoints(centerPoints);
            return centerPoints;
        }

        /**
         * Reads the matrix's rotation in whole degrees. The sign is the opposite of postRotate:
         * after postRotate(90), MSCALE_X is 0 and MSKEW_X is -1, so this returns -90.
         */
        float getRotationAngle(Matrix matrix) {
            float[] values = new float[9];
            matrix.getValues(values);

            return Math.round(Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X])
                    * (180f / Math.PI));
        }

        /**
         * Tells whether the bitmap, once scaled to the screen width, still fits availableHeight.
         * For example, 1200×800 at width 1080 scales by 0.9 to 720 high, which fits 1400, so the
         * width fit is used.
         */
        public boolean isWiderThanView(Bitmap bitmap) {
            float scaleForFit = fitWidth / bitmap.getWidth();
            return availableHeight >= bitmap.getHeight() * scaleForFit;
        }

        /**
         * Negative levels clamp to 0. The image is recomputed from originalBitmap only when the
         * level changes, and the result replaces processedBitmap, which drawing prefers. blurRadius
         * starts at 0, so asking for level 0 first does nothing.
         */
        public void applyBlur(int radius) {
            if (radius < 0) {
                radius = 0;
            }
            if (blurRadius != radius) {
                // Blurry blurs synchronously into the view when async() is not asked for.
                ImageView blurTarget = new ImageView(context);
                Blurry.with(context).radius(radius).from(originalBitmap).into(blurTarget);

                // The ImageView is never attached to the screen. It only carries the blurred
                // drawable, whose bitmap is taken directly.
                processedBitmap = ((BitmapDrawable) blurTarget.getDrawable()).getBitmap();
                blurRadius = radius;
                postInvalidate();
            }

        }

        /**
         * Replaces the photo with an edited one, restarts filter processing on it, and resets the
         * layout. The previous bitmap is not recycled here.
         */
        public void setBaseImage(Bitmap newBitmap) {
            originalBitmap = newBitmap;
            filterFragment.setSourceBitmap(originalBitmap);
            filterFragment.startProcessing();
            imageHeight = originalBitmap.getHeight();
            imageWidth = originalBitmap.getWidth();
            applyTransform(0);
        }

        /**
         * Cuts the given rectangle out of the photo and makes it the new source. The end point is
         * clamped to the photo size. For example, a 1000×800 photo with 100,50 to 1200,700 gives a
         * 900×650 crop.
         */
        public void cropImage(int startX, int startY, int endX, int endY) {
            Bitmap source = originalBitmap;
            if (endX > imageWidth) {
                endX = (int) imageWidth;
            }
            if (endY > imageHeight) {
                endY = (int) imageHeight;
            }

            int width = endX - startX;
            if (width > 0) {
                int height = endY - startY;
                if (height > 0) {
                    originalBitmap = Bitmap.createBitmap(source,
                            startX, startY, width, height);
                    filterFragment.setSourceBitmap(originalBitmap);
                    filterFragment.startProcessing();
                    // Bitmap.createBitmap can return the source itself when the region covers the
                    // whole bitmap. This check keeps that case from recycling the bitmap still in
                    // use.
                    if (source != originalBitmap) {
                        source.recycle();
                    }
                    imageHeight = originalBitmap.getHeight();
                    imageWidth = originalBitmap.getWidth();
                    // After a crop, the content rectangle, view bounds and guides are rebuilt for
                    // the new size before the layout is reset.
                    contentRect.set(0, 0, imageWidth, imageHeight);

                    updateViewBounds();
                    resetGuides();
                    applyTransform(0);
                }
            }
        }

        /**
         * Rebuilds all placement from scratch: the fit scale and offsets, the photo matrix, the
         * overlay and background matrices, and the frame's touch area. It then syncs the
         * decorations. A null photo leaves everything unchanged.
         */
        public void resetLayout() {
            if (originalBitmap == null) {
                return;
            }

            updateViewBounds();

            rotationDegrees = 0;

            fitWidth = screenWidth;

            float widthDst, heightDst;
            if (frameBitmap == null) {
                widthDst = originalBitmap.getWidth();
                heightDst = originalBitmap.getHeight();
            } else {
                widthDst = frameBitmap.getWidth();
                heightDst = frameBitmap.getHeight();
            }
            // scale original to match the size of dest
            final float wFactor = widthDst / originalBitmap.getWidth();
            final float hFactor = heightDst / originalBitmap.getHeight();

            final float overrideFactor = Math.max(wFactor, hFactor);

            // Until the footer's first layout pass has run, footerHeight is 0 and the
            // header_height dimension is used instead.
            float headHeight = footerHeight == 0 ?
                    getResources().getDimension(R.dimen.header_height) : footerHeight;

            // For example, a 1920 px screen with 30 px padding, a 150 px banner, a 140 px header
            // and a 160 px footer leaves 1440 px.
            availableHeight = screenHeight - getResources()
                    .getDimension(R.dimen.frame_editor_padding_bitmap) - adBannerHeight
                    - getResources().getDimension(R.dimen.header_height)
                    - headHeight;

            float frameHeight;
            if (overlayBitmap == null) {
                if (isWiderThanView(originalBitmap)) {
                    // match View's width
                    scale = fitWidth / originalBitmap.getWidth();

                    offsetX = (int) ((screenWidth - viewWidth) / 2);
                } else {
                    // match View's height
                    scale = availableHeight / originalBitmap.getHeight();

                    offsetX = (screenWidth / 2.0f) - (originalBitmap.getWidth() * scale / 2.0f);
                }

                frameHeight = originalBitmap.getHeight();
            } else {
                if (isWiderThanView(overlayBitmap)) {
                    // match View's width
                    scale = fitWidth / overlayBitmap.getWidth();

                    offsetX = (int) ((screenWidth - viewWidth) / 2);
                } else {
                    // match View's height
                    scale = availableHeight / overlayBitmap.getHeight();

                    offsetX = (screenWidth / 2.0f) - (overlayBitmap.getWidth() * scale / 2.0f);
                }

                frameHeight = overlayBitmap.getHeight();
            }
            // Height of the fitted overlay, or photo, on screen. addMemeText reads it to place the
            // bottom caption.
            scaledHeight = frameHeight * scale;

            // Centres the content in the screen height plus the banner height. With 1920 + 150 and
            // a 1000 px content height, offsetY is 535.
            offsetY = (((screenHeight + adBannerHeight) / 2.0f) - (scaledHeight / 2.0f));

            // Without a frame, the photo is simply fitted and centred.
            if (frameIndex == -1) {
                //default overlay
                if (imageMatrix == null) {
                    imageMatrix = new Matrix();
                }

                imageMatrix.reset();

                if (isWiderThanView(originalBitmap)) {
                    // match View's width
                    baseScale = fitWidth / originalBitmap.getWidth();

                    baseTranslateX = (int) ((screenWidth - viewWidth) / 2);
                } else {
                    // match View's height
                    baseScale = availableHeight / originalBitmap.getHeight();

                    baseTranslateX = (screenWidth / 2.0f) - (originalBitmap.getWidth() * baseScale / 2.0f);
                }

                baseTranslateY = (((screenHeight + adBannerHeight) / 2.0f)
                        - (originalBitmap.getHeight() * baseScale / 2.0f));

                imageMatrix.postScale(baseScale, baseScale);
                imageMatrix.postTranslate(baseTranslateX, baseTranslateY);
            } else {
                if (imageMatrix == null) {
                    imageMatrix = new Matrix();
                }
                imageMatrix.reset();

                // With a frame, the photo gets the cover factor first. The fit scale and centring
                // offset follow below.
                imageMatrix.postScale(overrideFactor, overrideFactor);
            }

            // translate to center of dest
            final float translateX = -((originalBitmap.getWidth() * overrideFactor) - widthDst) / 2f;
            final float translateY = -((originalBitmap.getHeight() * overrideFactor) - heightDst) / 2f;

            displayMatrix = new Matrix();
            displayMatrix.reset();
            displayMatrix.postScale(scale, scale);
            displayMatrix.postTranslate(offsetX, offsetY);

            // displayMatrix and sourceMatrix share the same scale and offset, so the overlay and
            // its black background line up exactly.
            sourceMatrix = new Matrix();
            sourceMatrix.reset();
            sourceMatrix.postScale(scale, scale);
            if (frameIndex != -1) {
                imageMatrix.postScale(scale, scale);
            }
            sourceMatrix.postTranslate(offsetX, offsetY);

            if (frameIndex != -1) {
                // The frame offset plus the scaled centring offset. With scale 1.08, -166.7
                // becomes -180 added to offsetX.
                imageMatrix.postTranslate(offsetX + translateX * scale, offsetY + translateY * scale);

                // touchBounds is updated only when a frame is applied. It then holds the frame
                // rectangle in screen coordinates.
                touchBounds.set(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight());
                sourceMatrix.mapRect(touchBounds);
            }
            applyMatricesToStickers(buildTransform());
        }

        /**
         * Sets the matrix so the image covers the view area and is centred in it. For example, a
         * 1000×1000 image in a 1080×1500 view scales by 1.5 and shifts x by offsetX - 210.
         */
        void fitMatrix(Matrix changeMatrix, float imgWidth, float imgHeight) {
            changeMatrix.reset();

            final float newScale = Math.max(viewWidth / imgWidth, viewHeight / imgHeight);

            final float newTranslateX = offsetX + ((viewWidth - (newScale * imgWidth)) / 2f);
            final float newTranslateY = offsetY + ((viewHeight - (newScale * imgHeight)) / 2f);

            changeMatrix.postScale(newScale, newScale);
            changeMatrix.postTranslate(newTranslateX, newTranslateY);
        }

        @Override
        public void onDraw(Canvas canvas) {
            drawContent(canvas);
        }

        /**
         * Both gesture detectors see every event. Without a frame the method returns false after
         * that, so one-finger dragging only works with a frame.
         */
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            scaleDetector.onTouchEvent(ev);
            rotationDetector.onTouchEvent(ev);

            final int action = ev.getAction();
            float x, y;
            if (frameIndex == -1) {
                return false;
            }
            switch (action & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_MOVE: {
                    if (touchOutside) {
                        return false;
                    }
                    // The move follows the pointer recorded at the last down or pointer-up.
                    final int pointerIndex = ev.findPointerIndex(activePointerId);
                    x = ev.getX(pointerIndex);
                    y = ev.getY(pointerIndex);
                    final float dx = (x - lastTouchX);
                    final float dy = (y - lastTouchY);

                    // The photo moves by the finger's change since the last event. The decorations
                    // then follow through updateBoundsAndTransform.
                    imageMatrix.postTranslate(dx, dy);
                    updateBoundsAndTransform();
                    lastTouchX = x;
                    lastTouchY = y;
                    invalidate();
                    break;
                }
                case MotionEvent.ACTION_DOWN: {
                    x = ev.getX();
                    y = ev.getY();
                    lastTouchX = x;
                    lastTouchY = y;
                    // Save the ID of this pointer.
                    activePointerId = ev.getPointerId(0);

                    // Only a down event inside the frame rectangle allows the following moves to
                    // drag the photo.
                    touchOutside = !(x >= touchBounds.left && x <= touchBounds.right
                            && y >= touchBounds.top && y <= touchBounds.bottom);
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    activePointerId = INVALID_POINTER_ID;
                    rotationSnapping = false;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    activePointerId = INVALID_POINTER_ID;
                    rotationSnapping = false;
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    // Lifting a pointer ends the rotation step, so the next rotate gesture
                    // measures from 0 again.
                    currentRotation = 0f;
                    rotationSnapping = false;
                    // For pointer events, the pointer index is packed into the action's upper
                    // bits.
                    final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = ev.getPointerId(pointerIndex);
                    if (pointerId == activePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        lastTouchX = ev.getX(newPointerIndex);
                        lastTouchY = ev.getY(newPointerIndex);
                        activePointerId = ev.getPointerId(newPointerIndex);
                    }
                    break;
                }
            }
            // After every handled event the decorations are re-synced and a redraw is posted.
            applyMatricesToStickers(buildTransform());
            postInvalidate();
            return true;
        }

        /**
         * The centre is read before the change, so rotations and flips turn about the photo's
         * current on-screen centre. Mode 0 resets the layout and mode 1 makes the photo cover the
         * frame size.
         */
        public void applyTransform(int mode) {
            PointF rotationCenter = getRotationCenter();
            if (mode == 0) {
                resetLayout();
            } else if (mode == 1) {
                fitMatrix(imageMatrix, frameBitmap.getWidth(), frameBitmap.getHeight());
            } else if (mode == 3) {
                rotationDegrees -= 90;
                imageMatrix.postRotate(-90, rotationCenter.x, rotationCenter.y);
            } else if (mode == 2) {
                rotationDegrees += 90;
                imageMatrix.postRotate(90, rotationCenter.x, rotationCenter.y);
            } else if (mode == 4) {
                imageMatrix.postScale(-1, 1, rotationCenter.x, rotationCenter.y);
            } else if (mode == 5) {
                imageMatrix.postScale(1, -1, rotationCenter.x, rotationCenter.y);
            }
            applyMatricesToStickers(buildTransform());
            postInvalidate();
        }

        /**
         * The drawable area is the full screen width and the screen height minus reservedHeight.
         * The guides are rebuilt each time.
         */
        void updateViewBounds() {
            viewWidth = screenWidth;
            viewHeight = screenHeight - reservedHeight;
            resetGuides();
        }

        void setFilterSettings(EffectParams settings) {
            // A new EffectParams is built from the given settings and stored in the activity's
            // filterSettings. showAdjustmentFragment passes it back to the effect fragment.
            filterSettings = new EffectParams(settings);
        }

        /**
         * Pinch scaling of the photo about the frame's centre. Each step's factor is clamped
         * between 0.1 and 5 before it is applied.
         */
        private class ScaleListener extends
                ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();

                if (detector.isInProgress()) {
                    float[] centerPoint = getFrameCenter();

                    scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 5.0f));

                    imageMatrix.postScale(scaleFactor, scaleFactor,
                            centerPoint[0],
                            centerPoint[1]);
                } else {
                    float[] centerPoint = getFrameCenter();
                    scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 5.0f));
                    imageMatrix.postScale(scaleFactor, scaleFactor,
                            centerPoint[0],
                            centerPoint[1]);
                }

                updateBoundsAndTransform();
                invalidate();
                return true;
            }
        }
    }

    /**
     * Connects each decoration added to stickerContainer with the photo transform. Every child is
     * cast to DecorateView.
     */
    class FrameHierarchyListener implements ViewGroup.OnHierarchyChangeListener {

        @Override
        public void onChildViewAdded(View parent, View child) {
            ((DecorateView) child)
                    .setOnDecorateViewTouchUp(new DecorateTouchUpListener());
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {

        }

        class DecorateTouchUpListener implements DecorateView.OnTouchUpListener {

            @Override
            public void onTouchUp(DecorateData data) {
                // When a decoration is released, the current photo transform is stored as its
                // parent matrix. From then on, applyMatricesToStickers includes it in updates.
                data.setParentMatrix(buildTransform());
            }
        }
    }

    class FramePickListener implements PatternManager.PatternSelectionListener {

        @Override
        public void onPatternSelected(int position) {
        }

        /**
         * A null bitmap removes the frame and shows the default transparent options. Otherwise the
         * bitmap becomes the overlay, paired with a black background of the same size that clips
         * the photo.
         */
        @Override
        public void onFrameChanged(int position, Bitmap bitmap) {
            if (bitmap == null) {
                setFrameBitmaps(position, null, null);
                updateTransparentOptions(true);
                return;
            }

            setFrameBitmaps(position, bitmap, createBlackBackground(bitmap));
            updateTransparentOptions(false);
        }

        @Override
        public void onPatternCleared() {
        }

        @Override
        public void onPatternLoaded(Bitmap loadedBitmap) {
        }
    }
}
