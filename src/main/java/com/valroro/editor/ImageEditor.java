package com.valroro.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws picture layers over the background: index 0 of layers is the bottom. In EDIT one finger
 * drags the chosen layer and two fingers scale and rotate it; in ERASE the finger's path is
 * cleared in the chosen layer's own pixels; FINAL takes no touch and draws no editing marks.
 */
public class ImageEditor extends View
{
	public enum Mode
	{
		EDIT, ERASE, FINAL
	}

	/** Eraser width in view pixels. */
	private static final float ERASER_SIZE = 40;

	private class Layer
	{
		private int id;
		private Bitmap bitmap;
		private boolean isActive;
		/** Maps the layer's pixels onto the view. */
		private Matrix matrix = new Matrix();
		/** The pixels before each erase stroke, the last stroke at the end. */
		private ArrayList<Bitmap> undo = new ArrayList<Bitmap>();
	}

	private ArrayList<Layer> layers = new ArrayList<Layer>();
	private Layer current = null;
	private int nextId = 0;
	private Mode mode = Mode.EDIT;

	private Paint layerPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	// the touch as last seen: the first finger, and the middle, span and angle of two fingers
	private float lastX, lastY, lastMidX, lastMidY, lastSpan, lastAngle;

	public ImageEditor(Context context)
	{
		super(context);
		init();
	}

