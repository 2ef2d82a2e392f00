/*
 * Keeps an ordered stack of image layers in step with an ImageEditor view and a horizontal strip
 * of thumbnails, and gives buttons to select, reorder, flip, erase and remove layers. The images
 * list and the thumbs children share one index order, and currentImage indexes both, so every
 * change applies the same insert, remove or swap to each. setEditorMode switches the editor
 * between EDIT, ERASE and FINAL and shows or hides controls to match. onCreateView must run before
 * any add, reset or mode call, since it binds the views those methods use. getResult renders the
 * editor's final state into a Bitmap.
 */
package com.valroro.editor;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valroro.editor.ImageEditor.Mode;
import com.valroro.orkeditor.R;

import java.util.ArrayList;
import java.util.Collections;

public class ImageEditorFragment extends Fragment 
{
	private static final String TAG = "ImageEditorFragment";
	
	/**
	 * Of these callbacks, the fragment calls only ImageEditorDone, from the OK button.
	 */
	public interface ImageEditorCallback
	{
		public void ImageEditorAdd();
		public void ImageEditorBack();
		public void ImageEditorUnDone();
		public void ImageEditorDone();
	}
	
	private View rootView = null;
	private ImageEditor editor = null;
	
	private ImageView btn_erase = null;
	private ImageView btn_flip = null;
	private ImageView btn_back = null;
	private ImageView btn_ok = null;
	private ImageView btn_add = null;
	private ImageView btn_remove = null;
	private ImageView btn_add_hint = null;
	private ImageView btn_layer_up = null;
	private ImageView btn_layer_down = null;
	private ImageView btn_erase_undo = null;
	private LinearLayout bot_layout = null;
	private ImageView editor_back = null;
	private RelativeLayout editor_layout = null;
	/**
	 * Stays zero until initSizes fills it with a square the size of the thumbnail strip's height.
	 */
	private Point thumb_size = new Point();
	
	private LinearLayout thumbs = null;
	/**
	 * Parallel to the thumbs children: entry i describes thumbnail i and holds its editor layer
	 * id.
	 */
	private ArrayList<EditorImage> images = new ArrayList<EditorImage>();
	/**
	 * Index of the selected layer in both images and thumbs, or -1 when nothing is selected.
	 */
	private int currentImage = -1;
	
