/*
 * Gives screen code typed, final references to the notification screen's views: the list, a
 * progress bar, an empty-state animation and panel, a header text, a back button and a toolbar
 * container. The constructor first hands the root view and the field count to ViewDataBinding,
 * then stores each view argument in the field of the same name. The binding carries no data: every
 * variable set on it is refused, and no field change ever triggers a rebind.
 */
package com.fennolor.art.studio.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

/**
 * The views of the notification screen, in the order NotificationBinding hands them over.
 */
public abstract class NotificationBindingBase extends ViewDataBinding {
    public final LottieAnimationView lavSocialListUserNoData;
    public final ImageButton menuBack;
    public final ProgressBar pgbNotification;
    public final RecyclerView rcvSocialListNotification;
    public final RelativeLayout contentLayout;
    public final RelativeLayout rltSocialListUserNoData;
    public final TextView textViewHeader;
    public final FrameLayout toolBar;

    /**
     * Each argument goes unchanged into its field. Several parameters share a type, such as the
     * two RelativeLayouts, so a caller that swaps them still compiles but exposes the wrong views.
     */
    protected NotificationBindingBase(DataBindingComponent component, View root, int localFieldCount,
                                      LottieAnimationView lavSocialListUserNoData, ImageButton menuBack,
                                      ProgressBar pgbNotification, RecyclerView rcvSocialListNotification,
                                      RelativeLayout contentLayout, RelativeLayout rltSocialListUserNoData,
                                      TextView textViewHeader, FrameLayout toolBar) {
        // ViewDataBinding must be constructed before any field is set; it keeps the root and sizes
        // its bookkeeping from localFieldCount.
        super(component, root, localFieldCount);
        this.lavSocialListUserNoData = lavSocialListUserNoData;
        this.menuBack = menuBack;
        this.pgbNotification = pgbNotification;
        this.rcvSocialListNotification = rcvSocialListNotification;
        this.contentLayout = contentLayout;
        this.rltSocialListUserNoData = rltSocialListUserNoData;
        this.textViewHeader = textViewHeader;
        this.toolBar = toolBar;
    }

    /** The layout has no variables and no observed fields. */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returning false tells the caller that the variable id was not recognised, so every
        // setVariable call has no effect.
        return false;
    }

    /**
     * The binding observes nothing, so it never asks for a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // false means the change needs no re-execution of bindings.
        return false;
    }
}
