package com.fennolor.art.studio.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.e_2;
import androidx.recyclerview.widget.RecyclerView;

import cas.flower.photo.frames.photo.editor.R;

/**
 * Binds a layout with the LinearLayout root in slot 0 and the list RecyclerView in slot 1.
 */
public class LeaderBoardBinding extends ListBindingBase {
    private static final ViewDataBinding.d_2 sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.rcv_leader_board_list, 1);
    }
    private final LinearLayout root;

    public LeaderBoardBinding(e_2 bindingComponent, View root) {
        // 2 is the slot count: the root plus one id-mapped view. Raise it if a higher slot is
        // added.
        this(bindingComponent, root, ViewDataBinding.q(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private LeaderBoardBinding(e_2 bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (RecyclerView) bindings[1]
            );
        this.root = (LinearLayout) bindings[0];
        this.root.setTag(null);

        u(root);
        markDirty();
    }
    /**
     * The all-ones start value is replaced by 0x1 in markDirty during construction. Either way it
     * is nonzero until g runs.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public void markDirty() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        t();
    }

    @Override
    public boolean n() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void g() {
        synchronized(this) {
            mDirtyFlags = 0x0L;
        }
    }
}
