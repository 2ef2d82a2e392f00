/*
 * Runs a photo sticker editor: the front camera or a gallery pick supplies a background picture, a
 * horizontal chooser adds sticker images to an editor fragment over it, and the finished composite
 * goes to share and save buttons. GameState, the editor fragment, CameraView and the Unity Ads
 * listener call back into this activity, and those callbacks move it between the camera, editing
 * and sharing stages. The yesClick flag is the shared input gate: handlers do nothing while it is
 * false, and it is reopened by the GameState end callbacks, chooser animations, photo and dialog
 * paths. Three sticker slots stay locked until a rewarded video is watched unskipped, with their
 * state kept under SFun keys b4, b7 and b8. Ad calls happen on camera toggles, every second start
 * and each finish.
 */
package com.valroro.orkeditor;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.valroro.editor.ImageEditor;
import com.valroro.editor.ImageEditorFragment;
import com.nineoldandroids.animation.Animator;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;
import com.wazzapps.sendstatlib.SendStat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Implements four callback interfaces so that GameState stage transitions, editor fragment events,
 * Unity Ads video events and camera shots all arrive here and update the same view and flag state.
 */
public class MainActivity extends ActionBarActivity implements GameState.GameStateCallback, ImageEditorFragment.ImageEditorCallback, IUnityAdsListener, CameraView.CameraViewCallback
{
    private static final boolean DEBUG_MODE = false;

    private static final String TAG = "MainActivity";

    /**
     * Request code passed to startActivityForResult for the gallery chooser and matched in
     * onActivityResult.
     */
    private static final int SELECT_PICTURE = 1;

    public SendStat WAStat;
    public SFun sFun;
    public GAdv adV;
    public GameState gameState;
    public Share shareAll;

    private CameraView camera;
    private AlphaAnimation flashAnim;
	/**
	 * Input gate checked by almost every click handler; set false before an animated or
	 * asynchronous transition and set true again by the matching end callback, so taps during a
	 * transition are ignored.
	 */
	private boolean yesClick = true;
	private boolean startGame = true;
    private boolean endGame = false;
    private int displayW;
    private int displayH;

    /**
     * Incremented on each start; its parity picks which ad call runs in onStartClick and
     * mainFinish, and showAdv makes the WAStat branch in mainFinish run at most once per activity
     * instance.
     */
    private int countGames = 0;
    private boolean showAdv = false;

    /**
     * Unlock flags for sticker positions 3, 6 and 7; each starts true and onCreate clears it when
     * its SFun key is still empty.
     */
    boolean b4 = true;
    boolean b7 = true;
    boolean b8 = true;
    public Bitmap bitmap_back=null;
    public Bitmap bitmap_sh=null;
    private String share_link="";
    private String sharerText;
    /**
     * Each row of stickers holds full-size editor drawables and the same row of stickers_small
     * holds the matching thumbnails, index for index; stickers_small_lock is never filled here.
     */
    private ArrayList<ArrayList<Integer>> stickers=new ArrayList<ArrayList<Integer>>();
    private ArrayList<ArrayList<Integer>> stickers_small=new ArrayList<ArrayList<Integer>>();
    private ArrayList<ArrayList<Integer>> stickers_small_lock =new ArrayList<ArrayList<Integer>>();
    private ImageEditorFragment editorFragment=null;
    /**
     * choose and chooseView remember which locked thumbnail asked for a video, so checkCategory
     * can unlock it after the ad closes.
     */
    private View chooseView;
    /**
     * Starts true and is only set from onVideoCompleted, so onHide unlocks nothing unless a video
     * was reported as completed without skipping.
     */
    private boolean skipVideo=true;
    private int choose=0;

    // Run the Activity
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Window features must be requested before super.onCreate and setContentView add any
        // content, and the fullscreen flag is set at the same point so the first layout already
        // covers the whole display.
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        shareAll = new Share(this);
        adV = new GAdv(this);

