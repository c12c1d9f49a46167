package com.fennolor.art.studio.social.model;

import java.util.ArrayList;
import java.util.List;

/** A named group of hash tags offered when posting; from the config node. */
public class HashTagCategory {
    public String name;
    /** 0 = hidden from the picker. */
    public int type;
    public List<String> hashTagList = new ArrayList<>();
    private boolean selected;

    public HashTagCategory() {
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
