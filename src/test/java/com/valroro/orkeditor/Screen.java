package com.valroro.orkeditor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.animation.ValueAnimator;
import com.valroro.editor.ImageEditor;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user does: launch with cameras, tap views, take photos, read pixels. */
public class Screen {
    /**
     * Registers the given number of cameras before setup, so MainActivity finds them when it
     * starts; 0 registers none. The 600 ms idle then lets the startup work posted to the looper
     * run.
     */
    public static ActivityController<MainActivity> launch(int cameras) {
        // nineoldandroids keeps its running animations in statics that outlive a test; left
        // over, they hold up the next test's animations
        ValueAnimator.clearAllAnimations();
        for (int i = 0; i < cameras; i++) {
            ShadowCamera.addCameraInfo(i, new Camera.CameraInfo());
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(600);
        return controller;
    }

    /**
     * Moves the paused main looper's clock ahead by millis and runs what falls due; 0 runs only
     * what is already due.
     */
    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    public static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Taps a button of the dialog on screen; the dialog hands the tap on through the looper. */
    public static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(0);
    }

    public static Camera camera(Activity activity) {
        // Reads the camera view's private field mCam by reflection, so renaming that field breaks
        // this at run time, not at compile time.
        return ReflectionHelpers.getField(activity.findViewById(R.id.camera), "mCam");
    }

    /** Starts a round and delivers a preview frame after a tap on the photo button. */
    public static void takePhoto(MainActivity activity) {
        tap(activity, R.id.button1_start);
        idle(600);
        tap(activity, R.id.photo);
        // 640 * 480 * 3 / 2 = 460800 bytes, the size of one 640x480 NV21 frame: a full-size luma
        // plane plus chroma at half size.
        shadowOf(camera(activity)).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        idle(400);
    }

    /** Takes a photo and adds the chooser's sticker at that position. */
    public static void addSticker(MainActivity activity, int position) {
        // Takes a photo only if the sticker chooser is not already showing, so a second call puts
        // another sticker on the same photo.
        if (activity.findViewById(R.id.objects_inner).getVisibility() != View.VISIBLE) {
            takePhoto(activity);
        }
        ((ViewGroup) activity.findViewById(R.id.objects_inner_layout)).getChildAt(position).performClick();
    }

    public static ImageEditor editor(Activity activity) {
        return (ImageEditor) activity.findViewById(R.id.editor_layout).findViewById(R.id.editor);
    }

    /**
     * The view must already be laid out, since Bitmap.createBitmap throws on a width or height of
     * 0.
     */
    public static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
