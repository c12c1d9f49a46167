/*
 * Binds a list-item layout of 28 views and passes them to SocialBindingBase: buttons, image views,
 * a circular avatar, a Lottie animation, two switches, linear and relative containers, and text
 * views. Construction maps the views, clears the tags on the two containers found by tag, sets the
 * root tag and marks the binding dirty. The dirty-flag cycle has two steps: invalidateAll sets 0x1
 * and schedules a rebind, and executeBindings clears it without writing any view.
 */
package com.fennolor.art.studio.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingComponent;

import cas.flower.photo.frames.photo.editor.R;

import com.airbnb.lottie.LottieAnimationView;

import de.hdodenhof.circleimageview.CircleImageView;

public class SocialItemBinding extends SocialBindingBase {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Ids fill slots 2 to 27. Slots 0 and 1 have no id entry, so mapBindings fills them from view
     * tags.
     */
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.imv_social_avatar, 2);
        sViewsWithIds.put(R.id.txt_item_social_title, 3);
        sViewsWithIds.put(R.id.txt_social_date_time, 4);
        sViewsWithIds.put(R.id.btn_item_social_follow, 5);
        sViewsWithIds.put(R.id.imv_item_social_edit_post, 6);
        sViewsWithIds.put(R.id.txt_item_social_caption, 7);
        sViewsWithIds.put(R.id.imv_item_social_preview, 8);
        sViewsWithIds.put(R.id.imv_item_social_gif_loading, 9);
        sViewsWithIds.put(R.id.lav_item_social_loading, 10);
        sViewsWithIds.put(R.id.imv_item_social_like_total, 11);
        sViewsWithIds.put(R.id.txt_item_social_like_total, 12);
        sViewsWithIds.put(R.id.ll_item_social_not_funny_total, 13);
        sViewsWithIds.put(R.id.txt_item_social_not_funny_total, 14);
        sViewsWithIds.put(R.id.txt_item_social_dot, 15);
        sViewsWithIds.put(R.id.txt_item_social_comment, 16);
        sViewsWithIds.put(R.id.ll_item_social_ad, 17);
        sViewsWithIds.put(R.id.btn_item_social_add_more_like, 18);
        sViewsWithIds.put(R.id.swc_item_social_hide, 19);
        sViewsWithIds.put(R.id.ll_item_social_hide_category, 20);
        sViewsWithIds.put(R.id.swc_item_social_hide_category, 21);
        sViewsWithIds.put(R.id.btn_item_social_like, 22);
        sViewsWithIds.put(R.id.imv_item_social_like_btn, 23);
        sViewsWithIds.put(R.id.txt_item_social_like_btn, 24);
        sViewsWithIds.put(R.id.btn_item_social_comment, 25);
        sViewsWithIds.put(R.id.btn_item_social_not_funny, 26);
        sViewsWithIds.put(R.id.imv_item_social_not_funny, 27);
    }

    public SocialItemBinding(DataBindingComponent bindingComponent, View root) {
        // The array length 28 must be at least one more than the highest slot index used, 27.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 28, sIncludes, sViewsWithIds));
    }
    private SocialItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base constructor's parameter order, which differs from slot order.
        // For example, slot 18, a Button, is passed first and slot 4, a TextView, last. Each cast
        // must match the view at that slot.
        super(bindingComponent, root, 0
            , (Button) bindings[18]
            , (RelativeLayout) bindings[25]
            , (Button) bindings[5]
            , (RelativeLayout) bindings[22]
            , (RelativeLayout) bindings[26]
            , (ImageButton) bindings[6]
            , (ImageView) bindings[9]
            , (ImageView) bindings[23]
            , (ImageView) bindings[11]
            , (ImageView) bindings[27]
            , (ImageView) bindings[8]
            , (CircleImageView) bindings[2]
            , (LottieAnimationView) bindings[10]
            , (LinearLayout) bindings[17]
            , (LinearLayout) bindings[20]
            , (LinearLayout) bindings[13]
            , (LinearLayout) bindings[0]
            , (RelativeLayout) bindings[1]
            , (Switch) bindings[19]
            , (Switch) bindings[21]
            , (TextView) bindings[7]
            , (TextView) bindings[16]
            , (TextView) bindings[15]
            , (TextView) bindings[24]
            , (TextView) bindings[12]
            , (TextView) bindings[14]
            , (TextView) bindings[3]
            , (TextView) bindings[4]
            );
        // rootLayout and contentLayout are inherited from SocialBindingBase. There is no separate
        // root field in this class, so their binding tags are cleared through the inherited
        // fields.
        this.rootLayout.setTag(null);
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
        // Writes are guarded by this object's lock, and requestRebind is called outside it.
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Stays true after construction until executeBindings resets the flags to zero.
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
            // Trace: the field starts at -1 with all bits set, the constructor's invalidateAll
            // makes it 1, and a rebind pass runs this and makes it 0. hasPendingBindings therefore
            // answers true, true, then false.
            mDirtyFlags = 0x0L;
        }
    }
}
