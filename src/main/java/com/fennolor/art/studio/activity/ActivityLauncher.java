package com.fennolor.art.studio.activity;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Runs MainActivity's actions that need the storage permissions, in the way PermissionsDispatcher
 * does: at once when they are granted, else after the user grants them, with MainActivity's
 * rationale dialog first when the system asks for one.
 */
final class ActivityLauncher {
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int REQUEST_STARTCOLLAGE = 10;
    private static final int REQUEST_STARTPICKER = 11;
    private static final int REQUEST_OPENCOLLECTION = 12;
    private static GrantableRequest pendingRequest;

    private ActivityLauncher() {
    }

    static void startCollage(MainActivity target, boolean fromCollage, boolean singleImage, boolean showOptions) {
        run(target, REQUEST_STARTCOLLAGE, () -> target.openCollageMaker(fromCollage, singleImage, showOptions));
    }

    static void startPicker(MainActivity target, int requestCode) {
        run(target, REQUEST_STARTPICKER, () -> target.pickFromGallery(requestCode));
    }

    static void openCollection(MainActivity target) {
        run(target, REQUEST_OPENCOLLECTION, target::openGallery);
    }

    private static void run(MainActivity target, int requestCode, Runnable action) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSIONS)) {
            action.run();
            return;
        }
        pendingRequest = new Request(target, requestCode, action);
        if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSIONS))
            target.showPermissionRationale(pendingRequest);
        else
            ActivityCompat.requestPermissions(target, PERMISSIONS, requestCode);
    }

    static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_STARTCOLLAGE && requestCode != REQUEST_STARTPICKER
                && requestCode != REQUEST_OPENCOLLECTION)
            return;
        if (PermissionUtils.verifyPermissions(grantResults) && pendingRequest != null)
            pendingRequest.grant();
        pendingRequest = null;
    }

    private static final class Request implements GrantableRequest {
        private final WeakReference<MainActivity> weakTarget;
        private final int requestCode;
        private final Runnable action;

        Request(MainActivity target, int requestCode, Runnable action) {
            this.weakTarget = new WeakReference<>(target);
            this.requestCode = requestCode;
            this.action = action;
        }

        @Override
        public void proceed() {
            MainActivity target = weakTarget.get();
            if (target != null)
                ActivityCompat.requestPermissions(target, PERMISSIONS, requestCode);
        }

        @Override
        public void cancel() {
            pendingRequest = null;
        }

        @Override
        public void grant() {
            if (weakTarget.get() != null)
                action.run();
        }
    }
}
