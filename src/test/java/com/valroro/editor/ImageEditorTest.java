/*
 * Checks ImageEditor through the running app under Robolectric, whose native graphics mode renders
 * real pixels. Every test first launches the activity and takes a photo. It then adds layers
 * through the fragment or the sticker chooser, drives them with synthetic touch events or button
 * taps, and reads drawn pixels around the view centre.
 */
package com.valroro.editor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valroro.orkeditor.MainActivity;
import com.valroro.orkeditor.R;
import com.valroro.orkeditor.Screen;
import com.valroro.orkeditor.ShadowYuvImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowYuvImage.class)
public class ImageEditorTest {
    /**
     * The colours of stickers 0, 1 and 2 as drawn at the view centre; a sticker added later lies
     * on top of the earlier ones.
     */
    private static final int RED = 0xFFE53935;     // s_1
    private static final int ORANGE = 0xFFFB8C00;  // s_2
    private static final int YELLOW = 0xFFFDD835;  // s_3

    private MainActivity activity;
    private ImageEditor editor;
    private int cx, cy;

    @Before
    public void photo() {
        activity = Screen.launch(1).get();
        Screen.takePhoto(activity);
        editor = Screen.editor(activity);
        // A new layer is centred in the view, so cx and cy fall on its middle.
        cx = editor.getWidth() / 2;
        cy = editor.getHeight() / 2;
    }

    /**
     * onDraw paints only the layers, so a pixel of 0, fully transparent, means no layer covers
     * that point.
     */
    private int pixel(int x, int y) {
        return Screen.draw(editor).getPixel(x, y);
    }

    private ViewGroup thumbs() {
        return (ViewGroup) activity.findViewById(R.id.thumbs);
    }