        camera = (CameraView) findViewById(R.id.camera);
        camera.setFrontCamera();
        camera.open();
        camera.setCallback(this);

        WAStat = new SendStat(this);
        WAStat.setLayout(R.id.inflate_layout);

        if (!DEBUG_MODE) {
            WAStat.requestData();
            UnityAds.init(this, getString(R.string.unityid), this);
            UnityAds.setListener(this);
        }

        share_link=getResources().getString(R.string.share_link);

        sFun = new SFun(this);

        gameState = new GameState(this);
        gameState.setCallback(this);

        // Flash effect for a shot: fades the flash view from opaque to transparent in 200 ms,
        // fillAfter keeps the end state, and the end listener hides the view.
        flashAnim = new AlphaAnimation(1.0f, 0.0f);
        flashAnim.setDuration(200);
        flashAnim.setFillAfter(true);
        flashAnim.setAnimationListener(new AlphaAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.flash).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        displayH = displaymetrics.heightPixels;
        displayW = displaymetrics.widthPixels;

        Log.d("display", (String.valueOf(displayW) + " " + String.valueOf(displayH)));

        // Both start and more buttons are sized from the display height: width is 30% of it and
        // height keeps the drawable's aspect ratio, e.g. a 1920 px height and a 200x100 drawable
        // give 576x288.
        BitmapDrawable b1 = (BitmapDrawable) ContextCompat.getDrawable(MainActivity.this, R.mipmap.b_start);
        float ratio1 = (float) b1.getBitmap().getHeight() / b1.getBitmap().getWidth();
        BitmapDrawable b2 = (BitmapDrawable) ContextCompat.getDrawable(MainActivity.this, R.mipmap.b_more);
        float ratio2 = (float) b2.getBitmap().getHeight() / b2.getBitmap().getWidth();

        findViewById(R.id.button1_start).getLayoutParams().width = (int) (displayH * 0.3);
        findViewById(R.id.button1_start).getLayoutParams().height = (int) (displayH * 0.3 * ratio1);
        findViewById(R.id.button2_stat).getLayoutParams().width = (int) (displayH * 0.3);
        findViewById(R.id.button2_stat).getLayoutParams().height = (int) (displayH * 0.3 * ratio2);

        // Share and save buttons start hidden; other code is expected to show them for the sharing
        // stage.
        findViewById(R.id.save).setVisibility(View.INVISIBLE);
        findViewById(R.id.vk).setVisibility(View.INVISIBLE);
        findViewById(R.id.in).setVisibility(View.INVISIBLE);
        findViewById(R.id.share).setVisibility(View.INVISIBLE);

        // editor images and their thumbnails; locked items show a locked thumbnail until unlocked
        stickers.add(new ArrayList<Integer>());
        stickers.get(stickers.size()-1).add(R.drawable.s_1);
        stickers.get(stickers.size()-1).add(R.drawable.s_2);
        stickers.get(stickers.size()-1).add(R.drawable.s_3);
        stickers.get(stickers.size()-1).add(R.drawable.s_4);
        stickers.get(stickers.size()-1).add(R.drawable.s_5);
        stickers.get(stickers.size()-1).add(R.drawable.s_6);
        stickers.get(stickers.size() - 1).add(R.drawable.s_7);
        stickers.get(stickers.size()-1).add(R.drawable.s_8);
        stickers.get(stickers.size()-1).add(R.drawable.s_9);

        stickers_small.add(new ArrayList<Integer>());
        stickers_small.get(stickers_small.size()-1).add(R.mipmap.b_1);
        stickers_small.get(stickers_small.size()-1).add(R.mipmap.b_2);
        stickers_small.get(stickers_small.size()-1).add(R.mipmap.b_3);
        // An empty SFun value means the slot was never unlocked, so the locked thumbnail is used
        // and the flag cleared; any non-empty value, as written by checkCategory, shows the normal
        // thumbnail.
        if(sFun.getVar("b4").equals("")) {
            stickers_small.get(stickers_small.size() - 1).add(R.mipmap.b_4_l);
            b4 = false;
        }
        else{
            stickers_small.get(stickers_small.size()-1).add(R.mipmap.b_4);
        }
        stickers_small.get(stickers_small.size()-1).add(R.mipmap.b_5);
        stickers_small.get(stickers_small.size()-1).add(R.mipmap.b_6);

