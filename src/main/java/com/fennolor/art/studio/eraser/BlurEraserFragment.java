/*
 * Runs the photo eraser screen: a DrawView shows the source bitmap, and two tabs swap either a
 * CutEraserFragment (brush size, hardness, erase or restore, undo) or a BlurSizeFragment (blur
 * level) into the content frame. Brush size and hardness are kept in the "setting"
 * SharedPreferences, and while a slider moves, a preview bitmap of the brush is shown over the
 * canvas. setBitmap must be called before the view is created, because onCreateView scales that
 * bitmap and builds the DrawView from it. The finished bitmap leaves through
 * EraserCallback.onSave, and closing goes through onClose.
 */
package com.fennolor.art.studio.eraser;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;

import cas.flower.photo.frames.photo.editor.R;

public class BlurEraserFragment extends Fragment {

    private ImageButton btnSave;
    private ImageButton btnBack;
    private LinearLayout btnToggle;

    /**
     * Brush preview image, added on top of the canvas while a size or hardness slider moves and
     * removed when tracking stops or the tab changes.
     */
    private ImageView copedImage;

    /**
     * Parent of both the DrawView and the preview image; the child added last is drawn on top.
     */
    private RelativeLayout container;

    private DrawView drawView;

    FrameLayout contentFrame;
    private CutEraserFragment eraserFragment;
    TabLayout tabLayout;
    BlurSizeFragment.BlurListener blurListener;
    private TextView headerText;

    /**
     * Supplied by setBitmap, then replaced in onCreateView by a copy scaled to the screen width.
     */
    private Bitmap sourceBitmap;
    private Bitmap blurredBitmap;

    /**
     * Taken from the container in onCreateView, so getSetting and saveSetting work only from that
     * point on.
     */
    private Context context;
    private CutEraserFragment.CutEraserListener eraserListener;
    private BlurSizeFragment blurFragment;
    private EraserCallback callback;

    private View rootView;

