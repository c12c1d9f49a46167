/*
 * Builds a filtered preview of a source bitmap by drawing an overlay or fixed filter layer and
 * then a texture layer onto a mutable copy, and runs the panels that choose those layers. Taps in
 * the two horizontal selector lists write indices into effectParams, then commitParams or
 * applyAndRefresh start a ProcessTask. That task copies sourceBitmap into previewBitmap, calls
 * blendBitmaps and drawTexture, and hands the result to resultCallback. savedParams holds a
 * snapshot taken when a mode button is pressed, so cancel or back can restore it. setSourceBitmap
 * and setResultCallback must be called before any processing starts.
 */
package com.fennolor.art.studio.filter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.adapter.SelectorAdapter;
import com.fennolor.art.studio.effect.EffectParams;
import com.fennolor.art.studio.effect.EffectResources;
import com.fennolor.art.studio.task.BaseAsyncTask;
import com.fennolor.art.studio.util.AppUtils;

public class EffectFragment extends Fragment {

    /**
     * Both paints are static and are rebuilt by initPaints on every onActivityCreated, so all
     * instances share the most recent pair.
     */
    public static Paint grayPaint;
    public static Paint sepiaPaint;
    /**
     * Static flag shared by all instances; when it is true, every onCreate calls
     * EffectResources.cleanup before anything else runs.
     */
    static boolean needsCleanup;
    SelectorAdapter overlayAdapter;
    public EffectParams effectParams;
    /**
     * Snapshot of effectParams taken by onModeClicked and confirmSelection; revertChanges copies
     * it back to undo edits made since then.
     */
    EffectParams savedParams;
    BitmapCallback resultCallback;
    SelectorAdapter textureAdapter;
    Activity activity;
    Context context;
    private Animation slideInLeft;
    private Animation slideOutLeft;
    private Animation slideInRight;
    private Animation slideOutRight;
    /**
     * Filled lazily by updateLabel with exactly two entries: index 0 is the light button and index
     * 1 is the texture button.
     */
    Button[] modeButtons;
    /**
     * Starts at 0, so onActivityCreated opens on flipper child 0 with the light button's label.
     */
    int currentMode;
    ViewFlipper controlFlipper;
    TextView labelView;
    private ViewSwitcher viewSwitcher;
    /**
     * Stays true until the end of onActivityCreated; while it is true, showPanel does not report
     * to filterListener, so the first panel shown during setup is not sent as a mode change.
     */
    private boolean initialized;
    private int itemSize;
    private boolean showNavigation;
    private boolean isPreviewEnabled;
    private Button styleButton;
    private RelativeLayout filterContainer;
    /**
     * Toggled by the style button and passed to blendBitmaps: false scales the overlay uniformly
     * to cover the image, true stretches it on each axis.
     */
    private boolean fitToScreen;
    EffectResources.ResultCallback editCallback;
    EffectResources.ReadyCallback readyListener;
    EffectResources.LoadCallback loadListener;
    public ProgressDialog progressDialog;
    private boolean useFilterResource;
    private int resourceId;
    /**
     * Only read, never drawn into; each run copies it into previewBitmap, and its width and height
     * drive the rotation checks in the bitmap loaders.
     */
    private Bitmap sourceBitmap;
    Bitmap tempBitmap;
    boolean isProcessing;
    /**
     * Mutable working bitmap reused across runs and handed to resultCallback; setSourceBitmap
     * clears it so the next run allocates a copy at the new size.
     */
    Bitmap previewBitmap;
    int imageWidth;
    int imageHeight;
    /**
     * Shared by every blendBitmaps call: the alpha set by the seek bar persists across runs, while
     * the transfer mode is replaced on each call.
     */
    private Paint effectPaint;
    FilterSettings.FilterListener filterListener;
    ProcessTask processTask;
    /**
     * True until the light button is first pressed; that first press forces overlayIndex to 1.
     */
    private boolean firstLightPress;

    public EffectFragment() {
        savedParams = new EffectParams();
        currentMode = 0;
        initialized = true;
        itemSize = 1000;
        effectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        firstLightPress = true;
    }

