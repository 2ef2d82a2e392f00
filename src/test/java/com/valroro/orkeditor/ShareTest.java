/*
 * Puts the app on the share screen before each test by launching with one camera, taking a photo
 * with the first sticker and tapping btn_ok. Each test then checks one outcome through Robolectric
 * shadows: the composed picture and the timed button reveal, the gallery save, the share chooser,
 * the package-targeted send with its store-page fallback, or the VK login before sharing.
 */
package com.valroro.orkeditor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.vk.sdk.VKSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode is needed so getPixel and sameAs read real pixels. The YuvImage shadow lets
 * the camera frame become a picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowYuvImage.class)
public class ShareTest {
    private MainActivity activity;

    /** A photo with the first sticker on it, finished with btn_ok. */
    @Before
    public void finish() {
        activity = Screen.launch(1).get();
        // addSticker takes the photo first when the sticker chooser is hidden, and at launch it is
        // hidden.
        Screen.addSticker(activity, 0);
        Screen.tap(activity, R.id.btn_ok);
    }

    /**
     * The five strings are joined by single spaces in this order. The result must match the
     * EXTRA_TEXT the app sends.
     */
    private String sharerText() {
        return activity.getString(R.string.iplay) + " " + activity.getString(R.string.inapp) + " "
                + activity.getString(R.string.app_name) + " " + activity.getString(R.string.hash) + " "
                + activity.getString(R.string.share_link);
    }

    /**
     * This is the app-named folder under the public Pictures directory, where both save and share
     * are expected to leave the file.
     */
    private File picturesDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(R.string.app_name));
    }

    @Test
    public void finishComposesThePictureAndShowsTheButtonsOneByOne() {
        Bitmap picture = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.share_img)).getDrawable()).getBitmap();
        // The check is object identity: the view shows the activity's bitmap_sh itself.
        assertSame(activity.bitmap_sh, picture);
        // The centre must be exactly opaque 0xFFE53935. The corner pixel (2,2) must equal what
        // editor_back draws there, so the picture is laid over that background.
        assertEquals(0xFFE53935, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
        assertEquals(Screen.draw(activity.findViewById(R.id.editor_back)).getPixel(2, 2), picture.getPixel(2, 2));
        // One GAdv log line means exactly one interstitial was requested on finish.
        assertEquals(1, ShadowLog.getLogsForTag("GAdv").size());

        // The buttons appear staggered. After 650 ms only save shows. After 2150 ms in total, all
        // four show.
        Screen.idle(650);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.save).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.share).getVisibility());
        Screen.idle(1500);
        for (int id : new int[]{R.id.save, R.id.vk, R.id.in, R.id.share}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void saveWritesThePictureWhereTheGallerySeesIt() {
        Screen.tap(activity, R.id.save);
        // Save runs without idling, so the file is there right after the tap, and it is the only
        // one in the folder.
        File[] files = picturesDir().listFiles();
        assertEquals(1, files.length);
        // The decoded file must match bitmap_sh pixel for pixel.
        assertTrue(BitmapFactory.decodeFile(files[0].getPath()).sameAs(activity.bitmap_sh));
        // The absolute path must reach the media scanner, or the gallery would not list the file.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getAbsolutePath()));
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsThePictureAndTheText() {
        Screen.tap(activity, R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(sharerText(), send.getStringExtra(Intent.EXTRA_TEXT));
        // No save tap happens here, so sharing itself must write the file that the stream Uri
        // points at.
        assertEquals(Uri.fromFile(picturesDir().listFiles()[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void instagramGetsThePictureOrElseItsStorePage() {
        // Activity checks are still off, so Robolectric starts any intent, including the send
        // aimed at that package.
        Screen.tap(activity, R.id.in);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.instagram.android", send.getPackage());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // With checks on, starting an unresolvable intent throws ActivityNotFoundException. The
        // package-targeted send now fails, and only the market intent, given a ResolveInfo, can
        // start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.instagram.android"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, new ResolveInfo());
        Screen.tap(activity, R.id.in);
        assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void vkLogsInFirstAndThenSharesTheKeptPicture() {
        // With no VK session, the tap first starts the VK login activity for a result.
        Screen.tap(activity, R.id.vk);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.vk.sdk.VKServiceActivity", login.intent.getComponent().getClassName());
        // A cancelled login must neither open the share dialog nor show a toast.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertNull(activity.getFragmentManager().findFragmentByTag("VK_SHARE_DIALOG"));
        assertNull(ShadowToast.getLatestToast());

        Screen.tap(activity, R.id.vk);
        login = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        // Idling lets the fragment transaction run, so the dialog can be found by its tag.
        Screen.idle(0);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("VK_SHARE_DIALOG"));
        // Logging out clears the session so that the next test's first vk tap again asks for a
        // login.
        VKSdk.logout();
    }
}
