package com.fennolor.art.studio.ads.fragment;

import androidx.fragment.app.Fragment;

/**
 * An ad card that the host configures before its view is created.
 */
public abstract class BaseFragment extends Fragment {

    public abstract void setCornerRadius(int cornerRadiusInDp);

    public abstract void enableNetworkAds();
}
