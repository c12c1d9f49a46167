package com.fennolor.art.studio.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A layout whose only bound view is one list.
 */
public abstract class ListBindingBase extends ViewDataBinding {
    public final RecyclerView list;

    protected ListBindingBase(DataBindingComponent component, View root, int localFieldCount,
                              RecyclerView list) {
        super(component, root, localFieldCount);
        this.list = list;
    }

    /** The layout has no variables and no observed fields. */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