    /**
     * The index must be 0 or 1 because modeButtons has two entries; a negative index only ensures
     * the buttons are looked up, and leaves the label unchanged.
     */
    private void updateLabel(int i) {
        if (modeButtons == null) {
            modeButtons = new Button[2];
            modeButtons[0] = (Button) getView().findViewById(R.id.button_light);
            modeButtons[1] = (Button) getView().findViewById(R.id.button_texture);
        }
        if (i >= 0) {
            labelView.setText(modeButtons[i].getText());
        }
    }

    /**
     * Does nothing when the live and saved params already match, so cancelling without changes
     * starts no new render; otherwise both adapters are re-synced and a render runs.
     */
    private void revertChanges() {
        if (effectParams.differsFrom(savedParams)) {
            effectParams.copyFrom(savedParams);
            textureAdapter.setSelectedPosition(effectParams.textureIndex);
            overlayAdapter.setSelectedPosition(effectParams.overlayIndex);
            startProcessing();
        }
    }

    /**
     * Reads effectParams for the initial selections, so it must run after onActivityCreated has
     * resolved effectParams, and after the view exists, because it looks up both RecyclerViews.
     */
    private void setupAdapters() {
        textureAdapter = new SelectorAdapter(
                EffectResources.textureThumbs,
                new EffectFragment.TextureClickListener(),
                R.color.white_fa,
                R.color.red_main,
                itemSize,
                EffectResources.isAllUnlocked(activity));


        textureAdapter.setSelectListener(new EffectFragment.TextureSelectListener());
        overlayAdapter = new SelectorAdapter(
                EffectResources.overlayThumbs,
                new EffectFragment.OverlayClickListener(),
                R.color.white_fa,
                R.color.red_main,
                itemSize,
                EffectResources.isAllUnlocked(activity));

        overlayAdapter.setSelectListener(new EffectFragment.OverlaySelectListener());
        RecyclerView textureRecyclerView = (RecyclerView) getView()
                .findViewById(R.id.texture_RecyclerView);
        LinearLayoutManager textureLayoutManager = new LinearLayoutManager(context);
        textureLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        textureRecyclerView.setLayoutManager(textureLayoutManager);
        textureRecyclerView.setAdapter(textureAdapter);
        textureRecyclerView.setItemAnimator(new DefaultItemAnimator());

        RecyclerView overlayRecyclerView = (RecyclerView) getView()
                .findViewById(R.id.overlay_RecyclerView);
        LinearLayoutManager overlayLayoutManager = new LinearLayoutManager(context);
        overlayLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        overlayRecyclerView.setLayoutManager(overlayLayoutManager);
        overlayRecyclerView.setAdapter(overlayAdapter);
        overlayRecyclerView.setItemAnimator(new DefaultItemAnimator());
        textureAdapter.setSelectedPosition(effectParams.textureIndex);
        overlayAdapter.setSelectedPosition(effectParams.overlayIndex);
    }

