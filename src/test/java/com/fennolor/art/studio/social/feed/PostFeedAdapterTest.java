package com.fennolor.art.studio.social.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.social.ui.PostQueryService;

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

    @Test
    public void rowsOfAnAuthorWithoutAvatarShowTheDefaultOneAndTheEndOfFeedKeepsTheFooter() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        User author = new User();
        author.userId = "end-of-feed-author";
        author.displayName = "Ines";
        File image = File.createTempFile("post", ".png");
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(image));
        final List<Object> items = new ArrayList<>();
        PostQueryService.PostCallback callback = new PostQueryService.PostCallback() {
            @Override
            public void onSuccess(Post post) {
                items.add(post);
            }

            @Override
            public void onFailure() {
            }
        };
        PostQueryService.createPost(image, author, "one", Collections.<String>emptyList(), false, callback);
        PostQueryService.createPost(image, author, "two", Collections.<String>emptyList(), false, callback);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        PostFeedAdapter adapter = new PostFeedAdapter(items, activity);
        adapter.setShowFooter(true);
        list.setAdapter(adapter);
        activity.setContentView(list, new ViewGroup.LayoutParams(720, 2400));
        layout(list);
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

    private static void layout(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 2400);
    }
}
