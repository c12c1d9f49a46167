/*
 * Binds a layout whose root is a LinearLayout holding one RecyclerView, and hands the RecyclerView
 * to ListBindingBase. The constructor collects views into a two-slot array, clears the root's tag,
 * sets the root tag and marks itself dirty. Only the single bit 0x1 is ever set, and
 * executeBindings just clears it without writing to any view.
 */
package com.fennolor.art.studio.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import cas.flower.photo.frames.photo.editor.R;

public class LeaderBoardBinding extends ListBindingBase {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps a view id to its slot in the array from mapBindings. Slot 1 is the RecyclerView; slot 0
     * is the root, which has no id entry here.
     */
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.rcv_leader_board_list, 1);
    }
    private final LinearLayout root;

    public LeaderBoardBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings walks the tree under root and fills an array of length 2, one slot per
        // mapped view.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private LeaderBoardBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (RecyclerView) bindings[1]
            );
        this.root = (LinearLayout) bindings[0];
        this.root.setTag(null);

        setRootTag(root);
        invalidateAll();
    }
    /**
     * The all-ones start value is replaced by 0x1 in invalidateAll during construction. Either way it
     * is nonzero until executeBindings runs.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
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