	private ImageEditorCallback callback = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
    {
        rootView = inflater.inflate(R.layout.fragment_image_editor, container, false);
        
        editor = (ImageEditor)rootView.findViewById(R.id.editor);

        btn_erase = (ImageView)rootView.findViewById(R.id.btn_erase);
        btn_flip = (ImageView)rootView.findViewById(R.id.btn_flip);
        btn_erase_undo = (ImageView)rootView.findViewById(R.id.btn_erase_undo);
        btn_ok = (ImageView)rootView.findViewById(R.id.btn_ok);
        btn_layer_up = (ImageView)rootView.findViewById(R.id.btn_layer_up);
        btn_layer_down = (ImageView)rootView.findViewById(R.id.btn_layer_down);
        btn_remove = (ImageView)rootView.findViewById(R.id.btn_remove);
        thumbs = (LinearLayout)rootView.findViewById(R.id.thumbs);
        bot_layout = (LinearLayout)rootView.findViewById(R.id.bot_layout);
        editor_layout = (RelativeLayout)rootView.findViewById(R.id.editor_layout);
        editor_back = (ImageView)rootView.findViewById(R.id.editor_back);
        
        btn_layer_up.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				// The last entry is already on top, so with three images and currentImage 2 this
				// returns.
				if(currentImage < 0 || currentImage >= images.size() - 1)
				{
					return;
				}
				
				// Forces EDIT mode, leaving erase mode, before the layer order changes.
				setEditorMode(Mode.EDIT);
				editor.bringLayerUp(images.get(currentImage).layerId);
				// List, thumbnails and index move together: with currentImage 1, entries 1 and 2
				// swap and the selection follows to 2.
				Collections.swap(images, currentImage, currentImage + 1);
				swapViews(currentImage, currentImage + 1);
				++currentImage;
			}
		});
        
        btn_layer_down.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				// The first entry cannot go lower, so index 0 returns here.
				if(currentImage <= 0 || currentImage >= images.size())
				{
					return;
				}
				setEditorMode(Mode.EDIT);
				editor.bringLayerDown(images.get(currentImage).layerId);
				Collections.swap(images, currentImage, currentImage - 1);
				swapViews(currentImage, currentImage - 1);
				--currentImage;
			}
		});
        
        // Undo is only offered in erase mode; setEditorMode shows it.
        btn_erase_undo.setVisibility(View.INVISIBLE);
        
        btn_erase.setImageResource(R.mipmap.b_eraser);
        btn_erase.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				if(currentImage < 0 || currentImage >= images.size())
				{
					return;
				}
				
				// Toggles only between ERASE and EDIT; in FINAL mode a tap does nothing.
				if(editor.getMode() == Mode.ERASE)
				{
					setEditorMode(Mode.EDIT);
				}
				else if(editor.getMode() == Mode.EDIT)
				{
					setEditorMode(Mode.ERASE);
				}
			}
		});
        
        btn_erase_undo.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				if(currentImage < 0 || currentImage >= images.size())
				{
					return;
				}
				
				if(editor.getMode() == Mode.ERASE)
				{
					editor.undoErase();
				}
			}
		});
        
        btn_flip.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				if(currentImage < 0 || currentImage >= images.size())
				{
					return;
				}
				
				// Acts on whichever layer the editor last chose through setCurrentImage.
				editor.flipCurrent();
			}
		});
        
        btn_remove.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				if(currentImage < 0 || currentImage >= images.size())
				{
					return;
				}
				
				setEditorMode(Mode.EDIT);
				editor.removeCurrent();
				// Removes the same index from the list and the strip so they stay aligned.
				images.remove(currentImage);
				thumbs.removeViewAt(currentImage);
				
				// Selection falls back to the first thumbnail, or to none when the stack is empty.
				if(thumbs.getChildCount() > 0)
				{
					setCurrentImage(thumbs.getChildAt(0));
				}
				else
				{
					currentImage = -1;
				}
				
				checkLayers();
			}
		});
        
        btn_ok.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				// Enters FINAL mode, hiding the bottom bar, before the host is told editing is
				// done.
				setEditorMode(Mode.FINAL);
				if(callback != null)
				{
					callback.ImageEditorDone();
				}
			}
		});
        
        // With no images yet, this hides the per-layer buttons.
        checkLayers();
        setEditorMode(Mode.EDIT);
        
        return rootView;
    }
	
	/**
	 * Erase, remove and flip need at least one image; moving layers up or down needs at least two.
	 */
	private void checkLayers()
	{
		if(images.size() >= 1)
		{
		}
		
		if(images.size() >= 1)
		{
			btn_erase.setVisibility(View.VISIBLE);
			btn_remove.setVisibility(View.VISIBLE);
			btn_flip.setVisibility(View.VISIBLE);
		}
		else
		{
			btn_erase.setVisibility(View.INVISIBLE);
			btn_remove.setVisibility(View.INVISIBLE);
			btn_flip.setVisibility(View.INVISIBLE);
		}
		
		if(images.size() > 1)
		{
			btn_layer_up.setVisibility(View.VISIBLE);
			btn_layer_down.setVisibility(View.VISIBLE);
		}
		else
		{
			btn_layer_up.setVisibility(View.INVISIBLE);
			btn_layer_down.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Measured once; if the strip has not been laid out and reports height 0, x stays 0 and the
	 * next call tries again.
	 */
	private void initSizes()
	{
		if(thumb_size.x == 0)
		{
			thumb_size.x = thumbs.getHeight();
			thumb_size.y = thumbs.getHeight();
		}
	}
	
	public void hide()
	{
		if(rootView != null)
		{
			rootView.setVisibility(View.INVISIBLE);
		}
	}
	
	public void show()
	{
		if(rootView != null)
		{
			rootView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Clears the thumbnails, the list and the editor together, then hides the per-layer buttons.
	 */
	public void reset()
	{
		thumbs.removeAllViews();
		images.clear();
		editor.reset();
		checkLayers();
	}
	
	public void setCallback(ImageEditorCallback callback) 
	{
		this.callback = callback;
	}

	/**
	 * FINAL mode is set first so the editor draws its final state; the bitmap is taken from the
	 * drawing cache while caching is on, then caching is turned off.
	 */
	public Bitmap getResult()
	{
		setEditorMode(Mode.FINAL);
		editor.setDrawingCacheEnabled(true);
        Bitmap b = Bitmap.createBitmap(editor.getDrawingCache());
        editor.setDrawingCacheEnabled(false);
        return b;
	}
	
	/**
	 * The editor always receives the mode; the branches only adjust the eraser icon, undo button
	 * and bottom bar.
	 */
	public void setEditorMode(Mode mode)
	{
		if(mode == Mode.ERASE)
        { 
          	btn_erase.setImageResource(R.mipmap.b_eraser_activ);
          	btn_erase_undo.setVisibility(View.VISIBLE);
          	bot_layout.setVisibility(View.VISIBLE);
        }
		else if(mode == Mode.EDIT)
        {
        	btn_erase.setImageResource(R.mipmap.b_eraser);
          	btn_erase_undo.setVisibility(View.INVISIBLE);
          	bot_layout.setVisibility(View.VISIBLE);
        }
		else if(mode == Mode.FINAL)
		{
			bot_layout.setVisibility(View.INVISIBLE);
		}
		
		editor.setMode(mode);
	}
	
	/**
	 * Records where a layer came from (resource id or bitmap), its active flag and the layer id
	 * the editor returned.
	 */
	private class EditorImage
	{
		public EditorImage(int resId, boolean isActive, int layerId)
		{
			this.resId = resId;
			this.isActive = isActive;
			this.layerId = layerId;
		}
		
		public EditorImage(Bitmap bitmap, boolean isActive, int layerId)
		{
			this.bitmap = bitmap;
			this.isActive = isActive;
			this.layerId = layerId;
		}
		
		private int resId = -1;
		private int layerId = -1;
		private Bitmap bitmap = null;
		private boolean isActive = true;
	}
	
	public void addImageResource(int resID)
	{
		addImageResource(resID, true);
	}
	
	/**
	 * Adds the layer to the editor first, because the returned layer id is stored with the entry.
	 */
	public void addImageResource(int resID, boolean isActive)
	{
		initSizes();
		
		int layerId = editor.addImageResource(resID, isActive);
		
		// Inactive images go to the front of the list and the first thumbnail slot
		if(!isActive)
		{
			images.add(0, new EditorImage(resID, isActive, layerId));
		}
		else
		{
			images.add(new EditorImage(resID, isActive, layerId));
		}
		
		// Thumbnails are square, sized from thumb_size, and cropped to fill.
		ImageView thumb = new ImageView(getActivity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumb_size.x, thumb_size.y);
		thumb.setScaleType(ScaleType.CENTER_CROP);
		thumb.setImageResource(resID);
		lp.rightMargin = 5;
		thumb.setLayoutParams(lp);
		thumb.setPadding(10, 10, 10, 10);
		
		// Mirrors the list insertion above so thumbnail i still matches images entry i.
		if(!isActive)
		{
			thumbs.addView(thumb, 0);
		}
		else
		{
			thumbs.addView(thumb);
		}
		
		// The new thumbnail becomes current; its index is found by scanning the strip.
		setCurrentImage(thumb);
		checkLayers();
	}
	
	public void addImageBitmap(Bitmap res)
	{
		addImageBitmap(res, true);
	}
	
	/**
	 * Unlike addImageResource, this always appends to both the list and the strip, whatever
	 * isActive is.
	 */
	public void addImageBitmap(Bitmap res, boolean isActive)
	{
		initSizes();
		
		int layerId = editor.addImageBitmap(res, isActive);
		
		images.add(new EditorImage(res, isActive, layerId));
		
		ImageView thumb = new ImageView(getActivity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumb_size.x, thumb_size.y);
		lp.rightMargin = 3;
		thumb.setScaleType(ScaleType.CENTER_CROP);
		thumb.setLayoutParams(lp);
		thumb.setOnClickListener(thumb_click);
		thumb.setPadding(10, 10, 10, 10);
		
		thumbs.addView(thumb);
		
		setCurrentImage(thumb);
		
		checkLayers();
	}
	
	/**
	 * Moves the child at ix1 to index ix2; for neighbours this is a swap: A,B,C with (0,1) removes
	 * A to give B,C, then inserts it at 1 to give B,A,C.
	 */
	private void swapViews(int ix1, int ix2)
	{
		if(ix1 == ix2 || thumbs.getChildCount() <= Math.max(ix1, ix2))
		{
			return;
		}
		
		ImageView iv = (ImageView)(thumbs.getChildAt(ix1));
		
		thumbs.removeViewAt(ix1);
		
		if(ix1 < ix2)
		{
			thumbs.addView(iv, ix2);
		}
		else
		{
			thumbs.addView(iv, ix2);
		}
	}
	
	/**
	 * Finds the view's index by linear search; if it is not in the strip, currentImage and the
	 * editor's layer are left unchanged.
	 */
	private void setCurrentImage(View view)
	{
		for(int i = 0; i < thumbs.getChildCount(); ++i)
		{
			if(thumbs.getChildAt(i).equals(view))
			{
				currentImage = i;
				// Relies on images and thumbs sharing one order to map the thumbnail to its layer
				// id.
				editor.chooseLayer(images.get(i).layerId);
			}
		}
	}
	
	/**
	 * Selects the tapped thumbnail's layer.
	 */
	View.OnClickListener thumb_click = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			setCurrentImage(view);
		}
	};
}
