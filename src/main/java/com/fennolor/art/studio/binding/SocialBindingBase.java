/*
 * Holds typed, final references to the 28 views of one social post item: the author avatar, title
 * and date, the caption and preview image with its loading indicators, the like, not-funny and
 * comment controls with their totals, the follow and edit buttons, the hide switches and an ad
 * container. The constructor passes the root and field count to ViewDataBinding, then copies each
 * argument into the field of the same name. Item code reads and changes these views directly. No
 * value is bound through data binding, since every variable is refused and no field change causes
 * a rebind.
 */
package com.fennolor.art.studio.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The views of item_social, in the order SocialItemBinding hands them over.
 */
public abstract class SocialBindingBase extends ViewDataBinding {
    /**
     * Real Button widgets for the add-more-like and follow actions; the comment, like and
     * not-funny controls below are RelativeLayout containers instead.
     */
    public final Button btnItemSocialAddMoreLike;
    /**
     * As a RelativeLayout, this control offers only View and ViewGroup methods, such as click
     * listeners and visibility, and has no button text of its own.
     */
    public final RelativeLayout btnItemSocialComment;
    public final Button btnItemSocialFollow;
    public final RelativeLayout btnItemSocialLike;
    public final RelativeLayout btnItemSocialNotFunny;
    /**
     * An ImageButton, unlike the plain ImageViews that follow, so it takes clicks and shows
     * pressed states as a button.
     */
    public final ImageButton imvItemSocialEditPost;
    /**
     * The item has two loading indicators: this static ImageView and the Lottie animation view
     * lavItemSocialLoading.
     */
    public final ImageView imvItemSocialGifLoading;
    public final ImageView imvItemSocialLikeBtn;
    public final ImageView imvItemSocialLikeTotal;
    public final ImageView imvItemSocialNotFunny;
    public final ImageView imvItemSocialPreview;
    /**
     * CircleImageView from the hdodenhof library is an ImageView subclass that draws its image
     * clipped to a circle.
     */
    public final CircleImageView imvSocialAvatar;
    public final LottieAnimationView lavItemSocialLoading;
    /**
     * LinearLayout containers that group the ad, the hide-category row and the not-funny total.
     */
    public final LinearLayout llItemSocialAd;
    public final LinearLayout llItemSocialHideCategory;
    public final LinearLayout llItemSocialNotFunnyTotal;
    /**
     * A field of the item, separate from the root View handed to the constructor.
     */
    public final LinearLayout rootLayout;
    public final RelativeLayout contentLayout;
    /**
     * Two Switch widgets; which one is which is known only by its name.
     */
    public final Switch swcItemSocialHide;
    public final Switch swcItemSocialHideCategory;
    /**
     * Eight TextViews. The like and not-funny controls each pair an ImageView with a TextView, for
     * the button and for the running total.
     */
    public final TextView txtItemSocialCaption;
    public final TextView txtItemSocialComment;
    public final TextView txtItemSocialDot;
    public final TextView txtItemSocialLikeBtn;
    public final TextView txtItemSocialLikeTotal;
    public final TextView txtItemSocialNotFunnyTotal;
    public final TextView txtItemSocialTitle;
    public final TextView txtSocialDateTime;

    /**
     * The parameter order must match the field list exactly. Many arguments share a type, for
     * example eight TextViews, five ImageViews and four RelativeLayouts, so swapped arguments
     * still compile but bind the wrong views.
     */
    protected SocialBindingBase(DataBindingComponent component, View root, int localFieldCount,
                                Button btnItemSocialAddMoreLike, RelativeLayout btnItemSocialComment,
                                Button btnItemSocialFollow, RelativeLayout btnItemSocialLike,
                                RelativeLayout btnItemSocialNotFunny, ImageButton imvItemSocialEditPost,
                                ImageView imvItemSocialGifLoading, ImageView imvItemSocialLikeBtn,
                                ImageView imvItemSocialLikeTotal, ImageView imvItemSocialNotFunny,
                                ImageView imvItemSocialPreview, CircleImageView imvSocialAvatar,
                                LottieAnimationView lavItemSocialLoading, LinearLayout llItemSocialAd,
                                LinearLayout llItemSocialHideCategory, LinearLayout llItemSocialNotFunnyTotal,
                                LinearLayout rootLayout, RelativeLayout contentLayout,
                                Switch swcItemSocialHide, Switch swcItemSocialHideCategory,
                                TextView txtItemSocialCaption, TextView txtItemSocialComment,
                                TextView txtItemSocialDot, TextView txtItemSocialLikeBtn,
                                TextView txtItemSocialLikeTotal, TextView txtItemSocialNotFunnyTotal,
                                TextView txtItemSocialTitle, TextView txtSocialDateTime) {
        // The superclass is constructed first and keeps the root view before any field is
        // assigned.
        super(component, root, localFieldCount);
        this.btnItemSocialAddMoreLike = btnItemSocialAddMoreLike;
        this.btnItemSocialComment = btnItemSocialComment;
        this.btnItemSocialFollow = btnItemSocialFollow;
        this.btnItemSocialLike = btnItemSocialLike;
        this.btnItemSocialNotFunny = btnItemSocialNotFunny;
        this.imvItemSocialEditPost = imvItemSocialEditPost;
        this.imvItemSocialGifLoading = imvItemSocialGifLoading;
        this.imvItemSocialLikeBtn = imvItemSocialLikeBtn;
        this.imvItemSocialLikeTotal = imvItemSocialLikeTotal;
        this.imvItemSocialNotFunny = imvItemSocialNotFunny;
        this.imvItemSocialPreview = imvItemSocialPreview;
        this.imvSocialAvatar = imvSocialAvatar;
        this.lavItemSocialLoading = lavItemSocialLoading;
        this.llItemSocialAd = llItemSocialAd;
        this.llItemSocialHideCategory = llItemSocialHideCategory;
        this.llItemSocialNotFunnyTotal = llItemSocialNotFunnyTotal;
        // rootLayout is stored like any other view; the binding's root comes from the root
        // parameter alone.
        this.rootLayout = rootLayout;
        this.contentLayout = contentLayout;
        this.swcItemSocialHide = swcItemSocialHide;
        this.swcItemSocialHideCategory = swcItemSocialHideCategory;
        this.txtItemSocialCaption = txtItemSocialCaption;
        this.txtItemSocialComment = txtItemSocialComment;
        this.txtItemSocialDot = txtItemSocialDot;
        this.txtItemSocialLikeBtn = txtItemSocialLikeBtn;
        this.txtItemSocialLikeTotal = txtItemSocialLikeTotal;
        this.txtItemSocialNotFunnyTotal = txtItemSocialNotFunnyTotal;
        this.txtItemSocialTitle = txtItemSocialTitle;
        this.txtSocialDateTime = txtSocialDateTime;
    }

    /** The layout has no variables and no observed fields. */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        // false tells the caller that the id matched no variable, so the call is ignored.
        return false;
    }

    /**
     * Nothing is observed, so the binding never asks to be re-run.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // false reports that no bindings need re-executing.
        return false;
    }
}