    /**
     * createListeners has to run before setupTabs, because setupTabs hands eraserListener and
     * blurListener to the child fragments, which would otherwise get null.
     */
    private void initViews() {
        headerText = rootView.findViewById(R.id.textView_header);
        contentFrame = rootView.findViewById(R.id.content);
        btnBack = rootView.findViewById(R.id.btnBack);
        btnSave = rootView.findViewById(R.id.btnSave);
        container = rootView.findViewById(R.id.linear);
        copedImage = rootView.findViewById(R.id.copedImage);
        tabLayout = rootView.findViewById(R.id.tablayout_cut);
        btnToggle = rootView.findViewById(R.id.btn_toggle);
        
        createListeners();
        setupTabs(tabLayout);

        // Waits for the first layout so the heights of the content frame, tabs and header are
        // known, then removes itself so the fit runs once.
        contentFrame.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            contentFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            contentFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        // By this point scaleBitmaps has already made the bitmap as wide as the
                        // screen, so only its height can overflow.
                        int screenwidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                        int screenheight = getActivity().getWindowManager().getDefaultDisplay().getHeight() - contentFrame.getHeight() - tabLayout.getHeight() - headerText.getHeight();
                        int imgHeight = sourceBitmap.getHeight();
                        // Example: screen 1080x1920 and bars totalling 600 leave 1320; a 1500 px
                        // tall image gets scale 0.88 and is shifted right by (1080 - 950.4) / 2 =
                        // 64.8 to centre it.
                        if (imgHeight > screenheight) {
                            float scale = screenheight / (float) imgHeight;
                            drawView.setScale(scale);
                            drawView.setTranslate((screenwidth - sourceBitmap.getWidth() * scale) / 2);
                        } else{
                            // An image that fits is not scaled and is only pushed down to sit
                            // centred vertically.
                            drawView.setTopOffset(computeTopOffset());
                        }
                    }
                });
    }

    public static BlurEraserFragment newInstance(String string) {
        BlurEraserFragment f = new BlurEraserFragment();
        Bundle bundle = new Bundle();
        bundle.putString("mode", string);
        f.setArguments(bundle);
        return f;
    }

    private void removeView(View view) {
        container.removeView(view);

    }

    /**
     * Mode 0 writes "size" and any other mode writes "hardness", the same keys that getSetting
     * reads; apply stores the value asynchronously.
     */
    private void saveSetting(int mode, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
        if (mode == 0) {
            editor.putInt("size", value);
        } else {
            editor.putInt("hardness", value);
        }
        editor.apply();
    }

    private void setupTabs(TabLayout tabLayout) {
        // The eraser panel starts from the stored size and hardness, so slider positions survive
        // between sessions.
        eraserFragment = CutEraserFragment.newInstance(getSetting(0), getSetting(1));
        eraserFragment.setListener(eraserListener);
        blurFragment = new BlurSizeFragment();
        blurFragment.setSize(100);
        blurFragment.setListener(blurListener);

        TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    // Going back to the eraser tab always returns the canvas to erase mode rather
                    // than restore.
                    drawView.setRestore(false);
                    showFragment(eraserFragment);
                } else {
                    showFragment(blurFragment);
                    ignoreStroke = true;
                    ignoreBlur = true;
                }

                // Any tab change hides a preview that is still showing.
                removeCopedImage();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };

        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        // Shows the eraser panel at start-up, since no tab-selected event fires for the first tab.
        showFragment(eraserFragment);
    }

    /**
     * The preview is removed and added again so that it always ends up as the container's last
     * child, above the DrawView. Mode 0 draws a size circle and any other mode draws a hardness
     * sample.
     */
    private void updateBrushPreview(int mode, int progress) {
        Bitmap bitmap;
        removeView(copedImage);
        if (mode == 0) {
            bitmap = createSizeBitmap(progress);
        } else {
            bitmap = createBrushBitmap(progress);
        }

        copedImage.setImageBitmap(bitmap);
        addView(copedImage);
    }

    private void addView(View view) {
        container.addView(view);
    }

    private void removeCopedImage() {
        for (int i = 0; i < container.getChildCount(); i++) {
            View childAt = container.getChildAt(i);
            if (childAt == copedImage) {
                removeView(copedImage);
            }
        }
    }

    /**
     * Returns half of the height left over once the tabs, content frame, header and bitmap are
     * taken out. Example: 1920 - 150 - 300 - 150 - 1000 = 320, giving 160; integer division drops
     * any half pixel.
     */
    private float computeTopOffset() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int winHeight = (displaymetrics.heightPixels - tabLayout.getHeight() - contentFrame.getHeight() - rootView.findViewById(R.id.pip_header_cut).getHeight() - sourceBitmap.getHeight()) / 2;

        return winHeight;
    }

    /**
     * A stroke at alpha 0 with DST_IN clears the destination under it. The blur mask fades the
     * stroke's edge so the cut is soft. Hardness of 100 or more gives a hard edge.
     * The radius is width * (100 - hardness) * 1.8 / 200, so width 50 and hardness 60 give 18.
     */
    private Paint createBrushPaint(int hardness) {
        // The stroke width comes from the stored size, not from a parameter, so the size must be
        // saved before this is called.
        int brushWidth = getSetting(0);
        Paint brushPaint = new Paint();
        brushPaint.setAlpha(0);
        brushPaint.setAntiAlias(true);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setStrokeWidth(brushWidth);
        brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        if (hardness >= 100) {
            brushPaint.setMaskFilter(null);
        } else if (hardness <= 0) {
            // Treated as hardness 0: the radius is width * 0.9, so width 50 gives 45.
            brushPaint.setMaskFilter(new BlurMaskFilter(((float) brushWidth) * 1.8F / 2.0F, BlurMaskFilter.Blur.NORMAL));
        } else {
            brushPaint.setMaskFilter(new BlurMaskFilter((float) (brushWidth * (100 - hardness)) * 1.8F / 200.0F, BlurMaskFilter.Blur.NORMAL));
        }

        return brushPaint;
    }

    /**
     * eraserFragment must already exist from setupTabs. It becomes the DrawView's undo-state
     * listener and in turn receives the DrawView's undo/redo listener, wiring the two both ways.
     */
    private void createDrawView() {
        this.drawView = new DrawView(getContext(), sourceBitmap, true);
        this.drawView.setOnUndoStateListener(this.eraserFragment);
        this.drawView.setStrokeWidth(getSetting(0));
        this.drawView.setHardness(getSetting(1));
        this.eraserFragment.setUndoRedoListener(this.drawView.getUndoRedoListener());
        this.addView(this.drawView);
    }

    /**
     * Scales the source to the screen width while keeping its aspect ratio, then builds the
     * DrawView from the scaled copy. Example: 2000x1500 on a 1080 wide screen gives 1080 / 1.333 =
     * 810 rows.
     */
    private void scaleBitmaps() {
        int width = this.sourceBitmap.getWidth();
        int height = this.sourceBitmap.getHeight();
        double scaleX = width;
        double scaleY = height;
        int screenWidth = this.getActivity().getWindowManager().getDefaultDisplay().getWidth();
        double newHeight = screenWidth / (scaleX / scaleY);
        this.sourceBitmap = Bitmap.createScaledBitmap(this.sourceBitmap, screenWidth, (int) newHeight, false);
        if (this.blurredBitmap != null) {
            width = this.blurredBitmap.getWidth();
            height = this.blurredBitmap.getHeight();
            scaleX = width;
            scaleY = height;
            screenWidth = this.getActivity().getWindowManager().getDefaultDisplay().getWidth();
            newHeight = screenWidth / (scaleX / scaleY);
            this.blurredBitmap = Bitmap.createScaledBitmap(this.blurredBitmap, screenWidth, (int) newHeight, false);
        }
        this.createDrawView();
    }

    /**
     * Both the size and the hardness default to 50 when nothing has been stored yet.
     */
    private int getSetting(int mode) {
        SharedPreferences st = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        int size;
        if (mode == 0) {
            //size
            size = st.getInt("size", 50);
        } else {
            //blur
            size = st.getInt("hardness", 50);
        }
        return size;
    }

    private void setupClickListeners() {
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap resultBitmap = drawView.getResultBitmap();
                callback.onSave(resultBitmap);

            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    // Back reports onClose(false), while notifyClose reports onClose(true).
                    callback.onClose(false);
                }
            }
        });

        btnToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // switch the draw view between its two modes and broadcast the new state
                Intent i = new Intent("toggle-broadcastintent");
                i.setAction("toggle-broadcastintent");
                // The canvas alternates between modes 1 and 2. The broadcast carries isToggle true
                // when mode 2 is entered, and it is sent only when a host activity was captured.
                if (drawView.getMode() == 1) {
                    drawView.setMode(2);
                    i.putExtra("isToggle", true);
                } else {
                    drawView.setMode(1);
                    i.putExtra("isToggle", false);
                }
                if(hostActivity != null) {
                    LocalBroadcastManager.getInstance(hostActivity).sendBroadcast(i);
                }
            }
        });

    }

    /**
     * Slider changes update the DrawView, persist the value and redraw the preview; a
     * tracking-stopped event removes the preview again.
     */
    private void createListeners() {

        eraserListener = new CutEraserFragment.CutEraserListener() {
            @Override
            public void onHardnessTrackingStopped() {
                removeView(copedImage);
            }

            @Override
            public void onSizeTrackingStopped() {
                removeView(copedImage);
            }

            @Override
            public void onRedrawSelected() {
                // Restore true switches strokes to redrawing removed pixels, and onEraseSelected
                // sets it back to erasing.
                drawView.setRestore(true);
            }

            @Override
            public void setEraseEnabled(boolean flag) {
                drawView.setEraseEnabled(flag);
            }

            @Override
            public void onHardnessChanged(int progress) {
                if (!ignoreBlur) {
                    drawView.setHardness(progress);
                    saveSetting(1, progress);
                    updateBrushPreview(1, progress);
                } else {
                    ignoreBlur = false;
                }
            }

            @Override
            public void onEraseSelected() {
                drawView.setRestore(false);
            }

            @Override
            public void onSizeChanged(int size) {
                // Only the first size event after the blur tab is shown is dropped, since the flag
                // clears itself here.
                if (!ignoreStroke){
                    drawView.setStrokeWidth(size);
                    saveSetting(0, size);
                    updateBrushPreview(0, size);
                } else {
                    ignoreStroke = false;
                }
            }

            @Override
            public void attachView(CutEraserView view) {

            }
        };

        // Blur progress goes to the DrawView unchanged and is not persisted.
        blurListener = new BlurSizeFragment.BlurListener() {
            @Override
            public void onBlurChanged(int progress) {
                drawView.setBlurLevel(progress);
            }
        };
    }

    /**
     * Uses the activity's fragment manager and replaces whatever occupies R.id.content, so only
     * one panel is shown at a time.
     */
    public void showFragment(Fragment newFragment){
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content, newFragment, "fragmentBlur");

        transaction.commit();
    }

    /**
     * Captured in onAttach or onCreate and used as the context for the toggle broadcast.
     */
    private FragmentActivity hostActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(hostActivity == null)
            hostActivity = getActivity();
    }

    public void notifyClose() {
        if (callback != null) {
            callback.onClose(true);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            getArguments().getString("mode", "null");
        }
        if (hostActivity == null)
            hostActivity = getActivity();
    }

    public void setBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
    }

    public void setCallback(EraserCallback callback) {
        this.callback = callback;
    }

    // set when the blur tab is shown, so that the next size and hardness callbacks are skipped once
    boolean ignoreStroke = false;
    boolean ignoreBlur = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: the context is needed by the settings reads in initViews, initViews
        // creates eraserFragment, which createDrawView needs, and scaleBitmaps creates drawView
        // before the layout callback uses it.
        rootView = inflater.inflate(R.layout.fragment_blur_eraser_new, container, false);
        context = container.getContext();
        initViews();
        setupClickListeners();
        scaleBitmaps();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the callback and root view, and frees the DrawView's bitmaps when the fragment
        // leaves its activity.
        callback = null;
        rootView = null;
        drawView.recycle();
    }

     /**
      * Maps progress to hardness as progress / 2 + 50, where a half below 1 becomes 4. Example:
      * progress 60 gives 80 and progress 0 gives 54. The preview is twice the stored size across,
      * and the circle radius shrinks by (100 - hardness) per mille: size 50 and hardness 80 give a
      * 100 px bitmap with radius 49.
      */
     public Bitmap createBrushBitmap(int progress) {
        int percent = progress / 2;
        int hardness = (percent >= 1 ? percent : 4) + 50;
        float scale = (100 - hardness) * 0.001f;
        int width = getSetting(0) * 2;
        int circleRadius = width / 2;
        float strokeRadius = circleRadius - (scale * circleRadius);
        Bitmap fillCircle = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(fillCircle);
        Paint paint = new Paint();
        paint.setStrokeWidth(1.0f);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(circleRadius, circleRadius, strokeRadius, paint);
        Bitmap output = Bitmap.createBitmap(fillCircle.getWidth(), fillCircle.getHeight(), fillCircle.getConfig());
        canvas = new Canvas(output);
        Path mPath = new Path();
        mPath.addCircle(circleRadius, circleRadius, strokeRadius, Path.Direction.CW);
        canvas.drawBitmap(fillCircle, 0, 0, null);
        // The DST_IN stroke along the circle's outline softens its edge to match the brush
        // hardness.
        canvas.drawPath(mPath, this.createBrushPaint(hardness));
        // Stores hardness back as (hardness - 50) * 2, which overwrites the raw value saved by
        // onHardnessChanged: progress 61 is stored as 60, and progress 0 as 8.
        this.saveSetting(1, (hardness - 50) * 2);
        return output;
    }

    /**
     * Progress below 5 is raised to 5. The circle's diameter equals the progress inside a bitmap
     * 10 px wider, leaving a 5 px margin, and the clamped value overwrites the size saved by
     * onSizeChanged.
     */
    public Bitmap createSizeBitmap(int progress) {
        if (progress < 5) {
            progress = 5;
        }

        int size = progress;
        int width = progress + 10;
        Bitmap output = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setStrokeWidth(5.0f);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle((float) output.getWidth() / 2.0f, (float) output.getHeight() / 2.0f, (float) size / 2.0f, paint);
        this.saveSetting(0, size);
        return output;
    }

    public interface EraserCallback {
        void onSave(Bitmap bitmap);

        void onClose(boolean doAction);
    }
}
