/*
 * Shows one page of stickers or frames in a vertical RecyclerView, built from lists passed in the
 * arguments. The "type" argument picks which items are shown: all of them, ones whose own type is
 * 2, enabled ones, or ones matching "online_type". Item clicks and "use" selections go to the host
 * activity when it implements PackSelectionListener, and an animation is shown when the list is
 * empty. The binding is kept across view recreation, so the list is built only once.
 */
package com.fennolor.art.studio.filter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.fennolor.art.studio.adapter.ItemAdapter;
import com.fennolor.art.studio.ads.AdManager;
import com.fennolor.art.studio.binding.FragmentBindingBase;
import com.fennolor.art.studio.sticker.PackSelectionListener;
import com.fennolor.art.studio.sticker.StickerItem;
import com.fennolor.art.studio.util.AppUtils;
import com.fennolor.art.studio.widget.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

import cas.flower.photo.frames.photo.editor.R;

public class StickerPagerFragment extends Fragment {

    private FragmentBindingBase binding;
    private ItemAdapter adapter;
    private List<StickerItem> displayList;
    /**
     * The host activity when it implements PackSelectionListener; otherwise it stays null and
     * clicks are not reported.
     */
    private PackSelectionListener listener;

    private List<StickerItem> frameList;
    private List<StickerItem> stickerList;

    private boolean isFrame;

    private int type;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (PackSelectionListener) context;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A recreated view gets the same root back, with the list and adapter it already had.
        if (binding == null) {
            binding = DataBindingUtil.inflate(inflater, R.layout.fragment_sticker_frame_pager, container, false);

            // Without arguments no adapter is created, and the methods that use the adapter
            // without checking it must not be called.
            if (getArguments() != null) {
                type = getArguments().getInt("type", 0);
                isFrame = getArguments().getBoolean("is_frame", false);

                frameList = getArguments().getParcelableArrayList("frame_list");
                stickerList =  getArguments().getParcelableArrayList("sticker_list");
                List<StickerItem> list;
                if (isFrame) {
                    list = frameList;
                } else {
                    list = stickerList;
                }

                displayList = new ArrayList<>();
                if (type == 0) {
                    // Type 0 uses the argument list itself, so later changes to that list show up
                    // here.
                    displayList = list;
                } else if (type == 1) {
                    for (StickerItem item : list) {
                        if (item.getType() == 2) displayList.add(item);
                    }

                } else if (type == 2) {

                   displayList = filterEnabled(list);

                } else if (type == 3) {
                    String catName = getArguments().getString("online_type", "");
                    displayList = filterByOnlineType(list, catName);

                }
                adapter = new ItemAdapter(displayList, getActivity(), R.layout.item_sticker_shop);
                // Only pages of type 1 show item status and react to selection.
                if (type == 1) {
                    adapter.setShowStatus(true);
                    adapter.setOnStickerSelectedListener(new ItemAdapter.OnStickerSelectedListener() {
                        @Override
                        public void onStickerSelected(StickerItem item, int index) {
                            // Marks the pack file under "/f/" or "/s/" plus the item name as used,
                            // sets status 1, refreshes that row and the empty view, then tells the
                            // listener.
                            AppUtils.markPackUsed(AppUtils.getPackFile(getActivity(), (isFrame ? "/f/" : "/s/") + item.getName(), "", false));
                            item.setStatus(1);
                            adapter.refreshItem(index);
                            updateEmptyView();
                            if (listener != null) {
                                listener.onStickerUsed(item.getName());
                            }
                        }
                    });
                }

                adapter.setPlaceholderVisible(false);

                adapter.setOnItemClickListener(new ItemAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(StickerItem item, int index) {
                        if (listener != null) {
                            listener.onStickerClick(item, index);
                        }
                    }
                });
                adapter.setItemBinder(new ItemAdapter.ItemBinder() {
                    @Override
                    public void bind(StickerItem item, ItemAdapter.ItemViewHolder holder) {
                        // Type 2 items read "use". Type 1 items read "download", or
                        // "download_watch_video" when the item is locked and a rewarded or
                        // interstitial ad is ready. Any other type reads "use".
                        if (item.getType() == 2) {
                            holder.getActionText().setText(getString(R.string.use));
                        } else if (item.getType() == 1){
                            if (item.isLocked()) {
                                if (AdManager.getInstance().isRewardedAvailable() || AdManager.getInstance().isInterstitialAvailable()) {
                                    holder.getActionText().setText(getString(R.string.download_watch_video));
                                } else {
                                    holder.getActionText().setText(getString(R.string.download));
                                }

                            } else {
                                holder.getActionText().setText(getString(R.string.download));
                            }
                        } else {
                            holder.getActionText().setText(getString(R.string.use));
                        }
                    }
                });

                int padding = (int) getResources().getDimension(R.dimen.padding_main_frame_list);
                binding.recyclerView.setHasFixedSize(true);
                binding.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                // Vertical spacing is placed between rows but not at the list's edges.
                SpaceItemDecoration itemDecoration = new SpaceItemDecoration(padding, SpaceItemDecoration.VERTICAL);
                itemDecoration.setIncludeEdge(false);
                binding.recyclerView.addItemDecoration(itemDecoration);
                binding.recyclerView.setAdapter(adapter);
                updateEmptyView();
            }
        }
        return binding.getRoot();
    }

    private List<StickerItem> filterByOnlineType(List<StickerItem> list, String catName) {
        List<StickerItem> onlineStickers = new ArrayList<>();
        for (StickerItem sticker : list) {
            // This is an exact, case-sensitive match against the category, and the original order
            // is kept.
            if (sticker.getOnlineType().equals(catName)) {
                onlineStickers.add(sticker);
            }
        }
        return onlineStickers;
    }

    private List<StickerItem> filterEnabled(List<StickerItem> stickers) {
        List<StickerItem> onlineStickers = new ArrayList<>();
        for (StickerItem sticker : stickers) {
            if (sticker.isEnabled()) {
                onlineStickers.add(sticker);
            }
        }
        return onlineStickers;
    }

    /**
     * Needs the adapter to exist. With no items it shows the empty view and loops the "em.json"
     * animation at 1.8 times its size; otherwise it hides the view and stops the animation.
     */
    private void updateEmptyView() {
        if (adapter.getItemCount() <= 0) {
            binding.emptyView.setVisibility(View.VISIBLE);
            binding.animationView.setAnimation("em.json");
            binding.animationView.loop(true);
            binding.animationView.setScaleX(1.8f); binding.animationView.setScaleY(1.8f);
            binding.animationView.playAnimation();
        } else {
            binding.emptyView.setVisibility(View.GONE);
            binding.animationView.cancelAnimation();
        }
    }

    public List<StickerItem> getItems() {
        // Returns a new empty list before the view has been built.
        return displayList == null ? new ArrayList<>() : displayList;
    }

    public int getType() {
        return type;
    }

    public void notifyItemChanged(int index) {
        if (adapter != null) {
            adapter.notifyItemChanged(index);
        }
    }

    public void notifyAllChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the shown list from the full frame or sticker list, keeping items whose type is 2,
     * so items set to that type after the page opened appear. It needs the adapter created in
     * onCreateView.
     */
    public void refreshUseItems() {
        List<StickerItem> list = isFrame ? frameList : stickerList;

        List<StickerItem> useList = new ArrayList<>();
        for (StickerItem item : list) {
            if (item.getType() == 2) {
                useList.add(item);
            }
        }
        displayList = useList;
        adapter.setItems(useList);
        adapter.notifyDataSetChanged();
        updateEmptyView();
    }
}
