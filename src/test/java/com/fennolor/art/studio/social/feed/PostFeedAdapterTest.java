package com.fennolor.art.studio.social.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.social.ui.PostQueryService;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.startapp.sdk.ads.banner.Mrec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PostFeedAdapterTest {

    private final List<Object> items = new ArrayList<>();
    private final User author = new User();

    /** Adds a post of the author, made through the app's own call, to the list's items. */
    private void post(File image, String caption, boolean isGif) {
        PostQueryService.createPost(image, author, caption, Collections.<String>emptyList(), isGif,
                new PostQueryService.PostCallback() {
                    @Override
                    public void onSuccess(Post post) {
                        items.add(post);
                    }

                    @Override
                    public void onFailure() {
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File picture() throws Exception {
        File image = File.createTempFile("post", ".png");
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(image));
        return image;
    }

    private static RecyclerView show(Activity activity, PostFeedAdapter adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list, new ViewGroup.LayoutParams(720, 2400));
        layout(list);
        return list;
    }

    @Test
    public void rowsOfAnAuthorWithoutAvatarShowTheDefaultOneAndTheEndOfFeedKeepsTheFooter() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        author.userId = "end-of-feed-author";
        author.displayName = "Ines";
        File image = picture();
        post(image, "one", false);
        post(image, "two", false);

        PostFeedAdapter adapter = new PostFeedAdapter(items, activity);
        adapter.setShowFooter(true);
        RecyclerView list = show(activity, adapter);
        // a recycled row that showed another author's picture
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        ImageView avatar = row.itemView.findViewById(R.id.imv_social_avatar);
        avatar.setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        adapter.onBindViewHolder(row, 0);
        assertSame(activity.getDrawable(R.drawable.ic_avatar_user_2).getConstantState(),
                avatar.getDrawable().getConstantState());

        View footer = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(View.VISIBLE, footer.findViewById(R.id.pgb_item_social_bottom).getVisibility());

        adapter.showEndOfFeed();
        layout(list);
        assertEquals(3, adapter.getItemCount());
        footer = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(View.GONE, footer.findViewById(R.id.pgb_item_social_bottom).getVisibility());
    }

    @Test
    public void gifRowsStopTheSpinnerOnAFailedLoadAndARowReboundMidLoadKeepsItsNewPost() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        author.userId = "gif-author";
        File still = picture();
        File gif = File.createTempFile("post", ".gif");
        try (FileOutputStream out = new FileOutputStream(gif)) {
            out.write(new byte[] {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 0xFF, 0, 0,
                    0, 0, 0, 0x21, (byte) 0xF9, 4, 0, 0, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0,
                    2, 2, 0x44, 1, 0, 0x3B});
        }
        // a GIF post whose file is no GIF, one that loads, and a still photo
        post(still, "broken", true);
        post(gif, "moving", true);
        post(still, "still", false);
        PostFeedAdapter adapter = new PostFeedAdapter(items, activity);
        RecyclerView list = show(activity, adapter);

        View broken = list.findViewHolderForAdapterPosition(0).itemView;
        broken.findViewById(R.id.imv_item_social_preview).performClick();
        View spinner = broken.findViewById(R.id.lav_item_social_loading);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        for (int i = 0; i < 200 && spinner.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(View.VISIBLE, broken.findViewById(R.id.imv_item_social_gif_loading).getVisibility());

        // the row of the tapped GIF is bound to the still photo before the GIF has loaded
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        ImageView image = row.itemView.findViewById(R.id.imv_item_social_preview);
        image.performClick();
        adapter.onBindViewHolder(row, 2);
        for (int i = 0; i < 80 && !(image.getDrawable() instanceof GifDrawable); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(image.getDrawable() instanceof GifDrawable);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.lav_item_social_loading).getVisibility());
    }

    @Test
    public void aRectangleAdBoundIntoAnotherRowMovesThere() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Mrec ad = new Mrec(activity);
        PostFeedAdapter adapter = new PostFeedAdapter(new ArrayList<Object>(Collections.singletonList(ad)), activity);
        FrameLayout parent = new FrameLayout(activity);
        PostFeedAdapter.RectangleAdHolder first = (PostFeedAdapter.RectangleAdHolder) adapter.onCreateViewHolder(parent, 6);
        PostFeedAdapter.RectangleAdHolder second = (PostFeedAdapter.RectangleAdHolder) adapter.onCreateViewHolder(parent, 6);
        adapter.onBindViewHolder(first, 0);
        adapter.onBindViewHolder(second, 0);
        assertSame(second.container, ad.getParent());
        assertEquals(0, first.container.getChildCount());
    }

    private static void layout(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 2400);
    }
}
