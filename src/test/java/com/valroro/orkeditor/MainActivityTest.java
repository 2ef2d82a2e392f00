/*
 * Checks MainActivity end to end under Robolectric. It covers the menu, starting a round, taking a
 * camera photo or picking a gallery picture as the background, switching cameras and the torch,
 * stickers locked until a video is watched, the back dialog and pausing. Tests drive the activity
 * through Screen helpers and shadow objects, count log lines with ads, and check through SFun what
 * a new launch would find. Gallery answers the media queries that a picked picture leads to.
 */
package com.valroro.orkeditor;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.unity3d.ads.android.UnityAds;
import com.valroro.editor.ImageEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowYuvImage.class)
public class MainActivityTest {

    /**
     * Counts log lines under the tag whose message is exactly the given text; the tests use it for
     * ad calls and window events.
     */
    private static int ads(String tag, String message) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Reads the centre pixel of the chooser entry at the given position, whose drawable must be a
     * BitmapDrawable.
     */
    private static int thumbnailColor(MainActivity activity, int position) {
        ImageView thumb = (ImageView) ((ViewGroup) activity.findViewById(R.id.objects_inner_layout)).getChildAt(position);
        Bitmap bitmap = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void launchShowsMenuLocksUnsavedStickersAndOpensCamera() {
        MainActivity activity = Screen.launch(1).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu).getVisibility());
        assertTrue(activity.findViewById(R.id.button1_start).isShown());
        assertTrue(activity.findViewById(R.id.button2_stat).isShown());
        // None of the three flags is set before anything is stored.
        assertFalse(activity.b4 || activity.b7 || activity.b8);
        assertNotNull(Screen.camera(activity));

