package com.fennolor.art.studio.fragment;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Runtime-permission dispatch for ProfileFragment, in the shape PermissionsDispatcher generates:
 * the gallery picker runs once storage may be read; otherwise the permission is asked for, after
 * the fragment's rationale dialog when the system says one is due.
 */
final class PermissionHelper {
    private static final int REQUEST_PICKIMAGE = 0;
    private static final String[] PERMISSION_PICKIMAGE = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
    private static GrantableRequest pendingPickImage;

    private PermissionHelper() {
    }

    static void launchGalleryPicker(@NonNull ProfileFragment target, int requestCode) {
        if (PermissionUtils.hasSelfPermissions(target.requireActivity(), PERMISSION_PICKIMAGE)) {
            target.pickImage(requestCode);
        } else {
            pendingPickImage = new PickImagePermissionRequest(target, requestCode);
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PICKIMAGE)) {
                target.requestPermission(pendingPickImage);
            } else {
                target.requestPermissions(PERMISSION_PICKIMAGE, REQUEST_PICKIMAGE);
            }
        }
    }

    static void handlePermissionResult(@NonNull ProfileFragment target, int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_PICKIMAGE) {
            if (PermissionUtils.verifyPermissions(grantResults) && pendingPickImage != null) {
                pendingPickImage.grant();
            }
            pendingPickImage = null;
        }
    }

    private static final class PickImagePermissionRequest implements GrantableRequest {
        private final WeakReference<ProfileFragment> weakTarget;
        private final int requestCode;

        private PickImagePermissionRequest(@NonNull ProfileFragment target, int requestCode) {
            this.weakTarget = new WeakReference<>(target);
            this.requestCode = requestCode;
        }

        @Override
        public void proceed() {
            ProfileFragment target = weakTarget.get();
            if (target == null) return;
            target.requestPermissions(PERMISSION_PICKIMAGE, REQUEST_PICKIMAGE);
        }

        @Override
        public void cancel() {
        }

        @Override
        public void grant() {
            ProfileFragment target = weakTarget.get();
            if (target == null) return;
            target.pickImage(requestCode);
        }
    }
}