    /**
     * The sepia paint uses a fixed 4x5 colour matrix whose fourth row passes alpha through
     * unchanged; the gray paint removes all colour through setSaturation(0).
     */
    public static void initPaints() {
        sepiaPaint = new Paint();
        ColorMatrix sepiaMatrix = new ColorMatrix();
        sepiaMatrix.set(new float[]{0.393F, 0.769F, 0.189F, 0.0F, 0.0F, 0.349F, 0.686F, 0.168F, 0.0F, 0.0F, 0.272F, 0.534F, 0.131F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F});
        ColorMatrixColorFilter sepiaFilter = new ColorMatrixColorFilter(sepiaMatrix);
        sepiaPaint.setColorFilter(sepiaFilter);
        grayPaint = new Paint();
        ColorMatrix grayMatrix = new ColorMatrix();
        grayMatrix.setSaturation(0.0F);
        ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(grayMatrix);
        grayPaint.setColorFilter(grayFilter);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        // effectParams is resolved from saved state first, then fragment arguments, then fresh
        // defaults, both Parcelables being stored under the same key that onSaveInstanceState
        // writes.
        super.onActivityCreated(bundle);
        if (bundle != null) {
            effectParams = bundle.getParcelable(getString(R.string.effect_parameter_bundle_name));
        } else if (getArguments() != null) {
            effectParams = getArguments().getParcelable(getString(R.string.effect_parameter_bundle_name));
        }
        if (effectParams == null) {
            effectParams = new EffectParams();
        }
        context = getActivity();
        activity = getActivity();
        initPaints();
        setupAdapters();
        viewSwitcher = (ViewSwitcher) getView().findViewById(R.id.viewswitcher);
        controlFlipper = (ViewFlipper) getView().findViewById(R.id.control_container);
        slideInLeft = AnimationUtils.loadAnimation(activity, R.anim.slide_in_left);
        slideOutLeft = AnimationUtils.loadAnimation(activity, R.anim.slide_out_left);
        slideInRight = AnimationUtils.loadAnimation(activity, R.anim.slide_in_right);
        slideOutRight = AnimationUtils.loadAnimation(activity, R.anim.slide_out_right);
        labelView = (TextView) getView().findViewById(R.id.lib_current_adjustmen_label);
        // showPanel switches viewSwitcher to child 0, and the next line switches it back to 1, so
        // the fragment opens with the control panel hidden while the flipper and label are already
        // set for mode 0.
        showPanel(currentMode);
        viewSwitcher.setDisplayedChild(1);
        updateLabel(currentMode);
        // Ready and load listeners are notified only after widgets, adapters and the panel are set
        // up, so they can call into the fragment right away.
        if (readyListener != null) {
            readyListener.onReady();
        }
        if (loadListener != null) {
            loadListener.onLoaded();
        }
        // From here on, showPanel reports each mode change to filterListener.
        initialized = false;
    }

