/*
 * Turns a YuvImage's NV21 bytes into an ARGB bitmap, one pixel at a time, and writes that bitmap
 * as a JPEG. Robolectric uses this in place of the real compressToJpeg. The crop rect sets both
 * which frame pixels are read and the output size.
 */
package com.valroro.orkeditor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Robolectric's native graphics has no YuvImage encoder (compressToJpeg gives false and no
 * bytes): this one turns the NV21 frame into colours and compresses them as Bitmap does.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage yuvImage;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        byte[] data = yuvImage.getYuvData();
        int width = yuvImage.getWidth();
        Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int luma = data[y * width + x] & 0xff;
                // NV21 stores the full-size luma plane first, then interleaved V,U pairs at half
                // resolution, so each 2x2 block shares one pair. For example, at 640x480, pixel
                // (3,5) reads chroma at 307200 + 2*640 + 1*2 = 308482.
                int chroma = width * yuvImage.getHeight() + (y / 2) * width + (x / 2) * 2;
                int v = (data[chroma] & 0xff) - 128;
                int u = (data[chroma + 1] & 0xff) - 128;
                // These are the full-range BT.601 YUV-to-RGB factors. Each channel is rounded and
                // clipped to 0..255 by clamp.
                bitmap.setPixel(x - rect.left, y - rect.top, Color.rgb(clamp(luma + 1.402f * v),
                        clamp(luma - 0.344f * u - 0.714f * v), clamp(luma + 1.772f * u)));
            }
        }
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
