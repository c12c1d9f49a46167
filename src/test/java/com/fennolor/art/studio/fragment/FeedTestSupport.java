/*
 * Helpers shared by the social-screen tests: signing in users, creating posts, reading database
 * nodes, attaching a fragment to a themed host and laying it out, finding a shown row by caption,
 * and saving a picture of the screen. Each helper idles the main looper before it returns, so
 * callers get results at once instead of through callbacks. The auth state, database data and
 * AppSession.currentUser written by one helper are what the next one sees within a test.
 */
package com.fennolor.art.studio.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import cas.flower.photo.frames.photo.editor.R;

import com.fennolor.art.studio.social.model.Post;
import com.fennolor.art.studio.social.model.User;
import com.fennolor.art.studio.social.ui.PostQueryService;
import com.fennolor.art.studio.social.ui.ProfileRepository;
import com.fennolor.art.studio.timeformat.AppSession;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.TwitterAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** Users, posts and screens for the feed tests, made through the app's own calls. */
class FeedTestSupport {

    /**
     * Applies the AppCompat app theme before creation, so fragments using AppCompat widgets can
     * inflate.
     */
    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * Runs every task queued on the paused main looper, including Firebase callbacks and
     * RecyclerView layout posts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs a new account in with the Twitter stand-in; it becomes the session user. */
    static User signIn(String name) {
        // Appending nanoTime to the name gives each call its own credential, so two calls with the
        // same name still make separate accounts.
        FirebaseUser account = FirebaseAuth.getInstance().signInWithCredential(
                TwitterAuthProvider.getCredential(name + System.nanoTime(), "secret")).getResult().getUser();
        // The callbacks are empty. After the idle below, AppSession.currentUser holds the new
        // profile.
        ProfileRepository.signIn("test", account, account.getUid(), new ProfileRepository.ProfileCallback() {
            @Override
            public void onFailure() {
            }

            @Override
            public void onSuccess() {
            }
        });
        idle();
        User user = AppSession.currentUser;
        user.displayName = name;
        // The display name is set on the session user and written back, and that same object is
        // returned.
        ProfileRepository.updateProfile(user);
        return user;
    }

    /**
     * Writes a 4x4 PNG to a temp file and creates a post from it with the given caption and tags.
     * It returns the Post handed to onSuccess, or null if creation failed.
     */
    static Post post(User author, String caption, String... hashTags) {
        final Post[] created = new Post[1];
        try {
            File image = File.createTempFile("post", ".png");
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(image));
            PostQueryService.createPost(image, author, caption, Arrays.asList(hashTags), false,
                    new PostQueryService.PostCallback() {
                        @Override
                        public void onSuccess(Post post) {
                            created[0] = post;
                        }

                        @Override
                        public void onFailure() {
                        }
                    });
            Thread.sleep(2); // the next post gets a later time
        } catch (IOException | InterruptedException e) {
            // Checked I/O and interrupt errors fail the test as an AssertionError rather than
            // changing the signature.
            throw new AssertionError(e);
        }
        idle();
        return created[0];
    }

    /**
     * Reads the node at path once and converts it with getValue(type). A missing node yields null,
     * which is how tests check that a deleted post is gone.
     */
    static <T> T read(String path, Class<T> type) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue(type);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        // Casting null is allowed, so an absent node returns null rather than throwing.
        return type.cast(value[0]);
    }

    /**
     * Builds a fresh HostActivity, attaches the fragment at once with commitNow, then idles and
     * lays out, so list rows exist on return.
     */
    static HostActivity show(Fragment fragment) {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        layout(activity);
        return activity;
    }

    /** Lays the screen out at phone size, as a frame would. */
    static void layout(AppCompatActivity activity) {
        // Pending rebinds must run before measuring, or the layout would use stale rows.
        idle();
        View root = activity.getWindow().getDecorView();
        // Fixed exact specs of 720x2400 give every test the same visible area, so the same rows
        // are attached each time.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 2400);
    }

    /** The shown row of the list whose caption reads so, or null. */
    static View row(ViewGroup list, String caption) {
        // Only attached children are searched, so a row scrolled out of view returns null. The
        // first match wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.txt_item_social_caption);
            if (text != null && caption.equals(text.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    /** Saves a picture of the screen under target/ for a look. */
    static void snapshot(AppCompatActivity activity, String name) {
        View root = activity.getWindow().getDecorView();
        // The bitmap is 1400 high while layout uses 2400, so only the top part of the screen is
        // drawn. The target directory must already exist, or the write fails as an AssertionError.
        Bitmap bitmap = Bitmap.createBitmap(720, 1400, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static String string(int id, Object... args) {
        // getString substitutes the arguments into the resource's format specifiers.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }
}