    /**
     * A null bitmap throws here. The cached size feeds the portrait or landscape checks in
     * loadFilterBitmap and loadOverlayBitmap.
     */
    public void setSourceBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
        imageWidth = sourceBitmap.getWidth();
        imageHeight = sourceBitmap.getHeight();
        previewBitmap = null;
    }

    /**
     * Also recycles tempBitmap if present, so any earlier reference to it must not be used
     * afterwards.
     */
    public void replaceSourceBitmap(Bitmap bitmap) {
        setSourceBitmap(bitmap);
        if (this.tempBitmap != null && !this.tempBitmap.isRecycled()) {
            this.tempBitmap.recycle();
        }
        tempBitmap = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Takes the activity from getActivity() rather than the parameter; both fields point to
        // the same host.
        context = getActivity();
        this.activity = getActivity();
    }

    public void setResultCallback(BitmapCallback bitmapCallback) {
        resultCallback = bitmapCallback;
    }

    /**
     * When true, processing and texture drawing run even while the fragment is not added, such as
     * a detached preview.
     */
    public void setPreviewEnabled(boolean flag) {
        isPreviewEnabled = flag;
    }

    public void setFilterListener(FilterSettings.FilterListener filterListener) {
        this.filterListener = filterListener;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (needsCleanup) {
            EffectResources.cleanup(getActivity());
        }
        progressDialog = null;
    }

    /**
     * When useFilter is true, applyEffects loads filterResourceId through loadFilterBitmap instead
     * of the overlay chosen in the list.
     */
    public void setResourceFilter(boolean useFilter, int filterResourceId) {
        useFilterResource = useFilter;
        resourceId = filterResourceId;
    }

    public void setSettingListener(FilterSettings.SettingListener settingListener) {
    }

    /**
     * Copies into the existing effectParams, so it needs onActivityCreated or attachActivity to
     * have run first, then syncs the lists and re-renders.
     */
    public void applyEffectParams(EffectParams effectParams) {
        this.effectParams.copyFrom(effectParams);
        applyAndRefresh();
    }

    /**
     * Null checks let this run before setupAdapters has created the adapters.
     */
    void refreshAdapters() {
        if (textureAdapter != null) {
            textureAdapter.setSelectedPosition(effectParams.textureIndex);
        }
        if (overlayAdapter != null) {
            overlayAdapter.setSelectedPosition(effectParams.overlayIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle) {
        // showNavigation and fitToScreen are read here, so setNavigationVisible must be called
        // before the view is created for it to take effect.
        View view = layoutInflater.inflate(R.layout.horizontal_fragment_filter, container,
                false);

        LinearLayout navigationLayout = (LinearLayout) view.findViewById(R.id.ll_fragment_effect_navigation);
        if (showNavigation) {
            navigationLayout.setVisibility(View.VISIBLE);
        } else {
            navigationLayout.setVisibility(View.GONE);
        }

        styleButton = view.findViewById(R.id.btn_filter_change_style);
        filterContainer = view.findViewById(R.id.rlt_filter_change_style);
        SeekBar seekBar = view.findViewById(R.id.skb_filter_transparent);
        AppUtils.tintSeekBar(activity, seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Alpha is applied only when the drag ends, so one drag starts a single render instead
            // of one per progress step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The progress goes straight to Paint.setAlpha, which works on 0 to 255.
                int progress = seekBar.getProgress();
                setEffectAlpha(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        if (fitToScreen) {
            styleButton.setText("Fit");
        } else {
            styleButton.setText("Scale");
        }

        return view;
    }

    /**
     * Maps a mode to a flipper child: 0 to 3 map to themselves and 4 to 12 all share child 4.
     * Moving to a higher child slides in from the right, and moving to a lower one slides in from
     * the left; for example, mode 3 while child 0 shows slides in from the right. When the target
     * child is already shown, only the label changes. Modes 2 and 3 reuse the labels of buttons 0
     * and 1.
     */
    void showPanel(int i) {
        if (!initialized && filterListener != null) {
            filterListener.onModeChanged(i);
        }
        // The control panel is always brought forward first, even when the flipper child does not
        // change.
        viewSwitcher.setDisplayedChild(0);
        int displayedChild = controlFlipper.getDisplayedChild();
        if (i == 0) {
            updateLabel(0);
            if (displayedChild != 0) {
                controlFlipper.setInAnimation(slideInLeft);
                controlFlipper.setOutAnimation(slideOutRight);
                controlFlipper.setDisplayedChild(0);
            } else {
                return;
            }
        }
        if (i == 1) {
            updateLabel(1);
            if (displayedChild != 1) {
                if (displayedChild == 0) {
                    controlFlipper.setInAnimation(slideInRight);
                    controlFlipper.setOutAnimation(slideOutLeft);
                } else {
                    controlFlipper.setInAnimation(slideInLeft);
                    controlFlipper.setOutAnimation(slideOutRight);
                }
                controlFlipper.setDisplayedChild(1);
            } else {
                return;
            }
        }
        if (i == 2) {
            updateLabel(0);
            if (displayedChild != 2) {
                if (displayedChild == 3 || displayedChild == 4) {
                    controlFlipper.setInAnimation(slideInLeft);
                    controlFlipper.setOutAnimation(slideOutRight);
                } else {
                    controlFlipper.setInAnimation(slideInRight);
                    controlFlipper.setOutAnimation(slideOutLeft);
                }
                controlFlipper.setDisplayedChild(2);
            } else {
                return;
            }
        }
        if (i == 3) {
            updateLabel(1);
            if (displayedChild != 3) {
                if (displayedChild == 4) {
                    controlFlipper.setInAnimation(slideInLeft);
                    controlFlipper.setOutAnimation(slideOutRight);
                } else {
                    controlFlipper.setInAnimation(slideInRight);
                    controlFlipper.setOutAnimation(slideOutLeft);
                }
                controlFlipper.setDisplayedChild(3);
            } else {
                return;
            }
        }
        if (i == 4 || i == 6 || i == 7 || i == 5 || i == 8 || i == 9 || i == 10 || i == 11 || i == 12) {
            updateLabel(i);
            if (displayedChild != 4) {
                controlFlipper.setInAnimation(slideInRight);
                controlFlipper.setOutAnimation(slideOutLeft);
                controlFlipper.setDisplayedChild(4);
            }
        }
    }

    /**
     * The alpha stays on effectPaint, so it applies to every later overlay blend, not only to the
     * current one.
     */
    public void setEffectAlpha(int i) {
        effectPaint.setAlpha(i);
        applyAndRefresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void setNavigationVisible(boolean flag) {
        showNavigation = flag;
    }

    void notifyEditCallback() {
        if (editCallback != null) {
            editCallback.onLockedItemClicked();
        }
    }

    /**
     * Returns false when the control panel is not showing, so the caller handles back itself;
     * otherwise edits are reverted, the panel is hidden, and the press is consumed.
     */
    public boolean handleBack() {
        if (viewSwitcher.getDisplayedChild() != 0) {
            return false;
        }
        revertChanges();
        viewSwitcher.setDisplayedChild(1);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissed here so the progress dialog does not stay on screen while the fragment is
        // paused.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putParcelable(this.getString(R.string.effect_parameter_bundle_name), this.effectParams);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Takes indices from the adapters' current selections, so the params match what is highlighted
     * even if a select callback was skipped.
     */
    void commitParams() {
        effectParams.textureIndex = textureAdapter.getSelectedPosition();
        effectParams.overlayIndex = overlayAdapter.getSelectedPosition();
        startProcessing();
    }

    @SuppressLint({"NewApi"})
    public void blendBitmaps(Bitmap overlayBitmap, Bitmap backgroundBitmap, int mode, boolean isFit) {
        effectPaint.setFilterBitmap(true);
        PorterDuff.Mode blendMode = PorterDuff.Mode.SCREEN;
        if (mode == 0) {
            blendMode = PorterDuff.Mode.OVERLAY;
        }

        PorterDuffXfermode xfermode = new PorterDuffXfermode(blendMode);
        if (mode == 2) {
            xfermode = null;
        }
        effectPaint.setXfermode(xfermode);
        Matrix matrix = new Matrix();
        float scaleX = (float) backgroundBitmap.getWidth() / (float) overlayBitmap.getWidth();
        float scaleY = (float) backgroundBitmap.getHeight() / (float) overlayBitmap.getHeight();
        matrix.reset();
        Canvas canvas = new Canvas(backgroundBitmap);
        // Example: a 500x1000 overlay on a 1000x1000 image gives scaleX 2 and scaleY 1. Without
        // fit, both axes scale by 2 to 1000x2000 and the lower half is clipped; with fit, it is
        // stretched to 1000x1000.
        if (!isFit) {
            float maxScale = Math.max(scaleX, scaleY);
            matrix.postScale(maxScale, maxScale);
        } else {
            matrix.postScale(scaleX, scaleY);
        }
        canvas.drawBitmap(overlayBitmap, matrix, effectPaint);
    }

    public boolean handleBackPressed() {
        return handleBack();
    }

    /**
     * Only one task runs at a time; a call made while one is running is ignored rather than
     * queued, and exceptions thrown by execute are swallowed.
     */
    public void startProcessing() {
        if (processTask == null || processTask.getStatus() != BaseAsyncTask.TaskStatus.RUNNING) {
            processTask = new ProcessTask();
            try {
                processTask.execute(new Void[0]);
            } catch (Exception exception) {
            }
        }
    }

    /**
     * textureIndex 0 means no texture. OVERLAY blending is used only above API 10 and falls
     * back to MULTIPLY otherwise; any other entry uses SCREEN. The decoded texture is stretched to
     * the background on each axis and recycled after drawing.
     */
    @SuppressLint({"NewApi"})
    public void drawTexture(Bitmap backgroundBitmap, int textureIndex, boolean highResolution) {
        // Index 0 draws nothing, and nothing is drawn when the fragment is detached unless preview
        // is enabled.
        if (textureIndex != 0 && (isAdded() || isPreviewEnabled)) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            PorterDuff.Mode mode = PorterDuff.Mode.SCREEN;
            // The transfer mode comes from the texture's entry in textureBlendModes, with SCREEN
            // as the default.
            if (EffectResources.textureBlendModes[textureIndex] == EffectResources.multiplyBlend) {
                mode = PorterDuff.Mode.MULTIPLY;
            } else if (EffectResources.textureBlendModes[textureIndex] == EffectResources.overlayBlend && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                mode = PorterDuff.Mode.OVERLAY;
            } else if (EffectResources.textureBlendModes[textureIndex] == EffectResources.overlayBlend && Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                mode = PorterDuff.Mode.MULTIPLY;
            }

            PorterDuffXfermode xfermode = new PorterDuffXfermode(mode);
            paint.setXfermode(xfermode);
            Matrix matrix = new Matrix();
            Bitmap overlayBitmap;
            // The high-resolution path decodes from textureThumbs at full size; the other path
            // decodes from textures with inSampleSize 1 above the memory threshold, or 2 below it,
            // which halves each side and leaves a quarter of the pixels.
            if (highResolution) {
                overlayBitmap = BitmapFactory.decodeResource(activity.getResources(), EffectResources.textureThumbs[textureIndex]);
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                if (EffectResources.availableMemory() > 1.024E7D) {
                    options.inSampleSize = 1;
                } else {
                    options.inSampleSize = 2;
                }
                overlayBitmap = BitmapFactory.decodeResource(activity.getResources(), EffectResources.textures[textureIndex], options);
            }

            float scaleX = (float) backgroundBitmap.getWidth() / (float) overlayBitmap.getWidth();
            float scaleY = (float) backgroundBitmap.getHeight() / (float) overlayBitmap.getHeight();
            matrix.reset();
            Canvas canvas = new Canvas(backgroundBitmap);
            matrix.postScale(scaleX, scaleY);
            canvas.drawBitmap(overlayBitmap, matrix, paint);
            // The decoded texture belongs to this method and is recycled after drawing; the
            // identity check keeps the target bitmap from being recycled.
            if (overlayBitmap != null && backgroundBitmap != overlayBitmap) {
                overlayBitmap.recycle();
            }
        }
    }

    /**
     * Modes 2 and 3 map to the titles of buttons 0 and 1, and negative modes give "Effect".
     * modeButtons must already have been filled by updateLabel, and modes above 3 index past its
     * two entries.
     */
    public String getModeTitle(int i) {
        if (i >= 0) {
            if (i == 3) {
                i = 1;
            } else if (i == 2) {
                i = 0;
            }

            return modeButtons[i].getText().toString();
        }

        return "Effect";
    }

    Bitmap loadFilterBitmap(int filterResourceId) {
        // This drawable marks "no filter" and produces no layer, so applyEffects skips the blend.
        if (filterResourceId == R.drawable.no_pattern_frame) {
            return null;
        }
        // Same memory-based sampling as the texture path: inSampleSize 1 above the threshold, 2
        // below it.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        if (EffectResources.availableMemory() > 1.024E7D) {
            options.inSampleSize = 1;
        } else {
            options.inSampleSize = 2;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), filterResourceId, options);
        // Non-ARGB_8888 decodes are copied into ARGB_8888 and the original is recycled; the copy
        // is immutable, which is fine since it is only drawn from.
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            Bitmap argb8888Bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            if (argb8888Bitmap != bitmap) {
                bitmap.recycle();
            }
            bitmap = argb8888Bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rotate so the bitmap's orientation matches the source image
        if (imageHeight > imageWidth && height < width || imageHeight < imageWidth && height > width) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90.0F);
            Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (bitmap1 != bitmap) {
                bitmap.recycle();
            }
            bitmap = bitmap1;
        }

        return bitmap;
    }

    Bitmap loadOverlayBitmap(int overlayIndex) {
        // Returns null whenever the fragment is not added, even when preview is enabled, so
        // detached previews get no overlay layer.
        if (!isAdded()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        if (EffectResources.availableMemory() > 1.024E7D) {
            options.inSampleSize = 1;
        } else {
            options.inSampleSize = 2;
        }
        // Index 0 and out-of-range indices return null, which leaves the overlay layer out of the
        // render.
        if (overlayIndex > 0 && overlayIndex < EffectResources.overlays.length) {
            Bitmap texture = BitmapFactory.decodeResource(activity.getResources(), EffectResources.overlays[overlayIndex], options);
            if (texture.getConfig() != Bitmap.Config.ARGB_8888) {
                Bitmap argb8888Bitmap = texture.copy(Bitmap.Config.ARGB_8888, false);
                if (argb8888Bitmap != texture) {
                    texture.recycle();
                }
                texture = argb8888Bitmap;
            }
            int width = texture.getWidth();
            int height = texture.getHeight();
            if (imageHeight > imageWidth && height < width || imageHeight < imageWidth && height > width) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90.0F);
                Bitmap bitmap1 = Bitmap.createBitmap(texture, 0, 0, texture.getWidth(), texture.getHeight(), matrix, true);
                if (bitmap1 != texture) {
                    texture.recycle();
                }
                texture = bitmap1;
            }

            return texture;
        }

        return null;
    }

    /**
     * Replaces effectParams with fresh defaults, discarding any current selection.
     */
    public void attachActivity(Activity activity) {
        this.activity = activity;
        context = activity;
        effectParams = new EffectParams();
    }

    /**
     * Writes a static flag shared by all instances; the click listeners read it to decide whether
     * items past freeItemLimit are locked.
     */
    public void setShowHint(boolean flag) {
        EffectResources.allUnlocked = flag;
    }

    public void onModeClicked(int mode) {
        // Every button except cancel snapshots the params first, so cancel restores the state from
        // before the last other button, including a reset.
        if (mode != R.id.button_lib_cancel) {
            savedParams.copyFrom(effectParams);
        }

        if (mode == R.id.button_light) {
            filterContainer.setVisibility(View.VISIBLE);
            showPanel(2);
            // Only the first light press selects overlay 1 and renders it, so the panel opens with
            // a visible effect; later presses keep the current choice.
            if (firstLightPress) {
                effectParams.overlayIndex = 1;
                applyAndRefresh();
            }
            firstLightPress = false;
        } else if (mode == R.id.button_texture) {
            filterContainer.setVisibility(View.GONE);
            showPanel(3);
        } else if (mode == R.id.button_filter_reset) {
            resetParams();
        } else if (mode == R.id.button_lib_cancel) {
            revertChanges();
            viewSwitcher.setDisplayedChild(1);
        } else if (mode == R.id.button_lib_ok) {
            viewSwitcher.setDisplayedChild(1);
        } else if (mode == R.id.btn_filter_change_style) {
            // The button label shows the new state, and a re-render applies the new scaling.
            if (fitToScreen) {
                fitToScreen = false;
                styleButton.setText("Scale");
            } else {
                fitToScreen = true;
                styleButton.setText("Fit");
            }

            applyAndRefresh();
        }
    }

    /**
     * Same as the cancel button: undo edits since the last snapshot, then hide the control panel.
     */
    public void cancelSelection() {
        revertChanges();
        viewSwitcher.setDisplayedChild(1);
    }

    /**
     * Accepts the edits by making them the new snapshot, so a later cancel will not undo them.
     */
    public void confirmSelection() {
        savedParams.copyFrom(effectParams);
        viewSwitcher.setDisplayedChild(1);
    }

    void resetParams() {
        // Resets and renders the result; resetAndRefresh below resets only the params and the list
        // selections.
        effectParams.reset();
        applyAndRefresh();
    }

    void notifyChanged() {
    }

    void resetAndRefresh() {
        effectParams.reset();
        refreshAdapters();
        notifyChanged();
    }

    /**
     * The lists are synced before the render starts, so the highlighted items match the params the
     * task reads.
     */
    void applyAndRefresh() {
        notifyChanged();
        refreshAdapters();
        startProcessing();
    }

    /**
     * Position 2 maps to mode 2 (plain draw) and every other position to mode 1 (SCREEN in
     * blendBitmaps).
     */
    static int getBlendMode(int position) {
        return position == 2 ? 2 : 1;
    }

    public interface BitmapCallback {
        /**
         * Receives previewBitmap itself, which the next run draws over, so a caller that needs to
         * keep the bitmap must copy it.
         */
        void onBitmapReady(Bitmap bitmap);
    }

    class OverlayClickListener implements SelectorAdapter.ClickListener {
        @Override
        public void onClicked(int position) {
            // Items above freeItemLimit are locked unless allUnlocked is set; the limit itself is
            // free because the test is strict. A locked tap reports through editCallback and
            // changes nothing.
            if (!EffectResources.allUnlocked && position > overlayAdapter.freeItemLimit) {
                notifyEditCallback();
                return;
            }
            commitParams();
        }
    }

    class OverlaySelectListener implements SelectorAdapter.SelectListener {
        @Override
        public void onSelected(int i) {
            // Only records the index; rendering waits for the click listener's commitParams.
            effectParams.overlayIndex = i;
        }
    }

    class ProcessTask extends BaseAsyncTask<Void, Void, Void> {

        ProcessTask() {
            new Matrix();
            new Paint(Paint.FILTER_BITMAP_FLAG);
        }

        @Override
        protected void onPreExecute() {
            // The dialog is created once and reused across runs; failures while showing it are
            // swallowed so processing still goes ahead.
            isProcessing = true;
            try {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context);
                }
                progressDialog.show();
            } catch (Exception exception) {
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            // The attach check runs again after the copy, because the fragment can detach while
            // the source is being copied.
            if (isAdded() || isPreviewEnabled) {
                // The first run allocates a mutable ARGB_8888 copy; later runs reuse it by drawing
                // the source over the previous result.
                if (previewBitmap == null) {
                    previewBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                } else {
                    new Canvas(previewBitmap).drawBitmap(sourceBitmap, 0.0F, 0.0F, new Paint());
                }
                Canvas canvas = new Canvas(previewBitmap);
                canvas.drawBitmap(sourceBitmap, 0.0F, 0.0F, new Paint());
                if (isAdded() || isPreviewEnabled) {
                    applyEffects(previewBitmap);
                } else {
                    cancel(true);
                    isProcessing = false;
                }
            } else {
                isProcessing = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // resultCallback is called without a null check, so it must be set before processing
            // whenever the fragment is added or preview is enabled.
            isProcessing = false;
            try {
                progressDialog.dismiss();
            } catch (Exception exception) {
            }
            if (isAdded() || isPreviewEnabled) {
                resultCallback.onBitmapReady(previewBitmap);
            }

        }

        /**
         * Order matters: the filter or overlay layer is blended first, then the texture chosen by
         * textureIndex is drawn over it. The first layer comes from effectParams.overlayIndex
         * unless a fixed filter resource was set.
         */
        void applyEffects(Bitmap targetBitmap) {
            Bitmap bitmap;
            if (useFilterResource) {
                bitmap = EffectFragment.this.loadFilterBitmap(EffectFragment.this.resourceId);
            } else {
                bitmap = EffectFragment.this.loadOverlayBitmap(EffectFragment.this.effectParams.overlayIndex);
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                // The blend mode always comes from effectParams.overlayIndex, even when a fixed
                // filter resource supplies the layer.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    EffectFragment.this.blendBitmaps(bitmap, targetBitmap,
                            EffectFragment.getBlendMode(EffectFragment.this.effectParams.overlayIndex),
                            EffectFragment.this.fitToScreen);
                } else if (EffectFragment.getBlendMode(EffectFragment.this.overlayAdapter.getSelectedPosition())
                        != 0) {
                    EffectFragment.this.blendBitmaps(bitmap, targetBitmap,
                            EffectFragment.getBlendMode(EffectFragment.this.effectParams.overlayIndex),
                            EffectFragment.this.fitToScreen);
                }
            }

            // The texture is drawn at the sampled resolution, as the last layer on top of the
            // blended result.
            EffectFragment.this.drawTexture(targetBitmap, EffectFragment.this.effectParams.textureIndex, false);
            Canvas canvas = new Canvas(targetBitmap);
            canvas.drawBitmap(targetBitmap, 0.0F, 0.0F, new Paint());
        }
    }

    class TextureClickListener implements SelectorAdapter.ClickListener {
        @Override
        public void onClicked(int position) {
            // Same lock rule as the overlay list, checked against the texture adapter's
            // freeItemLimit.
            if (!EffectResources.allUnlocked && position > textureAdapter.freeItemLimit) {
                notifyEditCallback();
                return;
            }
            commitParams();
        }
    }

    class TextureSelectListener implements SelectorAdapter.SelectListener {
        @Override
        public void onSelected(int i) {
            // Records the tapped index only; commitParams in the click listener starts the render.
            effectParams.textureIndex = i;
        }
    }


}
