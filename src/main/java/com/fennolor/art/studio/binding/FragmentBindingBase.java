package com.fennolor.art.studio.binding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

/**
 * Views of the sticker/frame pager page: the list, and the empty state with its animation. The
 * page has no data variables, so there is nothing to set or observe.
 */
public abstract class FragmentBindingBase extends ViewDataBinding {

    public final LottieAnimationView animationView;
    public final RecyclerView recyclerView;
    public final RelativeLayout emptyView;

    protected FragmentBindingBase(DataBindingComponent bindingComponent, View root, int localFieldCount,
                                  LottieAnimationView animationView, RecyclerView recyclerView,
                                  RelativeLayout emptyView) {
        super(bindingComponent, root, localFieldCount);
        this.animationView = animationView;
        this.recyclerView = recyclerView;
        this.emptyView = emptyView;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