    /** A 100 x 50 layer from the fragment: left half red, right half blue. */
    private void addHalves() {
        // The tests expect it to appear unscaled: red over cx-50..cx, blue over cx..cx+50, and
        // rows cy-25..cy+25.
        Bitmap bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 50; y++) {
                bitmap.setPixel(x, y, x < 50 ? Color.RED : Color.BLUE);
            }
        }
        ((ImageEditorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.editor)).addImageBitmap(bitmap);
    }

    /** Sends a touch event with one or two fingers at the given points. */
    private void touch(int action, float... xy) {
        // Pointer i gets id i and the point xy[2i], xy[2i+1]; dispatchTouchEvent passes the event
        // along the view's usual path into onTouchEvent.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        editor.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * In EDIT this is one drag step over the whole distance; in ERASE it is one stroke, with one
     * undo copy taken on the down.
     */
    private void swipe(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    /**
     * The pointer index is packed above the action bits, so these mark the second finger (index 1)
     * going down or up.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    @Test
    public void oneFingerDragsAndTwoFingersScaleAndRotate() {
        addHalves();
        assertEquals(Color.RED, pixel(cx - 25, cy));
        // Moving 60 right shifts red to cx+10..cx+60, leaving cx-25 empty and cx+35 red; the next
        // swipe moves the layer back.
        swipe(cx, cy, cx + 60, cy);
        assertEquals(0, pixel(cx - 25, cy));
        assertEquals(Color.RED, pixel(cx + 35, cy));
        swipe(cx + 60, cy, cx, cy);

        // fingers 60 apart on a line across, then 120 apart on a line down: twice the size, a
        // quarter turn clockwise, so the left (red) half is on top
        touch(MotionEvent.ACTION_DOWN, cx - 30, cy);
        // This stores middle (cx, cy), span 60 and angle 0; the move keeps the middle, doubles the
        // span to 120 and turns the angle to atan2(120, 0) = 90 degrees.
        touch(SECOND_DOWN, cx - 30, cy, cx + 30, cy);
        touch(MotionEvent.ACTION_MOVE, cx, cy - 60, cx, cy + 60);
        touch(SECOND_UP, cx, cy - 60, cx, cy + 60);
        touch(MotionEvent.ACTION_UP, cx, cy - 60);
        // The 200 x 100 layer now stands 100 wide and 200 high, red over cy-100..cy and blue
        // below, so cx-60 on the centre line is empty.
        assertEquals(Color.RED, pixel(cx, cy - 80));
        assertEquals(Color.BLUE, pixel(cx, cy + 80));
        assertEquals(0, pixel(cx - 60, cy));
    }

    @Test
    public void eraseClearsTheChosenLayerOnlyAndUndoBringsItBack() {
        Screen.addSticker(activity, 0);
        Screen.addSticker(activity, 1);
        Screen.tap(activity, R.id.btn_erase);
        assertEquals(ImageEditor.Mode.ERASE, editor.getMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_erase_undo).getVisibility());

        // The 40-pixel round-capped eraser clears the centre here; the next stroke clears cy-35,
        // which this one, reaching only cy-20, left alone.
        swipe(cx - 20, cy, cx + 20, cy);
        assertEquals(RED, pixel(cx, cy));
        swipe(cx, cy - 40, cx, cy - 30);
        assertEquals(RED, pixel(cx, cy - 35));
        // Each undo restores the copy taken at one stroke's down, newest first.
        Screen.tap(activity, R.id.btn_erase_undo);
        assertEquals(ORANGE, pixel(cx, cy - 35));
        assertEquals(RED, pixel(cx, cy));
        Screen.tap(activity, R.id.btn_erase_undo);
        assertEquals(ORANGE, pixel(cx, cy));

        // the erased part belongs to the layer and moves with it
        swipe(cx - 20, cy, cx + 20, cy);
        Screen.tap(activity, R.id.btn_erase);
        assertEquals(ImageEditor.Mode.EDIT, editor.getMode());
        // The hole moves 40 down with the layer, and the centre now shows orange from higher up
        // that was never erased.
        swipe(cx, cy, cx, cy + 40);
        assertEquals(ORANGE, pixel(cx, cy));
        assertEquals(RED, pixel(cx, cy + 40));
    }

    @Test
    public void flipMirrorsTheChosenLayer() {
        addHalves();
        Screen.tap(activity, R.id.btn_flip);
        // Mirroring about the layer's own centre swaps the halves in place.
        assertEquals(Color.BLUE, pixel(cx - 25, cy));
        assertEquals(Color.RED, pixel(cx + 25, cy));
    }

    @Test
    public void layerButtonsMoveTheLayerAndItsThumbnailOneStep() {
        Screen.addSticker(activity, 0);
        Screen.addSticker(activity, 1);
        View first = thumbs().getChildAt(0);
        View second = thumbs().getChildAt(1);

        Screen.tap(activity, R.id.btn_layer_down);
        assertEquals(RED, pixel(cx, cy));
        assertSame(second, thumbs().getChildAt(0));
        Screen.tap(activity, R.id.btn_layer_down);
        // There is no step below the bottom, so the second tap changes nothing; the same holds at
        // the top further down.
        assertEquals(RED, pixel(cx, cy));
        assertSame(second, thumbs().getChildAt(0));

        Screen.tap(activity, R.id.btn_layer_up);
        assertEquals(ORANGE, pixel(cx, cy));
        assertSame(first, thumbs().getChildAt(0));
        Screen.tap(activity, R.id.btn_layer_up);
        assertEquals(ORANGE, pixel(cx, cy));
        assertSame(second, thumbs().getChildAt(1));
    }

    @Test
    public void removeDropsTheLayerAndChoosesTheFirstLeft() {
        Screen.addSticker(activity, 0);
        Screen.addSticker(activity, 1);
        Screen.addSticker(activity, 2);
        assertEquals(YELLOW, pixel(cx, cy));

        Screen.tap(activity, R.id.btn_remove);
        assertEquals(ORANGE, pixel(cx, cy));
        assertEquals(2, thumbs().getChildCount());
        // the first layer (red, under orange) is the chosen one now: a drag moves it alone
        swipe(cx, cy, cx + 100, cy);
        // Only red moved, so orange still covers the centre.
        assertEquals(ORANGE, pixel(cx, cy));
        assertEquals(RED, pixel(cx + 150, cy));

        Screen.tap(activity, R.id.btn_remove);
        Screen.tap(activity, R.id.btn_remove);
        assertEquals(0, thumbs().getChildCount());
        assertEquals(0, pixel(cx, cy));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_remove).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_erase).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_flip).getVisibility());
    }

    @Test
    public void finalDrawsNoFrame() {
        addHalves();
        int left = cx - 50;
        int top = cy - 25;
        // The 3-pixel frame lies on the top edge cy-25; ORing in full alpha compares only the
        // colour, as anti-aliasing may leave that pixel partly transparent.
        assertEquals(Color.WHITE, pixel(left, top - 1) | 0xFF000000);
        Screen.tap(activity, R.id.btn_ok);
        assertEquals(ImageEditor.Mode.FINAL, editor.getMode());
        assertEquals(0, pixel(left, top - 1));
        assertEquals(Color.RED, pixel(left + 1, top + 1));
    }
}
