package com.fennolor.art.studio.filter;

import androidx.fragment.app.Fragment;

/**
 * An overlay screen of the home screen; back closes it.
 */
public class HelpFragment extends Fragment {

    public boolean handleBackPress() {
        getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        return true;
    }
}