	public ImageEditor(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ImageEditor(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(3);
		framePaint.setColor(Color.WHITE);
		eraserPaint.setStyle(Paint.Style.STROKE);
		eraserPaint.setStrokeCap(Paint.Cap.ROUND);
		eraserPaint.setStrokeJoin(Paint.Join.ROUND);
		eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	/** An inactive layer goes to the bottom, an active one on top. */
	public int addImageResource(int resId, boolean isActive)
	{
		return addLayer(BitmapFactory.decodeResource(getResources(), resId), isActive, isActive ? layers.size() : 0);
	}

	public int addImageBitmap(Bitmap bitmap, boolean isActive)
	{
		return addLayer(bitmap, isActive, layers.size());
	}

	/** The new layer is centred, scaled down to half the view at most, and chosen. */
	private int addLayer(Bitmap bitmap, boolean isActive, int index)
	{
		Layer layer = new Layer();
		layer.id = nextId++;
		// A mutable ARGB_8888 copy, so erasing draws into the layer's own pixels and leaves the
		// caller's bitmap as it was.
		layer.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		layer.isActive = isActive;
		// Fits the bitmap in half the view and never enlarges it: an 800 x 200 bitmap in a 1000 x
		// 800 view gets min(1, 0.625, 2) = 0.625, then sits (1000 - 500) / 2 = 250 from the left.
		float scale = Math.min(1f, Math.min(getWidth() / 2f / bitmap.getWidth(), getHeight() / 2f / bitmap.getHeight()));
		layer.matrix.setScale(scale, scale);
		layer.matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
		layers.add(index, layer);
		current = layer;
		invalidate();
		return layer.id;
	}

	private Layer find(int layerId)
	{
		for(Layer layer : layers)
		{
			if(layer.id == layerId)
			{
				return layer;
			}
		}
		return null;
	}

	public void chooseLayer(int layerId)
	{
		current = find(layerId);
		invalidate();
	}

	public void bringLayerUp(int layerId)
	{
		moveLayer(layerId, 1);
	}

	public void bringLayerDown(int layerId)
	{
		moveLayer(layerId, -1);
	}

	private void moveLayer(int layerId, int step)
	{
		// An unknown id makes find return null and indexOf return -1, so the guard below does
		// nothing.
		int from = layers.indexOf(find(layerId));
		int to = from + step;
		if(from < 0 || to < 0 || to >= layers.size())
		{
			return;
		}
		layers.add(to, layers.remove(from));
		invalidate();
	}

	public void removeCurrent()
	{
		layers.remove(current);
		current = null;
		invalidate();
	}

	/** Mirrors the chosen layer left to right about its own centre. */
	public void flipCurrent()
	{
		if(current == null)
		{
			return;
		}
		// preScale works in the bitmap's own pixels, so the layer flips in place however it has
		// already been moved, scaled or turned.
		current.matrix.preScale(-1, 1, current.bitmap.getWidth() / 2f, current.bitmap.getHeight() / 2f);
		invalidate();
	}

	/** Brings back the chosen layer's pixels as they were before its last erase stroke. */
	public void undoErase()
	{
		if(current == null || current.undo.isEmpty())
		{
			return;
		}
		current.bitmap = current.undo.remove(current.undo.size() - 1);
		invalidate();
	}

	public void reset()
	{
		layers.clear();
		current = null;
		invalidate();
	}

	public Mode getMode()
	{
		return mode;
	}

	public void setMode(Mode mode)
	{
		this.mode = mode;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// List order is paint order: later layers cover earlier ones.
		for(Layer layer : layers)
		{
			canvas.drawBitmap(layer.bitmap, layer.matrix, layerPaint);
		}
		if(mode == Mode.EDIT && current != null)
		{
			float w = current.bitmap.getWidth();
			float h = current.bitmap.getHeight();
			float[] corners = {0, 0, w, 0, w, h, 0, h};
			current.matrix.mapPoints(corners);
			Path frame = new Path();
			frame.moveTo(corners[0], corners[1]);
			for(int i = 2; i < corners.length; i += 2)
			{
				frame.lineTo(corners[i], corners[i + 1]);
			}
			frame.close();
			canvas.drawPath(frame, framePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning false turns down the whole gesture, so an inactive layer cannot be moved in
		// EDIT.
		if(current == null || mode == Mode.FINAL || (mode == Mode.EDIT && !current.isActive))
		{
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch(event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				if(mode == Mode.ERASE)
				{
					// One snapshot per stroke, so one undo takes back the whole stroke.
					current.undo.add(current.bitmap.copy(Bitmap.Config.ARGB_8888, true));
					// A zero-length line with round caps clears a dot where the finger lands.
					erase(x, y, x, y);
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// the finger that stays goes on from where it is
				int stays = event.getActionIndex() == 0 ? 1 : 0;
				x = event.getX(stays);
				y = event.getY(stays);
				break;
			case MotionEvent.ACTION_MOVE:
				if(mode == Mode.ERASE)
				{
					erase(lastX, lastY, x, y);
				}
				else if(event.getPointerCount() == 1)
				{
					current.matrix.postTranslate(x - lastX, y - lastY);
				}
				else
				{
					float midX = (x + event.getX(1)) / 2;
					float midY = (y + event.getY(1)) / 2;
					current.matrix.postTranslate(midX - lastMidX, midY - lastMidY);
					float span = span(event);
					// Ratio of spans since the last event: going from 60 to 120 doubles the layer
					// about the fingers' middle.
					current.matrix.postScale(span / lastSpan, span / lastSpan, midX, midY);
					// Screen y points down, so a growing angle turns clockwise; going from 0 to 90
					// degrees is a quarter turn.
					current.matrix.postRotate(angle(event) - lastAngle, midX, midY);
				}
				break;
			default:
				// UP, CANCEL and the rest leave the last positions as they were and redraw
				// nothing.
				return true;
		}
		// a finger that goes up or down starts the next move from where the fingers are now
		if(event.getPointerCount() > 1)
		{
			lastMidX = (event.getX(0) + event.getX(1)) / 2;
			lastMidY = (event.getY(0) + event.getY(1)) / 2;
			lastSpan = span(event);
			lastAngle = angle(event);
		}
		// After a POINTER_UP, x and y belong to the finger that stays, so the next one-finger move
		// does not jump.
		lastX = x;
		lastY = y;
		invalidate();
		return true;
	}

	private static float span(MotionEvent event)
	{
		return (float)Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
	}

	private static float angle(MotionEvent event)
	{
		return (float)Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
	}

	/** Clears a line of the chosen layer, given in view coordinates, in the layer's own pixels. */
	private void erase(float fromX, float fromY, float toX, float toY)
	{
		Matrix inverse = new Matrix();
		current.matrix.invert(inverse);
		float[] points = {fromX, fromY, toX, toY};
		inverse.mapPoints(points);
		// Keeps the eraser ERASER_SIZE wide on screen: at a layer scale of 0.5 the line is 80
		// bitmap pixels wide.
		eraserPaint.setStrokeWidth(ERASER_SIZE / current.matrix.mapRadius(1));
		new Canvas(current.bitmap).drawLine(points[0], points[1], points[2], points[3], eraserPaint);
	}
}
