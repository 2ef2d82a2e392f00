package com.valroro.orkeditor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKShareDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the finished picture to the gallery and hands it to the share chooser, Instagram or VK.
 * A picture is written once; a second button on the same picture reuses its file.
 */
public class Share {
    private static final String INSTAGRAM = "com.instagram.android";

    private Activity activity;
    /**
     * Compared by identity: only the same Bitmap object counts as already saved.
     */
    private Bitmap savedPicture = null;
    private File savedFile = null;
    /** The picture and text waiting for a VK login to finish. */
    private Bitmap vkPicture = null;
    private String vkText = null;

    public Share(Activity activity) {
        this.activity = activity;
        VKSdk.customInitialize(activity, activity.getResources().getInteger(R.integer.com_vk_sdk_AppId), null);
    }

    public void shareButtons(Bitmap picture, String type, String text) {
        // VK needs a login first and returns before save, so only the other types write a file.
        if (type.equals("vk")) {
            if (VKSdk.isLoggedIn()) {
                showVK(picture, text);
            } else {
                // Kept until activityResultVK hears the result of the login.
                vkPicture = picture;
                vkText = text;
                VKSdk.login(activity, VKScope.WALL, VKScope.PHOTOS);
            }
            return;
        }

        File file = save(picture);
        if (file == null) {
            // If the write failed, nothing is shown or started.
            return;
        }
        if (type.equals("save")) {
            Toast.makeText(activity, R.string.saved, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (type.equals("in")) {
            // Limits the send to Instagram; if it is absent, startActivity throws
            // ActivityNotFoundException.
            intent.setPackage(INSTAGRAM);
            // Without Instagram the store page opens instead, in the store app or else the browser.
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + INSTAGRAM)));
                } catch (ActivityNotFoundException anfe) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + INSTAGRAM)));
                }
            }
        } else if (type.equals("share")) {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_via)));
        }
    }

    /** Writes the picture as a PNG in Pictures/<app name> and tells the media scanner. */
    private File save(Bitmap picture) {
        // Reuse rests on object identity; pixels are not compared.
        if (picture == savedPicture) {
            return savedFile;
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(R.string.app_name));
        dir.mkdirs();
        // Named by the current time in milliseconds.
        File file = new File(dir, "picture_" + System.currentTimeMillis() + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // Lets the gallery list the new file.
        MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()}, new String[]{"image/png"}, null);
        savedPicture = picture;
        savedFile = file;
        return file;
    }

    private void showVK(Bitmap picture, String text) {
        new VKShareDialogBuilder()
                .setText(text)
                .setAttachmentImages(new VKUploadImage[]{new VKUploadImage(picture, VKImageParameters.pngImage())})
                .show(activity.getFragmentManager(), "VK_SHARE_DIALOG");
    }

    public void resumeVK() {
        VKSdk.wakeUpSession(activity);
    }

    /** The VK SDK keeps no state that a pause changes. */
    public void pauseVK() {
    }

    public void destroyVK() {
        // A login that ends after this shows no dialog.
        vkPicture = null;
        vkText = null;
    }

    /** Hands a result to the VK SDK; a login it brings goes on to the share dialog. */
    public void activityResultVK(int requestCode, int resultCode, Intent data) {
        VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken token) {
                // Null once destroyVK has run or the share was already shown, so the login alone
                // shows nothing.
                if (vkPicture != null) {
                    showVK(vkPicture, vkText);
                    // Cleared so a later result cannot show the same share again.
                    vkPicture = null;
                    vkText = null;
                }
            }

            @Override
            public void onError(VKError error) {
                // a login left without an answer brings no error
                if (error != null && error.errorCode != VKError.VK_CANCELED) {
                    Toast.makeText(activity, R.string.vk_login_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
