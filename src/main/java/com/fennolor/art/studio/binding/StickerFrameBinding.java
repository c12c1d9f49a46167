/*
 * Binds a layout with a RecyclerView and an empty-state RelativeLayout holding a Lottie animation,
 * and passes them to FragmentBindingBase. The four-slot view array puts the root RelativeLayout at
 * 0 and the id-mapped views at 1 to 3. After the root's tag is cleared and the root tag is set,
 * the constructor marks the binding dirty with bit 0x1, which executeBindings clears without
 * touching any view.
 */
package com.fennolor.art.studio.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import cas.flower.photo.frames.photo.editor.R;

import com.airbnb.lottie.LottieAnimationView;

public class StickerFrameBinding extends FragmentBindingBase {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.rcv_fragment_sticker_frame_pager, 1);
        sViewsWithIds.put(R.id.rlt_fragment_sticker_no_data, 2);
        sViewsWithIds.put(R.id.lav_fragment_sticker_frame_no_data, 3);
    }
    private final RelativeLayout root;

    public StickerFrameBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private StickerFrameBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passed in base parameter order, slot 3 then 1 then 2. Each cast must match the widget
        // type in that slot.
        super(bindingComponent, root, 0
            , (LottieAnimationView) bindings[3]
            , (RecyclerView) bindings[1]
            , (RelativeLayout) bindings[2]
            );
        this.root = (RelativeLayout) bindings[0];
        // The root was found by its tag, which is cleared once the view is held in the field.
        this.root.setTag(null);

        setRootTag(root);
        invalidateAll();
    }
    /**
     * The all-ones start value is replaced by 0x1 in invalidateAll during construction, so
     * hasPendingBindings reports dirty until executeBindings runs.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Only bit 0x1 is used, and any nonzero value counts as pending.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // The read is under the same lock as the writes in invalidateAll and executeBindings.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0x0L;
        }
    }
}
