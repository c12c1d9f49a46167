/*
 * Shows one image full screen in a zoomable view and removes itself when its back button is
 * pressed. setImageUrl must be called before the view is created, because onCreateView passes the
 * URL to Picasso at once. While hosted by MainActivity, it hides the navigation bar and restores
 * it on close.
 */
package com.fennolor.art.studio.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.activity.MainActivity;
import com.fennolor.art.studio.social.widget.TouchImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class FullscreenImageFragment extends Fragment {
    private MainActivity activity;
    private TouchImageView imageView;
    private String imageUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_social_fullscreen, container, false);
        imageView = (TouchImageView) view.findViewById(R.id.imv_fullscreen_social);
        RequestCreator requestCreator = Picasso.with(getActivity()).load(imageUrl);
        // The same color fills the view while loading and when loading fails.
        requestCreator.placeholder(R.color.place_holder_even);
        requestCreator.error(R.color.place_holder_even);
        requestCreator.into(imageView);

        view.findViewById(R.id.imb_fullscreen_social_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFullscreen();
            }
        });

        if(getActivity()!=null && (getActivity() instanceof MainActivity)) {
            activity = (MainActivity)getActivity();
            activity.hideNavigationBar();
        }
        return view;
    }

    /**
     * Restores the navigation bar and removes this fragment through the parent fragment manager.
     * It always returns true, so a caller can treat Back as handled.
     */
    public boolean closeFullscreen() {
        if(activity !=null) {
            activity.showNavigationBar();
        }
        FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
        fragmentTransaction.remove(this);
        fragmentTransaction.commit();
        return true;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void onScrollPosition(int position) {

    }
}