        // A stored "1" under b7 makes a new activity start with b7 set and the other two still
        // clear.
        new SFun(activity).setVar("b7", "1");
        MainActivity relaunched = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(relaunched.b7);
        assertFalse(relaunched.b4 || relaunched.b8);
    }

    @Test
    public void startShowsCameraInEditModeAndEverySecondRoundAnAd() {
        MainActivity activity = Screen.launch(1).get();
        Screen.tap(activity, R.id.button1_start);
        Screen.idle(600);
        // After the 600 ms wait the menu is hidden, the camera surface shows and the editor is in
        // EDIT.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.surface).getVisibility());
        assertEquals(ImageEditor.Mode.EDIT, Screen.editor(activity).getMode());
        assertEquals(0, ads("GAdv", "showAD 150"));

        Screen.tap(activity, R.id.back);
        Screen.idle(600);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu).getVisibility());
        Screen.tap(activity, R.id.button1_start);
        // No ad came on the first round; the second start logs one, so an ad comes every second
        // round.
        assertEquals(1, ads("GAdv", "showAD 150"));
    }

    @Test
    public void moreAppsOpensTheStoreOrElseTheWeb() {
        MainActivity activity = Screen.launch(1).get();
        Screen.tap(activity, R.id.button2_stat);
        assertEquals("market://search?q=pub:Fresh+%26+Mint", shadowOf(activity).getNextStartedActivity().getDataString());

        // checkActivities(true) makes Robolectric throw for an intent nothing resolves, so the
        // store link fails and the web address, given resolve info, is started instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Fresh+%26+Mint"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        Screen.tap(activity, R.id.button2_stat);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void photoBecomesTheBackgroundWithFlashAndOpensTheChooser() {
        MainActivity activity = Screen.launch(1).get();
        Screen.tap(activity, R.id.button1_start);
        Screen.idle(600);
        Screen.tap(activity, R.id.photo);
        // A zeroed 640 x 480 frame in a 4:2:0 layout: a full luma plane plus half as many bytes
        // again of chroma.
        shadowOf(Screen.camera(activity)).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);

        CameraView camera = (CameraView) activity.findViewById(R.id.camera);
        ImageView back = (ImageView) activity.findViewById(R.id.editor_back);
        // The photo taken becomes the editor's background bitmap itself, and the camera surface
        // hides.
        assertSame(camera.cam_bmp, ((BitmapDrawable) back.getDrawable()).getBitmap());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.surface).getVisibility());
        View flash = activity.findViewById(R.id.flash);
        assertEquals(View.VISIBLE, flash.getVisibility());
        assertNotNull(flash.getAnimation());
        // Once the flash animation ends the flash is hidden and the sticker chooser shows its nine
        // entries.
        Screen.idle(400);
        assertEquals(View.INVISIBLE, flash.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.objects_inner).getVisibility());
        assertEquals(9, ((ViewGroup) activity.findViewById(R.id.objects_inner_layout)).getChildCount());
    }

    @Test
    @Config(qualifiers = "land")
    public void photoInLandscapeIsNotTurned() {
        MainActivity activity = Screen.launch(1).get();
        Screen.tap(activity, R.id.button1_start);
        Screen.idle(600);
        Screen.tap(activity, R.id.photo);
        // top half white, bottom half black
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // Luma rows 0..239 are 255 and the rest 0; chroma bytes at 128 carry no colour, giving
        // plain white over black.
        Arrays.fill(frame, 0, 640 * 240, (byte) 255);
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        shadowOf(Screen.camera(activity)).invokePreviewCallback(frame);

        Bitmap shot = ((CameraView) activity.findViewById(R.id.camera)).cam_bmp;
        // ORing in each channel's low four bits accepts any channel of 240 or more as white;
        // masking them away below accepts any under 16 as black, allowing for conversion error.
        assertEquals(Color.WHITE, shot.getPixel(shot.getWidth() / 4, shot.getHeight() / 4) | 0xff0f0f0f);
        assertEquals(Color.BLACK, shot.getPixel(shot.getWidth() * 3 / 4, shot.getHeight() * 3 / 4) & 0xfff0f0f0);
    }

    @Test
    public void photoAfterALockedTapStillOpensTheChooser() {
        MainActivity activity = Screen.launch(1).get();
        // The locked sticker 6 is tapped and its dialog refused, then the round is left through
        // the back dialog before the next photo.
        Screen.addSticker(activity, 6);
        Screen.answer(DialogInterface.BUTTON_NEGATIVE);
        Screen.tap(activity, R.id.back);
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        Screen.idle(600);

        Screen.takePhoto(activity);
        assertEquals(9, ((ViewGroup) activity.findViewById(R.id.objects_inner_layout)).getChildCount());
    }

    @Test
    public void toggleSwitchesCamerasAndIsHiddenWithOne() {
        MainActivity activity = Screen.launch(2).get();
        // The toggle shows, and each tap reopens the other camera: 1, then 0, then 1 again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.togglecam).getVisibility());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Screen.tap(activity, R.id.togglecam);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertNotNull(Screen.camera(activity));
        Screen.tap(activity, R.id.togglecam);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // With the shadow's camera info cleared, a launch with 1 shows no toggle.
        ShadowCamera.clearCameraInfo();
        assertEquals(View.INVISIBLE, Screen.launch(1).get().findViewById(R.id.togglecam).getVisibility());
    }

    @Test
    public void torchIsSetOnlyOnACameraThatHasOne() {
        // The device reports a flash and the first camera lists a torch mode, so enableFlash(true)
        // sets it; after the toggle the other camera's mode is anything but torch.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        MainActivity activity = Screen.launch(2).get();
        shadowOf(Screen.camera(activity).getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        ((CameraView) activity.findViewById(R.id.camera)).enableFlash(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Screen.camera(activity).getParameters().getFlashMode());

        Screen.tap(activity, R.id.togglecam);
        assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, Screen.camera(activity).getParameters().getFlashMode());
    }

    /** The gallery's content provider: every picture is at the one path; picture 0 has no row. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by each test before the provider is registered; it is static, so one value serves
         * every query.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has the asked-for columns and, except for picture 0, one row holding
            // path, which assumes a single column is asked for.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (!uri.getLastPathSegment().equals("0")) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * Writes are not needed here: insert gives null, and delete and update change no rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void galleryPictureIsTurnedUprightAndACancelResumesTheCamera() throws Exception {
        ActivityController<MainActivity> controller = Screen.launch(1);
        MainActivity activity = controller.get();
        // 40 x 20, left half red, right half blue, taken turned by 90 degrees
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // Blue everywhere, then red within the clip of the left 20 columns.
        picture.eraseColor(Color.BLUE);
        Canvas left = new Canvas(picture);
        left.clipRect(0, 0, 20, 20);
        left.drawColor(Color.RED);
        File file = new File(activity.getCacheDir(), "picked.jpg");
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        // ROTATE_90 asks a viewer to turn the picture a quarter clockwise, so the red left half
        // should end on top of a 20 x 40 result.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Gallery.path = file.getPath();
        Robolectric.setupContentProvider(Gallery.class, "media");

        Screen.tap(activity, R.id.button1_start);
        Screen.idle(600);
        Screen.tap(activity, R.id.gallery);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The picker opens as a chooser wrapping an ACTION_GET_CONTENT intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The uri ends in 1, so Gallery answers with a row holding the saved file's path.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));

        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.editor_back)).getDrawable()).getBitmap();
        assertEquals(20, shown.getWidth());
        assertEquals(40, shown.getHeight());
        // Loose bounds allow for JPEG loss: (10, 5) in the top half must be mostly red, (10, 35)
        // in the bottom half mostly blue.
        assertTrue(Color.red(shown.getPixel(10, 5)) > 200 && Color.blue(shown.getPixel(10, 5)) < 60);
        assertTrue(Color.blue(shown.getPixel(10, 35)) > 200 && Color.red(shown.getPixel(10, 35)) < 60);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.surface).getVisibility());

        // Back and yes end the round; a new start and pick then try the cancelled case.
        Screen.tap(activity, R.id.back);
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        Screen.idle(600);
        Screen.tap(activity, R.id.button1_start);
        Screen.idle(600);
        Screen.tap(activity, R.id.gallery);
        pick = shadowOf(activity).getNextStartedActivityForResult();
        // Pausing releases the camera; a cancelled pick must open it again.
        controller.pause();
        assertNull(Screen.camera(activity));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNotNull(Screen.camera(activity));
    }

    @Test
    public void galleryPictureWithoutAFilePathIsReadFromItsProvider() throws Exception {
        MainActivity activity = Screen.launch(1).get();
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture);
        // With a null path, picture 2 has a row without a file path and picture 0 has no row; both
        // must be read from the stream the resolver gives for the uri.
        Gallery.path = null;
        Robolectric.setupContentProvider(Gallery.class, "media");
        Screen.tap(activity, R.id.button1_start);
        Screen.idle(600);

        ImageView back = (ImageView) activity.findViewById(R.id.editor_back);
        for (String id : new String[]{"0", "2"}) {
            Uri uri = Uri.parse("content://media/external/images/media/" + id);
            shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture.toByteArray()));
            Object before = back.getDrawable();
            Screen.tap(activity, R.id.gallery);
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(uri));
            // The background must change each time and show the 40-pixel-wide PNG unturned.
            assertNotSame(before, back.getDrawable());
            assertEquals(40, ((BitmapDrawable) back.getDrawable()).getBitmap().getWidth());
        }
    }

    @Test
    public void chooserStickerIsAddedToTheEditor() {
        MainActivity activity = Screen.launch(1).get();
        // Tapping sticker 0 adds one layer and one thumbnail, drawn at the editor centre in the
        // colour ImageEditorTest calls RED.
        Screen.addSticker(activity, 0);
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.thumbs)).getChildCount());
        ImageEditor editor = Screen.editor(activity);
        assertEquals(0xFFE53935, Screen.draw(editor).getPixel(editor.getWidth() / 2, editor.getHeight() / 2));
    }

    @Test
    public void watchedVideoUnlocksTheStickerForGood() {
        MainActivity activity = Screen.launch(1).get();
        Screen.addSticker(activity, 3);
        // Sticker 3 starts in its locked colour and tapping it opens a dialog; the positive answer
        // unlocks it.
        assertEquals(0xFF616161, thumbnailColor(activity, 3));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        Screen.answer(DialogInterface.BUTTON_POSITIVE);

        // Unlocking recolours the entry but adds no layer, stores "1" under b4 and image3, and
        // survives a relaunch; the next tap then adds the sticker.
        assertEquals(0xFF43A047, thumbnailColor(activity, 3));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.thumbs)).getChildCount());
        SFun sFun = new SFun(activity);
        assertEquals("1", sFun.getVar("b4"));
        assertEquals("1", sFun.getVar("image3"));
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().b4);

        Screen.addSticker(activity, 3);
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.thumbs)).getChildCount());
    }

    @Test
    public void cancelOrNoVideoLeavesTheStickerLocked() {
        MainActivity activity = Screen.launch(1).get();
        // Sticker 6 is locked too; refusing its dialog leaves b7 clear.
        Screen.addSticker(activity, 6);
        Screen.answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.b7);

        // With the UnityAds fetched field false, yes brings the notdownload toast, stores nothing
        // for b7 and keeps the locked colour.
        ReflectionHelpers.setStaticField(UnityAds.class, "fetched", false);
        Screen.addSticker(activity, 6);
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.notdownload), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.b7);
        assertEquals("", new SFun(activity).getVar("b7"));
        assertEquals(0xFF616161, thumbnailColor(activity, 6));
    }

    @Test
    public void closeSlidesTheChooserAway() {
        MainActivity activity = Screen.launch(1).get();
        Screen.takePhoto(activity);
        // Closing slides the chooser out; after 400 ms it is hidden.
        Screen.tap(activity, R.id.category_back);
        Screen.idle(400);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.objects_inner).getVisibility());
    }

    @Test
    public void backWhileEditingAsksAndYesGivesTheMenuAndACleanEditor() {
        MainActivity activity = Screen.launch(1).get();
        Screen.addSticker(activity, 0);
        // Back while editing asks first; no keeps the editor, and yes returns to the menu with no
        // layers and an empty editor.
        activity.onBackPressed();
        Screen.answer(DialogInterface.BUTTON_NEGATIVE);
        Screen.idle(600);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu).getVisibility());

        Screen.tap(activity, R.id.back);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        Screen.idle(600);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu).getVisibility());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.thumbs)).getChildCount());
        ImageEditor editor = Screen.editor(activity);
        assertEquals(0, Screen.draw(editor).getPixel(editor.getWidth() / 2, editor.getHeight() / 2));

        // On the menu, back finishes the activity directly.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseReleasesAndResumeReopensTheCamera() {
        ActivityController<MainActivity> controller = Screen.launch(1);
        // Pausing releases the camera and logs one setFocusedWindow; resuming reopens it, and
        // destroying logs one removeWindow.
        controller.pause();
        assertNull(Screen.camera(controller.get()));
        assertEquals(1, ads("ViewServer", "setFocusedWindow"));
        controller.resume();
        Screen.idle(600);
        assertNotNull(Screen.camera(controller.get()));
        controller.pause().stop().destroy();
        assertEquals(1, ads("ViewServer", "removeWindow"));
    }
}
