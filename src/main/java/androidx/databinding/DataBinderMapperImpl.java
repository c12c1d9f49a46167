/*
 * Answers data binding's lookups for four layouts. A layout tag such as "layout/item_social_0"
 * becomes its layout id, and a layout id with its inflated root view becomes a new binding of the
 * matching class. Any other tag, id, multi-root lookup or BR id gets null or 0.
 */
package androidx.databinding;

import android.view.View;

import com.fennolor.art.studio.binding.LeaderBoardBinding;
import com.fennolor.art.studio.binding.NotificationBinding;
import com.fennolor.art.studio.binding.SocialItemBinding;
import com.fennolor.art.studio.binding.StickerFrameBinding;

import cas.flower.photo.frames.photo.editor.R;

/**
 * DataBindingUtil does "new DataBinderMapperImpl()" on this class name; the Android Gradle plugin
 * would generate it. It maps the data-binding layouts to their hand-written binding classes.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * Each binding is built around the single root view passed in. A view from any layout not
     * listed here gets null.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.item_social) {
            return new SocialItemBinding(component, view);
        }
        if (layoutId == R.layout.fragment_leader_board) {
            return new LeaderBoardBinding(component, view);
        }
        if (layoutId == R.layout.fragment_notification) {
            return new NotificationBinding(component, view);
        }
        if (layoutId == R.layout.fragment_sticker_frame_pager) {
            return new StickerFrameBinding(component, view);
        }
        return null;
    }

    /**
     * Layouts bound from several root views are not mapped, so this always returns null.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    /**
     * Tags are compared exactly, so a tag for a listed layout with any suffix other than _0
     * returns 0, which is no valid resource id.
     */
    @Override
    public int getLayoutId(String tag) {
        if ("layout/item_social_0".equals(tag)) {
            return R.layout.item_social;
        }
        if ("layout/fragment_leader_board_0".equals(tag)) {
            return R.layout.fragment_leader_board;
        }
        if ("layout/fragment_notification_0".equals(tag)) {
            return R.layout.fragment_notification;
        }
        if ("layout/fragment_sticker_frame_pager_0".equals(tag)) {
            return R.layout.fragment_sticker_frame_pager;
        }
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