        if(sFun.getVar("b7").equals(""))
        {
            stickers_small.get(stickers_small.size()-1).add(R.mipmap.b_7_l);
            b7=false;
        }
        else{
            stickers_small.get(stickers_small.size()-1).add(R.mipmap.b_7);
        }
        if(sFun.getVar("b8").equals(""))
        {
            stickers_small.get(stickers_small.size()-1).add(R.mipmap.b_8_l);
            b8=false;
        }
        else{
            stickers_small.get(stickers_small.size()-1).add(R.mipmap.b_8);
        }
        stickers_small.get(stickers_small.size()-1).add(R.mipmap.b_9);


        // The editor fragment is declared in the layout, so it exists once setContentView has run
        // and can receive this activity as its callback.
        editorFragment=(ImageEditorFragment)getSupportFragmentManager().findFragmentById(R.id.editor);
        editorFragment.setCallback(this);



        // These empty listeners make each panel clickable, so taps on it are consumed there
        // instead of reaching views underneath.
        findViewById(R.id.loading).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        findViewById(R.id.inner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        findViewById(R.id.share_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        findViewById(R.id.surface).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        findViewById(R.id.bot_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        // With only one camera there is nothing to switch to, so the toggle button is hidden.
        if (Camera.getNumberOfCameras() == 1)
        {
            Log.d(TAG, "Just one camera :((");
            findViewById(R.id.togglecam).setVisibility(View.INVISIBLE);
        }

        ViewServer.get(this).addWindow(this);
    }

    /**
     * startGame closes the input gate, and GameState reopens it via onStartGameEnd; the camera
     * surface is shown and the editor set to EDIT mode in the same tap.
     */
    public void onStartClick(View v)
    {
		if(yesClick)
		{
			startGame();
            countGames++;

            if (!DEBUG_MODE) {
                // Runs the ad call on every second start only, e.g. after the 2nd and 4th taps.
                if (countGames % 2 == 0) {
                    adV.showAD(150);
                }
            }

			findViewById(R.id.surface).setVisibility(View.VISIBLE);

            editorFragment.setEditorMode(ImageEditor.Mode.EDIT);
		}
    }

    /**
     * Tries the store app scheme first; if no app handles it, the same search opens as a web page.
     */
    public void onMoreClick(View v)
    {
		if(yesClick)
		{
			try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Fresh+%26+Mint")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Fresh+%26+Mint")));
            }
		}
    }

    public void onBackClick(View v)
    {
        mainRepeat();
    }
    /**
     * The four share handlers differ only in the target key passed to Share; bitmap_sh and
     * sharerText are filled by ImageEditorDone and mainFinish.
     */
    public void onVkClick(View v)
    {
        if(yesClick)
        {
            shareAll.shareButtons(bitmap_sh,"vk",sharerText);
        }
    }
    public void onShareClick(View v)
    {
            if(yesClick)
            {
                shareAll.shareButtons(bitmap_sh,"share",sharerText);
            }
    }
    public void onInstaClick(View v)
    {
        if(yesClick)
        {
            shareAll.shareButtons(bitmap_sh,"in",sharerText);
        }
    }
    public void onSaveClick(View v)
    {
        if(yesClick)
        {
            shareAll.shareButtons(bitmap_sh,"save",sharerText);
        }
    }
    public void onRepeatClick(View v)
    {
        mainRepeat();
    }

    /**
     * CameraView delivers the picture asynchronously through OnShot, which then switches to the
     * editing stage.
     */
    public void onPhotoClick(View v) {

        if(yesClick)
        {
            camera.shot();
        }
    }

    /**
     * Every accepted camera switch also triggers an ad call.
     */
    public void onToggleClick(View v) {

        if(yesClick)
        {
            camera.toggleCamera();
            if (!DEBUG_MODE) {
                adV.showAD(150);
            }
        }
    }

    /**
     * Opens a chooser for any content returning an image; the result comes back in
     * onActivityResult under SELECT_PICTURE.
     */
    public void onGalleryClick(View v) {

        if(yesClick)
        {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
         }
    }

    /**
     * Returns clockwise degrees from the file's EXIF orientation tag: the three rotate values map
     * to 90, 180 or 270, while a missing tag (default 1), flip values or any exception give 0.
     */
    public int getCameraPhotoOrientation(Context context,Uri imageUri,String imagePath){
        int rotate = 0;
        try {
            context.getContentResolver().notifyChange(imageUri, null);
            File imageFile = new File(imagePath);

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

        } catch (Exception e) {
            // Failures are only logged, leaving rotate at 0 so the picture is shown unturned.
            e.printStackTrace();
        }
        return rotate;
    }
    /**
     * Hours are dropped: 3725 s gives 3725 % 3600 = 125, so 2 minutes and 5 seconds, "02:05".
     */
    public String secToTime(int sec) {

        int minutes = (sec % 3600) / 60;
        int seconds = sec % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Builds the share caption from four strings plus the share link, picks an ad call, then asks
     * GameState to run the finish transition, which ends in onFinishGameEnd.
     */
    public  void mainFinish()
    {
        endGame=true;
        sharerText = getString(R.string.iplay) + " "
                + getString(R.string.inapp) + " "
                + getString(R.string.app_name) + " "
                + getString(R.string.hash) + " "+share_link;

        if (!DEBUG_MODE) {
            // The WAStat call happens on the first finish with an even countGames; every other
            // finish uses adV, e.g. finishes after starts 1, 2, 4 call adV, WAStat, adV.
            if (countGames % 2 == 0 && !showAdv) {
                showAdv = true;
                WAStat.showAD(200);
            } else
                adV.showAD(200);
        }

        gameState.finishGame();
   }
    /**
     * The result has bmp2's size and config; bmp1 is drawn first at the origin with the identity
     * matrix, so any part beyond bmp2's bounds is cut off, and bmp2 is drawn on top.
     */
    public static Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp2.getWidth(), bmp2.getHeight(), bmp2.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, 0, 0, null);
        return bmOverlay;
    }

    /**
     * Closes the input gate before asking GameState to animate; onStartGameEnd reopens it.
     */
    public void startGame()
    {
        yesClick = false;
        endGame =false;

        gameState.startGame();

        if (startGame)
        {

        }
    }


    /**
     * Slides the sticker panel down and only hides it and reopens input when the animation ends,
     * so a second tap cannot restart it midway.
     */
    public void onCategoryBack(View v)
    {
        if(yesClick)
        {
            yesClick = false;

            YoYo.with(Techniques.SlideOutDown)
                    .duration(300)
                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            findViewById(R.id.objects_inner).setVisibility(View.INVISIBLE);
                            yesClick = true;


                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    })
                    .playOn(findViewById(R.id.objects_inner));
        }
    }

    /**
     * choose is a zero-based thumbnail index, so positions 3, 6 and 7 unlock the 4th, 7th and 8th
     * stickers: the thumbnail is swapped, the SFun key set to "1" and the flag raised.
     */
    private void checkCategory() {
        if(choose==3)
        {
            ((ImageView)chooseView).setImageResource(R.mipmap.b_4);
            sFun.setVar("b4","1");
            b4 =true;
        }
        if(choose==6)
        {
            ((ImageView)chooseView).setImageResource(R.mipmap.b_7);
            sFun.setVar("b7","1");
            b7 =true;
        }
        if(choose==7)
        {
            ((ImageView)chooseView).setImageResource(R.mipmap.b_8);
            sFun.setVar("b8","1");
            b8 =true;
        }
    }

    /**
     * Shows the sticker panel with a slide-in and rebuilds its thumbnails from sitems, binding
     * each to the full-size item at the same index in items; the caller must reopen yesClick.
     */
    private void CreateChooser(final int category, final ArrayList<Integer> items, final ArrayList<Integer> sitems, LinearLayout container)
    {
         yesClick=false;
        findViewById(R.id.objects_inner).setVisibility(View.VISIBLE);

        YoYo.with(Techniques.SlideInUp)
                .duration(300)
                .playOn(findViewById(R.id.objects_inner));

        int childCount = container.getChildCount();

        // Each existing thumbnail owns a bitmap decoded in an earlier call, so it is recycled
        // before the views are dropped; the cast expects every child to be an ImageView holding a
        // BitmapDrawable.
        for(int i=0;i<childCount;i++)
        {
            ImageView img_child= (ImageView)container.getChildAt(i);
            Bitmap mBitmap = ((BitmapDrawable)img_child.getDrawable()).getBitmap();
            if (mBitmap!=null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
        }

        container.removeAllViews();
        for(int i=0;i<items.size();i++)
        {
            try
            {
                ImageView thumb = new ImageView(this);
                final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // Each thumbnail gets half the margin on its left and the full margin top and
                // bottom; only the last one also gets half on its right, e.g. 16 px gives 8, 16,
                // 8, 16 for the last.
                int lpm = (int) getResources().getDimension(R.dimen.editor_margin);
                if(i==items.size()-1){
                    lp.setMargins(lpm/2, lpm, lpm/2, lpm);
                }else{
                    lp.setMargins(lpm/2, lpm, 0, lpm);
                }

                thumb.setLayoutParams(lp);
                // A failing decode or view setup only skips that thumbnail because the exception
                // is swallowed below.
                Bitmap bm=BitmapFactory.decodeResource(getResources(),sitems.get(i));
                thumb.setImageBitmap(bm);

                final int position = i;
                thumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Taps on a locked slot store the tap for a later unlock and offer a video
                        // instead of adding the sticker.
                        if ((position == 3 && !b4) || (position == 6 && !b7) || (position == 7 && !b8)) {
                            showUnityAd();
                            choose = position;
                            chooseView = view;
                        } else {
                            // Unlocked taps add the full-size drawable to the editor and keep it
                            // in EDIT mode.
                            editorFragment.addImageResource(items.get(position));
                            editorFragment.setEditorMode(ImageEditor.Mode.EDIT);
                        }
                    }
                });
                container.addView(thumb);
            } catch (Exception ex) {}
        }
    }

    /**
     * Picks the reset path from what is on screen: the camera stage resets at once, a stage
     * showing btn_ok asks first, and any other stage resets at once; GameState then calls
     * onRepeatGameEnd.
     */
    public void mainRepeat()
    {
        if (yesClick)
        {
            yesClick = false;

            if (findViewById(R.id.surface).getVisibility() == View.VISIBLE)
            {
                gameState.repeatGame();
            }
            else if(findViewById(R.id.btn_ok).getVisibility()==View.VISIBLE)
            {
                // The dialog cannot be cancelled, so one of its buttons must run and either reset
                // or reopen the input gate closed above.
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("")
                        .setCancelable(false)
                        .setMessage(R.string.really_quit)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                gameState.repeatGame();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                yesClick = true;
                            }
                        }).show();


            }
            else
            {
                gameState.repeatGame();

            }
        }
    }

    @Override
    public void onBackPressed()
    {
		// An invisible menu means a stage other than the start menu is shown, so back acts as
		// repeat instead of closing the activity.
		if (this.findViewById(R.id.menu).getVisibility() == View.INVISIBLE)
		{
			mainRepeat();
		}
		else
		{
			super.onBackPressed();
		}
    }

    @Override
    public void onResume()
    {
        super.onResume();
        shareAll.resumeVK();
        if (camera != null)
            camera.onResume();

        if(!DEBUG_MODE) {
            UnityAds.changeActivity(this);
            UnityAds.setListener(this);
        }

        // The Handler is created on the UI thread, so resumeCamera runs there 500 ms after the
        // earlier camera.onResume.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                camera.resumeCamera();
            }
        }, 500);

    }

    @Override
    public void onDestroy() {
		super.onDestroy();
        shareAll.destroyVK();
        ViewServer.get(this).removeWindow(this);
    }

    @Override
    public void onPause() {
		super.onPause();
        shareAll.pauseVK();
        if (camera != null)
            camera.onPause();

        ViewServer.get(this).setFocusedWindow(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Share receives every activity result before the gallery result is handled.
        shareAll.activityResultVK(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
        {

            if (requestCode == SELECT_PICTURE)
            {

                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                if (cursor != null)
                {
                    // Only the first row is read. The stored file path is needed both for decoding
                    // and for reading the EXIF orientation; without one (no row, or a provider with
                    // no local file) the picture is read from the provider, unturned.
                    boolean hasRow = cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                    cursor.close();

                    int rotateImage = getCameraPhotoOrientation(this, selectedImage, picturePath);
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotateImage);

                    // Decoding by file path comes first; a null result, including when no path was
                    // found, falls back to the provider stream, and if that also fails the pick is
                    // dropped.
                    Bitmap uploadedImage = BitmapFactory.decodeFile(picturePath);
                    if (uploadedImage == null) {
                        try {
                            InputStream stream = getContentResolver().openInputStream(selectedImage);
                            uploadedImage = BitmapFactory.decodeStream(stream);
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (uploadedImage == null) return;
                    }
                    // Applies the EXIF rotation with filtering; a 90 or 270 degree turn swaps
                    // width and height.
                    uploadedImage = Bitmap.createBitmap(uploadedImage, 0, 0, uploadedImage.getWidth(), uploadedImage.getHeight(), matrix, true);

                    findViewById(R.id.surface).setVisibility(View.INVISIBLE);

                    ((ImageView)findViewById(R.id.editor_back)).setImageBitmap(uploadedImage);
                }
            }
        }
        else
        {
            // A cancelled or failed result restarts the camera preview.
            camera.resumeCamera();
        }
    }
    @Override
    public void onRepeatGameEnd()
    {
        // Called by GameState at the end of a reset: reopens input, clears the editor, hides the
        // sticker panel and scrolls it back to the start after 100 ms.
        yesClick = true;
        editorFragment.reset();
        findViewById(R.id.objects_inner).setVisibility(View.INVISIBLE);

        findViewById(R.id.objects_inner).postDelayed(new Runnable() {
            @Override
            public void run() {
                ((HorizontalScrollView)findViewById(R.id.objects_inner)).fullScroll(HorizontalScrollView.FOCUS_LEFT);
            }
        }, 100);

    }

    @Override
    public void onFinishGameEnd()
    {
        yesClick = true;
    }

    @Override
    public void onStartGameEnd()
    {
        yesClick = true;
    }

    /**
     * Returns the negated angle in degrees of atan2(centerX - targetX, centerY - targetY): a
     * target 10 px right of the center gives atan2(-10, 0) = -90, returned as 90, and a target
     * straight above gives 0.
     */
    public float getAngle(float targetX, float targetY,float centerX,float centerY)
    {
        float angle = (float)Math.toDegrees(Math.atan2(centerX - targetX, centerY - targetY));
        Log.d("angle",String.valueOf(angle));
        return -angle;
    }

    @Override
    public void ImageEditorAdd() {

    }
    @Override
    public void ImageEditorDone() {
        // The background view is captured through its drawing cache before the cache is turned off
        // again, then the editor result is drawn over it to form bitmap_sh.
        editorFragment.setEditorMode(ImageEditor.Mode.FINAL);
        findViewById(R.id.editor_back).setDrawingCacheEnabled(true);
        bitmap_back= Bitmap.createBitmap(findViewById(R.id.editor_back).getDrawingCache());

        findViewById(R.id.editor_back).setDrawingCacheEnabled(false);
        // overlay sizes the image from the editor result, so the background is clipped to it.
        bitmap_sh =  MainActivity.overlay(bitmap_back, editorFragment.getResult());

        ((ImageView)findViewById(R.id.share_img)).setImageBitmap(bitmap_sh);

        mainFinish();

    }

    @Override
    public void ImageEditorUnDone() {

    }

    @Override
    public void ImageEditorBack() {

    }

    /**
     * Asks the user before playing a video; unlocking happens later in onHide, driven by choose
     * and chooseView set by the thumbnail tap.
     */
    public void showUnityAd(){

        String message = getString(R.string.video);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // With no ad ready only a toast is shown and nothing is unlocked.
                        if(!DEBUG_MODE) {
                            if (UnityAds.canShow() && UnityAds.canShowAds()) {
                                UnityAds.show();
                            } else {
                                Toast toast_text = Toast.makeText(getApplicationContext(), getString(R.string.notdownload), Toast.LENGTH_SHORT);
                                toast_text.show();

                            }
                        }else
                            openCategory();
                    }
                });

        builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

        // Buttons exist only after show(), so styling happens after it; the null checks guard
        // against a missing button.
        Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        if(cancelButton != null) {
            cancelButton.setBackgroundColor(Color.parseColor("#ff796a"));
            cancelButton.setTextColor(Color.WHITE);
            cancelButton.setTypeface(null, Typeface.BOLD);
            cancelButton.setTextSize(15);
        }
        if(okButton != null) {
            okButton.setBackgroundColor(Color.parseColor("#95dc72"));
            okButton.setTextColor(Color.WHITE);
            okButton.setTypeface(null, Typeface.BOLD);
            okButton.setTextSize(15);
        }
        // Input is reopened right away; the dialog itself blocks taps on the activity while shown.
        yesClick = true;
    }

    /**
     * Stores an extra SFun key for the chosen index, then applies the matching unlock through
     * checkCategory.
     */
    private void openCategory(){

        sFun.setVar("image" + choose, "1");
        checkCategory();
    }
    final Handler timeHdl = new Handler();
    final Runnable timeRun = new Runnable() {
        @Override
        public void run() {

        }
    };
    /**
     * Called when the ad view closes; unlocks only if the last completion was reported as not
     * skipped.
     */
    @Override
    public void onHide() {
        if(!skipVideo)
        {
            openCategory();
        }


    }

    @Override
    public void onShow() {

    }


    @Override
    public void onVideoStarted() {

    }

    /**
     * Records whether the video was skipped; onHide reads this when the ad view closes.
     */
    @Override
    public void onVideoCompleted(String rewardItemKey, boolean skipped) {
        if(skipped){
            Log.d("skipped", "Video was skipped!");
            skipVideo=true;
        }else{
            Log.d("skipped","Video not skipped!");
            skipVideo=false;
        }
    }

    @Override
    public void onFetchCompleted() {

    }

    @Override
    public void onFetchFailed() {

    }

    /**
     * Shows the shot as the editor background, hides the camera surface and plays the flash.
     */
    @Override
    public void OnShot(Bitmap bitmap) {

        ((ImageView)findViewById(R.id.editor_back)).setImageBitmap(bitmap);
        // Row 0 of stickers and stickers_small is the only chooser, so its items and thumbnails
        // must match position for position.
        findViewById(R.id.surface).setVisibility(View.INVISIBLE);
        findViewById(R.id.flash).setVisibility(View.VISIBLE);
        // The flash view is made visible first because the animation end listener is what hides it
        // again.
        findViewById(R.id.flash).startAnimation(flashAnim);

        // Row 0 of stickers and stickers_small is the only chooser; its items and thumbnails must
        // match position for position.
        CreateChooser(0, stickers.get(0), stickers_small.get(0), (LinearLayout) findViewById(R.id.objects_inner_layout));
        yesClick=true;
    }
}
