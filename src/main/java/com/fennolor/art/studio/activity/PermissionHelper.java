package com.fennolor.art.studio.activity;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * FrameEditorActivity's permission dispatcher, in the shape PermissionsDispatcher generates:
 * saving needs the storage permission; with it saveImage runs at once, otherwise it is asked for
 * (after the activity's rationale dialog when Android says one is due) and saveImage runs when it
 * is granted.
 */
final class PermissionHelper {

    private static final int REQUEST_SAVEIMAGE = 3;
    private static final String[] PERMISSION_SAVEIMAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static GrantableRequest pendingSaveImage;

    private PermissionHelper() {
    }

    static void saveImageWithPermissionCheck(FrameEditorActivity target, int action) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SAVEIMAGE)) {
            target.saveImage(action);
        } else {
            pendingSaveImage = new SaveImagePermissionRequest(target, action);
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SAVEIMAGE)) {
                target.showPermissionDialog(pendingSaveImage);
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_SAVEIMAGE, REQUEST_SAVEIMAGE);
            }
        }
    }

    static void onRequestPermissionsResult(FrameEditorActivity target, int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_SAVEIMAGE) {
            if (PermissionUtils.verifyPermissions(grantResults) && pendingSaveImage != null) {
                pendingSaveImage.grant();
            }
            pendingSaveImage = null;
        }
    }

    private static final class SaveImagePermissionRequest implements GrantableRequest {
        private final WeakReference<FrameEditorActivity> weakTarget;
        private final int action;

        SaveImagePermissionRequest(FrameEditorActivity target, int action) {
            weakTarget = new WeakReference<>(target);
            this.action = action;
        }

        @Override
        public void proceed() {
            FrameEditorActivity target = weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_SAVEIMAGE, REQUEST_SAVEIMAGE);
            }
        }

        @Override
        public void cancel() {
        }

        @Override
        public void grant() {
            FrameEditorActivity target = weakTarget.get();
            if (target != null) {
                target.saveImage(action);
            }
        }
    }
}
