/*
 * Binds a layout of a FrameLayout bar with an ImageButton and TextView, a RecyclerView, an
 * empty-state RelativeLayout with a Lottie animation and a ProgressBar, and passes them all to
 * NotificationBindingBase. Views are collected into a nine-slot array, and the tags on the root
 * and content layout are cleared. Then invalidateAll sets the dirty bit and asks for a rebind.
 * executeBindings only clears that bit, so no view is written from data here.
 */
package com.fennolor.art.studio.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import cas.flower.photo.frames.photo.editor.R;

import com.airbnb.lottie.LottieAnimationView;

public class NotificationBinding extends NotificationBindingBase {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.tool_bar, 2);
        sViewsWithIds.put(R.id.menu_back, 3);
        sViewsWithIds.put(R.id.textView_header, 4);
        sViewsWithIds.put(R.id.rcv_social_list_notification, 5);
        sViewsWithIds.put(R.id.rlt_social_list_user_no_data, 6);
        sViewsWithIds.put(R.id.lav_social_list_user_no_data, 7);
        // Slots 2 to 8 come from these ids. Slot 0, the root, and slot 1, the content
        // RelativeLayout, have no entry and are filled from view tags.
        sViewsWithIds.put(R.id.pgb_notification, 8);
    }
    private final RelativeLayout root;

    public NotificationBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private NotificationBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Views are passed in the base constructor's parameter order, not slot order, so each cast
        // must match the widget at that slot or construction throws ClassCastException.
        super(bindingComponent, root, 0
            , (LottieAnimationView) bindings[7]
            , (ImageButton) bindings[3]
            , (ProgressBar) bindings[8]
            , (RecyclerView) bindings[5]
            , (RelativeLayout) bindings[1]
            , (RelativeLayout) bindings[6]
            , (TextView) bindings[4]
            , (FrameLayout) bindings[2]
            );
        this.root = (RelativeLayout) bindings[0];
        this.root.setTag(null);
        // Slot 1 was found by its tag rather than by id, and the tag is cleared once the view is
        // held.
        this.contentLayout.setTag(null);

        setRootTag(root);
        invalidateAll();
    }
    /**
     * The all-ones start value is replaced by 0x1 in invalidateAll during construction.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    @Override
    public void invalidateAll() {
        // The flag write is guarded by this object's lock. requestRebind is called after the lock is released.
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Returns true until executeBindings clears the flags.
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
            // Resetting to zero is the only work done, so hasPendingBindings reports false from
            // here until invalidateAll runs again.
            mDirtyFlags = 0x0L;
        }
    }
}
