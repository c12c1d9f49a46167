/*
 * Lets the current user change their display name, gender and avatar, working directly on
 * AppSession.currentUser. Tapping the avatar starts a chain of activity results: an image pick,
 * then a square crop into a cache file, whose URI is kept in croppedUri. On Done, a cropped avatar
 * sends the profile through updateProfileWithAvatar, and the fields are restored if that fails.
 * Without a new avatar, the profile is saved only when the name or gender changed. Every exit path
 * goes through notifyResult, which informs the listener and then removes the fragment.
 */
package com.fennolor.art.studio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cas.flower.photo.frames.photo.editor.R;
import com.fennolor.art.studio.activity.MainActivity;
import com.fennolor.art.studio.community.adapter.GenderSpinnerAdapter;
import com.fennolor.art.studio.social.ui.ProfileRepository;
import com.fennolor.art.studio.timeformat.AppSession;
import com.fennolor.art.studio.util.AppUtils;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProfileEditFragment extends Fragment {
    private androidx.fragment.app.FragmentActivity hostActivity;
    private EditText displayNameField;
    private ImageView avatarView;
    /**
     * Stays null until a crop succeeds; its value decides which save path Done takes.
     */
    private Uri croppedUri;
    private ProfileEditListener listener;

    public static ProfileEditFragment newInstance(int layoutid) {
        Bundle args = new Bundle();
        args.putSerializable("layoutid", layoutid);
        ProfileEditFragment fragment = new ProfileEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(ProfileEditListener listener) {
        this.listener = listener;
    }

    /**
     * Fills the form from AppSession.currentUser, which must be non-null here, and wires the Done,
     * avatar and back buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_edit, container, false);
        hostActivity = getActivity();
        getArguments().getInt("layoutid");
        String avatarUrl = AppSession.currentUser.avatarUrl;
        // With a null or empty URL, the avatar view keeps whatever image the layout gives it.
        if (avatarUrl != null && !avatarUrl.equals("")) {
            ImageView avatar = (ImageView) rootView.findViewById(R.id.imv_profile_edit_avatar);

            RequestCreator requestCreator = Picasso.with(getActivity())
                    .load(AppSession.currentUser.avatarUrl);
            requestCreator.placeholder(R.color.place_holder_even);
            requestCreator.error(R.color.place_holder_even);
            requestCreator.fit();
            requestCreator.into(avatar);
        }
        displayNameField = (EditText) rootView.findViewById(R.id.edt_profile_edit_display_name);

        if (AppSession.currentUser.getDisplayName() != null) {
            displayNameField.setText(AppSession.currentUser.getDisplayName());
        }

        final Spinner genderSpn = (Spinner) rootView.findViewById(R.id.spn_profile_edit_gender);
        // Create an array to populate the spinner
        List<String> genders = new ArrayList<String>();
        // The order matters: setGender and the restore below map position 0 to gender 1 and
        // position 1 to gender 2. The last entry is the choice for any other stored value.
        genders.add("Male");
        genders.add("Female");
        genders.add("Gender");
        // Create adapter for spinner
        ArrayAdapter<String> genderAdapter = new GenderSpinnerAdapter(
                hostActivity, android.R.layout.simple_spinner_item, genders);
        // Drop down layout style - list view with radio button
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Attach data adapter to spinner
        genderSpn.setAdapter(genderAdapter);
        // Restore the selected gender
        int selection = -1;
        // For example, a stored gender of 2 selects position 1, and a stored 0 selects position 2
        // ("Gender").
        int gender = AppSession.currentUser.gender;
        if (gender == 1) {
            selection = 0;
        } else if (gender == 2) {
            selection = 1;
        } else {
            // Select last item in the list
            selection = genders.size() - 1;
        }
        genderSpn.setSelection(selection);
        // Copied into a final local so the Done handler can tell whether the spinner was moved.
        final int storedSelection = selection;

        rootView.findViewById(R.id.imb_profile_edit_done)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        displayNameField.setError(null);
                        String name = displayNameField.getText().toString();
                        // An empty name shows a field error and stops there; nothing is saved.
                        if (TextUtils.isEmpty(name)) {
                            displayNameField.setError(getString(R.string.error_field_required));
                            displayNameField.requestFocus();
                        } else {
                            if (hostActivity != null && hostActivity instanceof MainActivity) {
                                ((MainActivity) hostActivity).showProgress();
                            }
                            if (croppedUri != null) {
                                // Save the profile together with the new avatar; a failed upload
                                // puts the stored name and gender back.
                                final String storedName = AppSession.currentUser.displayName;
                                final int storedGender = AppSession.currentUser.gender;
                                AppSession.currentUser.displayName = name;
                                // Choosing position 2 ("Gender") leaves the stored gender as it
                                // was.
                                setGender(genderSpn.getSelectedItemPosition());
                                ProfileRepository.updateProfileWithAvatar(hostActivity, AppSession.currentUser, croppedUri,
                                        new ProfileRepository.UpdateCallback() {
                                            @Override
                                            public void onFailure() {
                                                AppSession.currentUser.displayName = storedName;
                                                AppSession.currentUser.gender = storedGender;
                                                if (hostActivity != null && hostActivity instanceof MainActivity) {
                                                    ((MainActivity) hostActivity).hideProgress();
                                                }
                                                Toast.makeText(hostActivity, "Upload Failed. Please try again", Toast.LENGTH_LONG).show();
                                            }

                                            @Override
                                            public void onSuccess() {
                                                // notifyResult also hides the progress and removes
                                                // this fragment.
                                                notifyResult(true);
                                            }
                                        });
                            } else {
                                // The profile counts as unchanged only when the name matches and
                                // the spinner is still on the stored gender's entry.
                                if (name.equals(AppSession.currentUser.getDisplayName()) &&
                                        genderSpn.getSelectedItemPosition() == storedSelection) {
                                    // Nothing changed
                                    notifyResult(false);
                                } else {
                                    AppSession.currentUser.displayName = name;
                                    setGender(genderSpn.getSelectedItemPosition());
                                    // No callback is passed here, so the result is reported as
                                    // changed right away, without waiting for the save.
                                    ProfileRepository.updateProfile(AppSession.currentUser);
                                    notifyResult(true);
                                }
                            }
                        }
                    }
                });

        avatarView = (ImageView) rootView.findViewById(R.id.imv_profile_edit_avatar);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request code is matched in onActivityResult.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), Crop.REQUEST_PICK);
            }
        });
        // Back button click
        rootView.findViewById(R.id.menu_back)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        notifyResult(false);
                    }
                });
        return rootView;
    }

    /**
     * The listener runs before the fragment is removed. The return value is always true.
     */
    private boolean notifyResult(boolean changed) {
        if (listener != null) {
            listener.onEditFinished(changed);
        }
        closeDialog();
        return true;
    }

    /**
     * Needs hostActivity, which onCreateView sets, for the keyboard, the progress indicator and
     * the fragment manager.
     */
    public boolean closeDialog() {
        AppUtils.hideKeyboard(hostActivity);
        if (hostActivity != null && hostActivity instanceof MainActivity) {
            ((MainActivity) hostActivity).hideProgress();
        }
        FragmentTransaction ft = hostActivity.getSupportFragmentManager().beginTransaction();
        ft.remove(this);
        ft.commit();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Crop.REQUEST_PICK) {
            // A cancelled pick changes nothing.
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                // A URI that fails checkImageUri is dropped without starting the crop.
                boolean permit = AppUtils.checkImageUri(uri, hostActivity);
                if (permit) {
                    startCrop(uri);
                }
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCropResult(resultCode, data);
        }
    }

    private void startCrop(Uri source) {
        // Every crop writes to the same cache file, replacing the previous result.
        Uri destination = Uri.fromFile(new File(hostActivity.getCacheDir(), "cropped"));
        Intent intent = new Intent();
        intent.setData(source);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, destination);
        // Equal aspect values ask for a square crop.
        intent.putExtra("aspect_x", 1);
        intent.putExtra("aspect_y", 1);
        intent.setClass(hostActivity, CropImageActivity.class);
        startActivityForResult(intent, Crop.REQUEST_CROP);
    }

    private void handleCropResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            croppedUri = Crop.getOutput(data);
            // ImageView skips the reload when it is given the same URI again. Because the
            // destination never changes, clearing it first forces the new crop to be shown.
            avatarView.setImageURI(null);
            avatarView.setImageURI(croppedUri);
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(hostActivity, "Cannot crop image", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only positions 0 and 1 change the gender (to 1 and 2). Any other position leaves the current
     * value in place.
     */
    private void setGender(int pos) {
        // Gender ID begin at 1
        if (pos == 0) {
            AppSession.currentUser.gender = 1;
        } else if (pos == 1) {
            AppSession.currentUser.gender = 2;
        }
    }

    /**
     * profileChange is false when the user backed out or nothing changed. It is true after a save
     * was sent or an avatar upload succeeded.
     */
    public interface ProfileEditListener {
        void onEditFinished(boolean profileChange);
    }
}
