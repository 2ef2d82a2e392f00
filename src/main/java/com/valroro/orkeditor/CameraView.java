/*
 * Shows a live preview from the legacy Android Camera API on this SurfaceView and grabs one
 * preview frame as a Bitmap on request. onResume, resumeCamera and toggleCamera open a camera
 * chosen by currentCameraId. surfaceCreated then attaches the preview display and frame callback,
 * reapplies the torch, sizes the view for the screen orientation and starts the preview. onResume
 * only opens the camera, so open() or the holder's own surfaceCreated must follow before frames
 * flow. shot() raises a flag; the next onPreviewFrame turns that frame into cam_bmp and hands it
 * to the CameraViewCallback. onPause stops and releases the camera but keeps the camera id.
 */
package com.valroro.orkeditor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraView extends SurfaceView implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private static final String TAG = "CameraView";

    /**
     * Only 0 and 1 are ever assigned; the value outlives release, so later opens reuse the same
     * camera.
     */
    private int currentCameraId = 0;
    /**
     * Null whenever no camera is open; checkFlash returns false in that case, which keeps
     * enableFlash from touching it.
     */
    private Camera mCam;
    private SurfaceHolder mCamSH;
    private Context context;
    private BitmapFactory.Options options = new BitmapFactory.Options();
    /**
     * Set in surfaceCreated and used as both the layout size and the fixed surface size.
     */
    private int viewWidth, viewHeight;
    /**
     * One-shot request flag, set by shot() and cleared by the first preview frame that sees it.
     */
    private boolean screenshot = false;
    /**
     * The torch state; surfaceCreated reapplies it because the flash mode is reset whenever a new
     * Camera instance is opened.
     */
    private boolean torchOn = false;

    /**
     * Holds the most recent capture and is replaced by each shot.
     */
    public Bitmap cam_bmp = null;

    /**
     * Camera View callback
     */
    private CameraViewCallback callback = null;
    public interface CameraViewCallback
    {
        void OnShot(Bitmap bitmap);
    };

    public CameraView(Context context) {
        super(context);
        this.init(context, null, 0);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        // get holder to graphic surface
        mCamSH = this.getHolder();
        // set scope callback
        mCamSH.addCallback(this);
        // set type for old version camera
        mCamSH.setType (SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // do not switch off screen
        this.setKeepScreenOn(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
       super.onDraw(canvas);
    }



    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Runs both from the holder and after each camera open; with mCam null it does nothing. An
        // IOException from setPreviewDisplay is printed and setup still goes on.
        try {
            if (mCam != null) {
                this.mCam.setPreviewDisplay(this.mCamSH);
                this.mCam.setPreviewCallback(this);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (mCam != null) {
            Camera.Size previewSize = mCam.getParameters().getPreviewSize();
            float aspect = (float) previewSize.width / previewSize.height;

            enableFlash(torchOn);

            int previewSurfaceWidth = this.getWidth();
            int previewSurfaceHeight  = this.getHeight();


            // Any orientation that is not landscape, including undefined, turns the preview 90
            // degrees and keeps the view's current size.
            if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {

                mCam.setDisplayOrientation(90);
                viewHeight = previewSurfaceHeight;
                viewWidth = previewSurfaceWidth;


            } else {
                  mCam.setDisplayOrientation(0);
                  viewWidth = previewSurfaceWidth;
                  // Height follows the preview aspect, e.g. a 640x480 preview (aspect 1.333) on a
                  // 1080 px wide view gives 1080x810.
                  viewHeight = (int) (previewSurfaceWidth / aspect);

            }


            // A topMargin of 0 keeps the view at the parent's top edge.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
            lp.topMargin = 0;
            this.getHolder().setFixedSize(viewWidth, viewHeight);
            this.setLayoutParams(lp);
            Log.d(TAG, "set size "+ viewWidth+ "x" +viewHeight);
            // Started last, so the display, callback and orientation are already set when frames
            // begin.
            mCam.startPreview();
        }
    }

    /**
     * Reports whether the device has a flash and the currently open camera can use it as a torch.
     */
    public boolean checkFlash() {
            List<String> flashModes = mCam != null ? mCam.getParameters().getSupportedFlashModes() : null;
            boolean isFlash = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
                    && flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        return isFlash;
    }

    /**
     * The state is stored even when there is no flash or no open camera, so the next
     * surfaceCreated can apply it.
     */
    public void enableFlash(boolean enable){
        torchOn = enable;
        if (checkFlash()) {
            Camera.Parameters params = mCam.getParameters();
            if (torchOn){
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCam.setParameters(params);
            }
            else{
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCam.setParameters(params);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }


    private void surfaceCreated()
    {
        // Reruns the holder setup using this view's own holder, for use right after a camera is
        // opened.
        this.surfaceCreated(this.mCamSH);
    }

    /**
     * Set a callback that receives the screenshot from the camera view
     * @param callback
     */
    public void setCallback(CameraViewCallback callback) {
        this.callback = callback;
    }

    public void shot()
    {
        // Returns at once; the image arrives later through the callback, and only while the
        // preview delivers frames.
        screenshot = true;
    }

    public void toggleCamera() {

        if (mCam!=null)
        {
            // The frame callback is cleared before stopping and releasing, so no frame reaches
            // this view during teardown.
            mCam.setPreviewCallback(null);
            mCam.stopPreview();
            mCam.release();
            mCam = null;
        }

        // Flips between 0 and 1 without checking how many cameras exist.
        if (currentCameraId == 0)
        {
            currentCameraId = 1;
        }
        else
        {
            currentCameraId = 0;
        }

        // If opening fails, the exception is dropped, mCam stays null, and the surfaceCreated call
        // below sets nothing up.
        try {
            this.mCam = Camera.open(currentCameraId);
        } catch (Exception e) {

        }

        this.surfaceCreated();


    }

    public void resumeCamera() {

        if (mCam!=null)
        {
            mCam.setPreviewCallback(null);
            mCam.stopPreview();
            mCam.release();
            mCam = null;
        }

        // Both branches leave currentCameraId as it was, so the same camera is reopened.
        if (currentCameraId == 0)
        {
            currentCameraId = 0;
        }
        else
        {
            currentCameraId = 1;
        }

        try {
            this.mCam = Camera.open(currentCameraId);
        } catch (Exception e) {

        }

        this.surfaceCreated();


    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (screenshot) {
            screenshot = false;
            // The frame is read as NV21, the preview's default format, at the size set in the
            // camera parameters.
            Camera.Parameters parameters = camera.getParameters();
            int width = parameters.getPreviewSize().width;
            int height = parameters.getPreviewSize().height;

            ByteArrayOutputStream outstr = new ByteArrayOutputStream();
            Rect rect = new Rect(0, 0, width, height);
            YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, width, height, null);
            // YuvImage only produces JPEG, so the whole frame goes through a quality-100 JPEG and
            // is decoded back.
            yuvimage.compressToJpeg(rect, 100, outstr);

            // RGB_565 uses 2 bytes per pixel, half of ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // The frame is turned as the preview is (90 degrees in portrait, none in landscape);
            // the camera other than id 0 is also mirrored horizontally before rotating.
            int angle = this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? 90 : 0;
            if (currentCameraId==0) {
                cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options), angle, false);
            }
            else
            {
                cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options), angle, true);
            }


            // Skipped before layout, while the size is 0. Width and height scale independently: a
            // 480x640 rotated frame on a 1080x810 view is stretched to that size.
            if (this.getWidth()>0 && this.getHeight()>0) {
                cam_bmp = Bitmap.createScaledBitmap(cam_bmp, this.getWidth(), this.getHeight(), false);
            }
            // The callback gets the same Bitmap object that cam_bmp holds.
            if (callback!=null && cam_bmp!=null) {
                callback.OnShot(cam_bmp);
            }
        }
    }

    /**
     * The horizontal flip is applied before the rotation, and filtering is on. Rotating a 640x480
     * bitmap by 90 degrees yields 480x640.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle, boolean flip)
    {
        Matrix matrix = new Matrix();
        if (flip) matrix.preScale(-1.0f, 1.0f);
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public void onPause()
    {
        if (mCam!=null) {
            mCam.setPreviewCallback(null);
            mCam.stopPreview();
            mCam.release();
            mCam = null;
        }
    }

    /**
     * Only opens the camera; if opening fails, mCam keeps whatever value it had.
     */
    public void onResume()
    {
        try {
            this.mCam = Camera.open(currentCameraId);
        } catch (Exception e) {

        }
    }

    /**
     * Reruns the surface setup for the camera that is already open.
     */
    public void open(){
        this.surfaceCreated();
    }

    public void setFrontCamera(){
       // Changes only the id; it takes effect on the next open. On a single-camera device the id
       // stays as it is.
       if (Camera.getNumberOfCameras()>1) currentCameraId = 1;
    }

}
