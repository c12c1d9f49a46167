package com.fennolor.art.studio.filter;

import androidx.fragment.app.Fragment;

public class FilterSettings extends Fragment {

    public interface FilterListener {
        void onModeChanged(int mode);
    }

    public interface SettingListener {
    }
}
