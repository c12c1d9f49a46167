/*
 * Drives the create-post screen opened through AppUtils.openCreatePost. Before each test, a fresh
 * account is signed in, its profile is created, the remote config is read into AppSession.config,
 * and a new activity is built. picked() writes a small JPEG to the cache dir as the chosen image.
 * The first test types a caption, adds a tag from a category, shares, and reads the stored post
 * back through PostQueryService. The second test replaces the config with a single category and
 * checks that the tag list is hidden.
 */
package com.fennolor.art.studio.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fennolor.art.studio.social.model.Config;
import com.fennolor.art.studio.social.model.HashTagCategory;
import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.social.ui.ConfigRepository;
import com.fennolor.art.studio.social.ui.PostQueryService;
import com.fennolor.art.studio.social.ui.ProfileRepository;
import com.fennolor.art.studio.timeformat.AppSession;
import com.fennolor.art.studio.util.AppUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import cas.flower.photo.frames.photo.editor.R;

@RunWith(RobolectricTestRunner.class)
public class CreatePostFragmentTest {
    private AppCompatActivity activity;

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void signIn() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // nanoTime makes the credential differ on every run, so each test signs in as a separate
        // account.
        auth.signInWithCredential(GoogleAuthProvider.getCredential("token-" + System.nanoTime(), null));
        // The callbacks are empty. Completion comes from idle() below, after which
        // AppSession.currentUser holds the profile.
        ProfileRepository.signIn("app", auth.getCurrentUser(), auth.getCurrentUser().getUid(),
                new ProfileRepository.ProfileCallback() {
                    @Override
                    public void onFailure() {
                    }

                    @Override
                    public void onSuccess() {
                    }
                });
        ConfigRepository.fetch(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The screen's category and tag lists come from AppSession.config, which the
                // second test overwrites to control them.
                AppSession.config = snapshot.getValue(Config.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The sign-in and config callbacks must have run before the activity is built, or the
        // screen would open with no user or config.
        idle();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Measures the list at width 1080 and height at most 200, lays it out, and clicks the row at
     * the given position. That position must be among the rows laid out, or the view holder lookup
     * returns null.
     */
    private void click(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Each call rewrites the same picked.jpg, a 40x30 image at JPEG quality 90, and returns its
     * path for openCreatePost.
     */
    private String picked() throws Exception {
        File image = new File(activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return image.getPath();
    }

    @Test
    public void postFromPickedImageWithCaptionAndTagsIsStored() throws Exception {
        final User[] savedFor = new User[1];
        // The listener captures the user that onPostCreated reports, so it can be compared with
        // the session user after sharing.
        AppUtils.openCreatePost(activity, picked(), android.R.id.content, android.R.id.content, null,
                "PostInProfile", new CreatePostFragment.OnPostSavedListener() {
                    @Override
                    public void onPostCreated(User user) {
                        savedFor[0] = user;
                    }
                });
        idle();
        // The fragment is found by the tag create_post_fragment, which is also used after sharing
        // to check that it was removed.
        View root = activity.getSupportFragmentManager().findFragmentByTag("create_post_fragment").getView();
        EditText caption = root.findViewById(R.id.edt_post_dialog_content);
        caption.setText("Sunny day #garden");
        // category "Nature" (the third shown) offers its tags; tapping "flower" adds it
        click(root.findViewById(R.id.rcv_create_post_category_list), 2);
        RecyclerView tags = root.findViewById(R.id.rcv_create_post_hash_tag_list);
        click(tags, 0);
        assertEquals("#flower", ((TextView) tags.findViewHolderForAdapterPosition(0).itemView).getText().toString());
        // The picked tag is appended to the typed caption after a space, with its '#' included.
        assertEquals("Sunny day #garden #flower", caption.getText().toString());

        root.findViewById(R.id.txt_create_post_share).performClick();
        idle();

        // After sharing, the listener got the session user itself, a pending post is set in
        // AppSession, and the create-post fragment has been removed.
        User me = AppSession.currentUser;
        assertSame(me, savedFor[0]);
        assertNotNull(AppSession.pendingPost);
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("create_post_fragment") != null);
        // A generic array cannot be created directly, so a raw List array holds the callback's
        // result.
        final List<Post>[] stored = new List[1];
        new PostQueryService().loadPostsByUser(me, new PostQueryService.PostsCallback() {
            @Override
            public void onPostsLoaded(List<Post> postList) {
                stored[0] = postList;
            }
        });
        idle();
        assertEquals(1, stored[0].size());
        Post post = stored[0].get(0);
        assertEquals(AppSession.pendingPost.postId, post.postId);
        assertEquals("Sunny day #garden #flower", post.caption);
        // The stored tags are the typed #garden and the picked #flower, kept without '#', so two
        // in all.
        assertEquals(2, post.hashTags.size());
        assertTrue(post.hashTags.contains("garden") && post.hashTags.contains("flower"));
        // The stored time is negative. The feed test formats its negation as the shown relative
        // time.
        assertTrue(post.dateTime < 0);
        assertEquals(me.userId, post.author.userId);
        // The stored author copy already counts this post, so postCount is 1 for a first post.
        assertEquals(1, post.author.postCount);
    }

    @Test
    public void onlyHiddenCategoriesOpenTheScreenWithoutTags() throws Exception {
        HashTagCategory hidden = new HashTagCategory();
        hidden.name = "Hidden";
        hidden.hashTagList.add("secret");
        // A new Config with only this category replaces the one fetched in @Before.
        AppSession.config = new Config();
        AppSession.config.hashTagCategory.add(hidden);
        AppUtils.openCreatePost(activity, picked(), android.R.id.content, android.R.id.content, null,
                "PostInProfile", null);
        idle();
        View root = activity.getSupportFragmentManager().findFragmentByTag("create_post_fragment").getView();
        // With this config, the tag list stays GONE even though the category holds one tag.
        assertEquals(View.GONE, root.findViewById(R.id.rcv_create_post_hash_tag_list).getVisibility());
    }
}
